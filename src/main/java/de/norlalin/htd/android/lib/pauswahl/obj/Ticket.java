package de.norlalin.htd.android.lib.pauswahl.obj;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.ausk.produktParameter.ProduktParameter;
import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.network.XmlParser;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.TariffEntry;
import de.norlalin.htd.android.lib.util.XmlTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The ticket being put together: per parameter 0..11 a bit mask of the allowed values (one bit once
 * chosen), a set flag and a text. serialize() gives the ticket XML the price inquiry and the
 * purchase send, and the favourites store; deserialize/check read it back.
 */
public class Ticket
{
	public enum TicketType { NORMAL, CLIP_TICKET, WSW_ABO }

	public static final int PARAM_COUNT = 12;

	public long[] filters = new long[PARAM_COUNT];
	public boolean[] paramSet = new boolean[PARAM_COUNT];
	public String[] filterValues = new String[PARAM_COUNT];
	public int[] passengerCounts = new int[32];
	public String fromHst = "";
	public String toHst = "";
	public int firstFlags = 0;
	public int serviceFlags = 0;
	public int optionFlags = 0;

	private int[] categories = new int[0];
	private int agbType = 1;
	private int dateMode = 0;
	private TicketType type = TicketType.NORMAL;
	private String price = "";

	public void setCategories(int[] categories)
	{
		this.categories = categories == null ? new int[0] : categories;
	}

	public int[] getCategories()
	{
		return categories;
	}

	public void setAgbType(int agbType)
	{
		this.agbType = agbType;
	}

	public int getAgbType()
	{
		return agbType;
	}

	public void setType(TicketType type)
	{
		this.type = type;
	}

	public TicketType getType()
	{
		return type;
	}

	public boolean isClipTicket()
	{
		return type == TicketType.CLIP_TICKET;
	}

	public void setDateMode(int dateMode)
	{
		this.dateMode = dateMode;
	}

	public int getDateMode()
	{
		return dateMode;
	}

	public void setPrice(String price)
	{
		this.price = price;
	}

	/** Valid-from time in ms when param 6 holds one, else null. */
	public Long getValidFrom()
	{
		return paramSet[6] && filters[6] > 0 ? filters[6] : null;
	}

	/** A filter that leaves exactly one value chooses it. */
	public void setSingleFilter(int param, long mask)
	{
		filters[param] = mask;
		if (Long.bitCount(mask) == 1)
			setParamValue(param, mask);
	}

	/** Stores the chosen value and takes over the service/option flags of its tariff entry. */
	public void setParamValue(int param, long value)
	{
		filters[param] = value;
		paramSet[param] = true;
		TariffEntry entry = param <= 5 ? config().getEntry(param, PrefsHelper.toInt(value)) : null;
		if (entry != null)
		{
			serviceFlags |= entry.getServiceFlags();
			optionFlags |= entry.getOptionFlags();
		}
	}

	public boolean hasFilterMatch(int param)
	{
		return param < PARAM_COUNT && paramSet[param];
	}

	/** Counts in the order of the user types allowed by filter 3. */
	public void setPassengerCounts(Vector<Integer> counts)
	{
		passengerCounts = new int[32];
		int row = 0;
		for (int bit = 0; bit < 32 && row < counts.size(); bit++)
		{
			if ((filters[3] & (1L << bit)) != 0)
				passengerCounts[bit] = counts.get(row++);
		}
		paramSet[3] = true;
	}

	public int[] getUserCounts()
	{
		return passengerCounts;
	}

	private boolean hasUserCounts()
	{
		for (int count : passengerCounts)
			if (count > 0)
				return true;
		return false;
	}

	public void setStartPoint(Point point)
	{
		filterValues[7] = point.getOrtText() + "#" + point.getPoint();
		fromHst = point.getPoint();
		paramSet[7] = true;
	}

	public void setToPoint(Point point)
	{
		filterValues[8] = point.getOrtText() + "#" + point.getPoint();
		toHst = point.getPoint();
		paramSet[8] = true;
	}

	public void setViaPoint(Point point)
	{
		filterValues[9] = point.getOrtText() + "#" + point.getPoint();
		paramSet[9] = true;
	}

	/** Adds the area and product of one more connection as allowed values. */
	public void addParameter(ProduktParameter parameter)
	{
		if (parameter == null)
			return;
		if (parameter.getGebietParamNr() > 0)
			filters[1] |= 1L << (parameter.getGebietParamNr() - 1);
		if (parameter.getTimeParamNr() > 0)
			filters[2] |= 1L << (parameter.getTimeParamNr() - 1);
	}

