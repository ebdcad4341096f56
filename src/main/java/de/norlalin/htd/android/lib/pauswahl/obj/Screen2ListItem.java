/*
 * An immutable list row for the second selection screen, holding id, title, filter values,
 * next-parameter order, message id and terms type; subtitle and description can be set later and
 * are served through the ListItem icon and color getters.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.pauswahl.adapter.ListItem;

import java.util.Arrays;

public class Screen2ListItem implements ListItem
{
	private final int				m_id;
	private final String			m_title;
	private final long[]			m_filter;
	private final int[]				m_nextParams;
	private final int				m_messageId;
	private final int 				m_acceptAgbTyp;
	private String 					m_subtitle;
	private String 					m_description;

	/**
	 * The arrays are stored as given, not copied.
	 */
	public Screen2ListItem(int id, String title, long[] filter, int[] nextParams, int messageId, int acceptAgbTyp) {
		m_id = id;
		m_title = title;
		m_filter = filter;
		m_nextParams = nextParams;
		m_messageId = messageId;
		m_acceptAgbTyp = acceptAgbTyp;
	}
	
	@Override
	public String getTitle() {
		return m_title;
	}

	public long[] getFilter()
	{
		return m_filter;
	}

	public int[] getNextParams()
	{
		return m_nextParams;
	}

	public int getMessageId()
	{
		return m_messageId;
	}

	public int getAcceptAgbType()
	{
		// 0 means unset and is reported as type 1.
		return m_acceptAgbTyp == 0 ? 1 : m_acceptAgbTyp;
	}

	@Override
	public String toString() {
		return "Screen2ListItem [m_id=" + m_id + ", m_title=" + m_title
				+ ", m_filter=" + Arrays.toString(m_filter) + ", m_nextParams="
				+ Arrays.toString(m_nextParams) + ", m_messageId="
				+ m_messageId + ", m_acceptAgbTyp=" + m_acceptAgbTyp + "]";
	}

	@Override
	public String getIcon()
	{
		// The ListItem icon slot carries the subtitle here.
		return m_subtitle;
	}

	public void setSubtitle(String subtitle)
	{
		m_subtitle = subtitle;
	}

	@Override
	public String getColor()
	{
		// The ListItem color slot carries the description.
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}
}
