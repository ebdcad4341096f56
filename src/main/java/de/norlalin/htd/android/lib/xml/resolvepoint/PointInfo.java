/*
 * Describes one resolved point read from a pointinfo element: an integer type attribute, two
 * generic text fields, a reference id, an id and an optional loc element. What field1, field2 and
 * referenceId mean depends on type, and ResolvePointResponse maps them into a Point according to
 * that type. Every part is optional, so each getter may return null.
 */
package de.norlalin.htd.android.lib.xml.resolvepoint;

import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "pointinfo", strict = false)
public class PointInfo extends XmlEntity {
	
	/**
	 * Boxed so that a missing attribute reads as null rather than 0; callers must check for null
	 * before unboxing.
	 */
	@Attribute(name = "type", required = false)
	private Integer type;
	
	@Element(name = "field1", required = false)
	private String field1;
	
	@Element(name = "field2", required = false)
	private String field2;
	
	@Element(name = "referenceId", required = false)
	private String referenceId;
	
	@Element(name = "id", required = false)
	private String id;
	
	@Element(name = "loc", required = false)
	private ResolvePointLocation location;
	
	private PointInfo() {
	}
	
	/**
	 * Copies each builder field one-to-one, with no defaults or checks.
	 */
	private PointInfo(Builder builder) {
		this.type = builder.type;
		this.field1 = builder.field1;
		this.field2 = builder.field2;
		this.referenceId = builder.referenceId;
		this.id = builder.id;
		this.location = builder.location;
	}

	public Integer getType() {
		return type;
	}

	public String getField1() {
		return field1;
	}

	public String getField2() {
		return field2;
	}

	public String getReferenceId() {
		return referenceId;
	}

	public String getId() {
		return id;
	}

	public ResolvePointLocation getLocation() {
		return location;
	}

	public static final class Builder {
		
		private Integer type;
		
		private String field1;
		
		private String field2;
		
		private String referenceId;
		
		private String id;
		
		private ResolvePointLocation location;
	}
	
}