	/**
	 * Applies a connection's or route's product parameters. Returns false when the tariff of the
	 * given PV is not loaded yet (then nothing is applied).
	 */
	public boolean applyRoute(ProduktParameter parameter, String pv, String vias, int mode)
	{
		AppConfig config = config();
		if (!TextUtils.isEmpty(pv))
		{
			List<TariffEntry> systems = config.getTariffEntries(0);
			TariffEntry system = null;
			for (TariffEntry entry : systems)
				if (String.valueOf(entry.id).equals(pv))
					system = entry;
			if (system == null)
				return false;
			setParamValue(0, system.getValue());
		}
		if (parameter != null)
		{
			if (parameter.getGebietParamNr() > 0)
			{
				setParamValue(1, 1L << (parameter.getGebietParamNr() - 1));
				filterValues[1] = parameter.getGebiet().getParameterText();
			}
			if (parameter.getTimeParamNr() > 0)
				setParamValue(2, 1L << (parameter.getTimeParamNr() - 1));
			if (parameter.getStart() != null)
				setStartPoint(parameter.getStart());
			if (parameter.getZiel() != null)
				setToPoint(parameter.getZiel());
		}
		if (!TextUtils.isEmpty(vias))
			filterValues[11] = vias;
		if (mode == 2)
			paramSet[11] = true;
		return true;
	}

	/** Configured products that allow the current area and product. */
	public List<Screen2ListItem> getMatchingItems()
	{
		List<Screen2ListItem> items = new ArrayList<>();
		for (Screen2ListItem item : config().getScreen2Items())
		{
			if ((item.getFilter()[1] & filters[1]) != 0 && (item.getFilter()[2] & filters[2]) != 0)
				items.add(item);
		}
		return items;
	}

	/** The more-passenger screen is used for products whose service flags hold 0x04. */
	public boolean isRoundTrip()
	{
		return (serviceFlags & 0x04) != 0;
	}

	/** Requested area text of a connection (gebiet), read by the area screen. */
	public String getArea()
	{
		return filterValues[1];
	}

	/** Requested comfort text, read by the comfort screen. */
	public String getComfort()
	{
		return filterValues[4];
	}

	public long getTicketId(int param)
	{
		return filters[param];
	}

	public long getAreaId()
	{
		return paramSet[1] ? filters[1] : -1;
	}

	public long getSecondAreaId()
	{
		return paramSet[5] ? filters[5] : -1;
	}

	public long getClassId()
	{
		return paramSet[4] ? filters[4] : -1;
	}

	public Ticket copy()
	{
		Ticket ticket = new Ticket();
		ticket.deserialize(serialize());
		return ticket;
	}

	public String serialize()
	{
		StringBuilder xml = new StringBuilder("<ticket typ=\"").append(type.name())
				.append("\" agb=\"").append(agbType)
				.append("\" dateMode=\"").append(dateMode)
				.append("\" flags=\"").append(firstFlags).append(',').append(serviceFlags).append(',').append(optionFlags)
				.append("\" cats=\"").append(join(categories))
				.append("\" users=\"").append(join(passengerCounts)).append("\">");
		for (int i = 0; i < PARAM_COUNT; i++)
		{
			if (filters[i] == 0 && !paramSet[i] && TextUtils.isEmpty(filterValues[i]))
				continue;
			xml.append("<param nr=\"").append(i).append("\" value=\"").append(filters[i])
					.append("\" set=\"").append(paramSet[i]).append("\">")
					.append(filterValues[i] == null ? "" : TextUtils.htmlEncode(filterValues[i])).append("</param>");
		}
		xml.append("<fromHst>").append(TextUtils.htmlEncode(fromHst)).append("</fromHst><toHst>")
				.append(TextUtils.htmlEncode(toHst)).append("</toHst><price>").append(TextUtils.htmlEncode(price))
				.append("</price></ticket>");
		return xml.toString();
	}

	public void deserialize(String xml)
	{
		try
		{
			Element root = XmlParser.parse(xml);
			filters = new long[PARAM_COUNT];
			paramSet = new boolean[PARAM_COUNT];
			filterValues = new String[PARAM_COUNT];
			type = TicketType.valueOf(root.getAttribute("typ"));
			agbType = Integer.parseInt(root.getAttribute("agb"));
			dateMode = Integer.parseInt(root.getAttribute("dateMode"));
			int[] flags = split(root.getAttribute("flags"));
			firstFlags = flags[0];
			serviceFlags = flags[1];
			optionFlags = flags[2];
			categories = split(root.getAttribute("cats"));
			passengerCounts = new int[32];
			int[] users = split(root.getAttribute("users"));
			System.arraycopy(users, 0, passengerCounts, 0, Math.min(users.length, 32));
			NodeList params = root.getElementsByTagName("param");
			for (int i = 0; i < params.getLength(); i++)
			{
				Element param = (Element) params.item(i);
				int nr = Integer.parseInt(param.getAttribute("nr"));
				filters[nr] = Long.parseLong(param.getAttribute("value"));
				paramSet[nr] = Boolean.parseBoolean(param.getAttribute("set"));
				filterValues[nr] = param.getTextContent().length() == 0 ? null : param.getTextContent();
			}
			fromHst = XmlTextUtils.getText(root, "fromHst");
			toHst = XmlTextUtils.getText(root, "toHst");
			price = XmlTextUtils.getText(root, "price");
		} catch (Exception e)
		{
			throw new IllegalArgumentException("Ticket: " + xml, e);
		}
	}

