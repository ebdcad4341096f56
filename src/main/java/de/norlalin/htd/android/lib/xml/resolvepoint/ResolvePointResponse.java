/*
 * Reads a resolvePointResponse made of inline point elements and converts each PointInfo into a
 * domain Point. getPointList walks the list in order, and mapPointWithPointInfo builds each Point.
 * It sets the type, the id, the value from AuskunftResponseHandler.getPv and a usage flag.
 * mapFieldsByTyp then routes field1, field2 and referenceId to the builder methods that type uses.
 * Finally the gps position is attached when a loc element was present.
 */
package de.norlalin.htd.android.lib.xml.resolvepoint;

import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.xml.XmlEntity;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "resolvePointResponse", strict = false)
public class ResolvePointResponse extends XmlEntity {

	@ElementList(inline = true, name = "point", entry = "point", required = false)
	private List<PointInfo> pointInfoList;

	public ResolvePointResponse() {
	}

	private ResolvePointResponse(Builder builder) {
		pointInfoList = builder.pointInfos;
	}

	public List<PointInfo> getPointInfoList() {
		return this.pointInfoList;
	}

	/**
	 * Always returns a new list, empty rather than null when no points were read, in the same
	 * order as the XML.
	 */
	public List<Point> getPointList(boolean departureList) {
		List<Point> pointList = new ArrayList<Point>();
		if ((pointInfoList != null) && !pointInfoList.isEmpty()) {
			for (PointInfo pointInfo : pointInfoList) {
				pointList.add(mapPointWithPointInfo(pointInfo, departureList));
			}
		}
		return pointList;
	}

	private Point mapPointWithPointInfo(PointInfo pointInfo, boolean departureList) {

		// A missing type attribute becomes 0, which matches no case in mapFieldsByTyp, so only the
		// common fields are set.
		int type = pointInfo.getType() == null ? 0 : pointInfo.getType();
		Point.PointBuilder pointBuilder = new Point.PointBuilder().withTyp(type);
		// usage: 1 for a departure list, otherwise 2
		mapFieldsByTyp(type, pointInfo, pointBuilder).withNr(pointInfo.getId()).withPv(AuskunftResponseHandler.getPv())
				.withUsage(departureList ? 1 : 2);

		ResolvePointLocation pointLocation = pointInfo.getLocation();
		if (pointLocation != null) {
			pointBuilder.withLocation(pointLocation.getGps());
		}

		return pointBuilder.build();
	}

	/**
	 * Type 1 fills withStrasseHausnummerText/Id, type 2 withPoiText/Id, type 4
	 * withHaltestelleText/Id and type 5 withOrtHaltestelleId; each of these also sets withOrtText
	 * from field1, and any other type sets none of them. Array parameters get a one-element array,
	 * so type 4 with referenceId "12" calls withHaltestelleId({"12"}).
	 */
	private Point.PointBuilder mapFieldsByTyp(int type, PointInfo pointInfo, Point.PointBuilder pointBuilder) {
		switch (type) {
		case 1:
			pointBuilder.withOrtText(pointInfo.getField1()).withStrasseHausnummerText(new String[] { pointInfo.getField2() })
					.withStrasseHausnummerId(pointInfo.getReferenceId());
			break;
		case 2:
			pointBuilder.withOrtText(pointInfo.getField1()).withPoiText(pointInfo.getField2())
					.withPoiId(pointInfo.getReferenceId());
			break;
		case 4:
			pointBuilder.withOrtText(pointInfo.getField1()).withHaltestelleText(new String[] { pointInfo.getField2() })
					.withHaltestelleId(new String[] { pointInfo.getReferenceId() });
			break;
		case 5:
			pointBuilder.withOrtText(pointInfo.getField1()).withOrtHaltestelleId(new String[] { pointInfo.getReferenceId() });
			break;
		}
		return pointBuilder;
	}

	public static final class Builder {

		private List<PointInfo> pointInfos;

	}
}