	/**
	 * Restores a stored selection (favourite). 0 = restored and every chosen value of params 0..5
	 * still exists in the current tariff; 1 = the tariff changed; 2 = unreadable.
	 */
	public int check(String xml)
	{
		try
		{
			deserialize(xml);
		} catch (IllegalArgumentException e)
		{
			return 2;
		}
		AppConfig config = config();
		for (int i = 0; i <= 5; i++)
		{
			if (paramSet[i] && filters[i] > 0 && config.getEntry(i, PrefsHelper.toInt(filters[i])) == null)
				return 1;
		}
		return 0;
	}

	/** Pair of the analytics builder (none here) and the ticket XML sent inside fbe. */
	public Pair<Object, String> getRequestData()
	{
		return new Pair<Object, String>(null, serialize());
	}

	/**
	 * The favourite record of this selection (type 1): the display name "product#area#..." holds
	 * every shown value, so it tells favourites apart; the description holds those after the area.
	 */
	public KvpRecord2 toTicketRecord()
	{
		HashMap<Integer, String[]> display = toDisplayMap();
		StringBuilder name = new StringBuilder();
		StringBuilder description = new StringBuilder();
		for (int i : new int[]{2, 1, 3, 7, 8, 9, 11, 4, 5, 10})
		{
			String value = display.containsKey(i) ? display.get(i)[1].replace("#", " ").replace(";", ", ") : "";
			name.append(i == 2 ? "" : "#").append(value);
			if (i != 2 && i != 1 && value.length() > 0)
				description.append(description.length() > 0 ? "#" : "").append(value);
		}
		KvpRecord2 record = new KvpRecord2.KvpRecordBuilder()
				.withKvpId(PrefsHelper.getPreferences().getInt("ACTIVE_KVP", 0))
				.withType(1)
				.withDisplayName(name.toString())
				.withDescription(description.toString())
				.withVersion(config().getTariffVersion())
				.withCreationDate(System.currentTimeMillis())
				.build();
		record.setXmlData(serialize());
		return record;
	}

	/**
	 * Title and value per shown parameter: 0..5 from the tariff names, 3 as "name#count;..." over
	 * the passenger counts, texts for 7..11.
	 */
	public HashMap<Integer, String[]> toDisplayMap()
	{
		AppConfig config = config();
		HashMap<Integer, String[]> map = new HashMap<>();
		for (int i = 0; i < PARAM_COUNT; i++)
		{
			String title = config.getScreenTitle(PrefsHelper.toInt(filters[0]), i);
			if (i == 3 && hasUserCounts())
			{
				StringBuilder users = new StringBuilder();
				for (TariffEntry entry : config.getTariffEntries(3))
				{
					int count = passengerCounts[entry.getIndex()];
					if (count > 0)
						users.append(count == 1 ? entry.getSingleLabel() : entry.multiLabel).append('#').append(count).append(';');
				}
				map.put(i, new String[]{title, users.toString()});
			} else if (i <= 5 && paramSet[i])
			{
				TariffEntry entry = config.getEntry(i, PrefsHelper.toInt(filters[i]));
				if (entry != null)
					map.put(i, new String[]{title, entry.getName()});
			} else if (i >= 7 && !TextUtils.isEmpty(filterValues[i]))
			{
				map.put(i, new String[]{title, filterValues[i].replace("#", ", ")});
			}
		}
		return map;
	}

	@Override
	public String toString()
	{
		StringBuilder text = new StringBuilder("Ticket\n");
		for (String[] value : toDisplayMap().values())
			text.append(value[1]).append(',');
		return text.toString();
	}

	private static AppConfig config()
	{
		return AppConfig.getInstance(AppContext.getContext());
	}

	private static String join(int[] values)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.length; i++)
			text.append(i > 0 ? "," : "").append(values[i]);
		return text.toString();
	}

	private static int[] split(String text)
	{
		if (TextUtils.isEmpty(text))
			return new int[0];
		String[] parts = text.split(",");
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			values[i] = Integer.parseInt(parts[i]);
		return values;
	}
}
