/*
 * Holds the parameters of one request as final fields copied from a nested Builder, which collects
 * them through chained setters and build(). The built object is read only through getters and has
 * no setters. An unset date marks a request without a date and time: isWithoutDateTime reports
 * this, while getDateTime still supplies the current time.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.hsm.ausknft.Optionen;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;

import java.util.Calendar;

public class AusknftRequestBuilder {

	private final String origin;
	private final Optionen options;
	private final Point start;
	private final Point destination;
	private final Calendar dateTime;
	private final int mode;
	private final boolean directOnly;
	private final boolean avoidStairs;
	private final boolean lowFloor;
	private final LocationResolution resolver;
	private final boolean ortHst;
	private final boolean arrival;
	private final int usage;
	private long area;

	/**
	 * Copies each Builder value. Object references such as the Calendar and the Points are shared
	 * with the Builder, not copied, so changing them later also changes this request.
	 */
	private AusknftRequestBuilder(Builder b) {
		origin = b.origin;
		options = b.options;
		start = b.start;
		destination = b.destination;
		dateTime = b.dateTime;
		mode = b.mode;
		directOnly = b.directOnly;
		avoidStairs = b.avoidStairs;
		lowFloor = b.lowFloor;
		resolver = b.resolver;
		ortHst = b.ortHst;
		arrival = b.arrival;
		usage = b.usage;
	}

	public String getOrigin() {
		return origin;
	}

	public Optionen getOptions() {
		return options;
	}

	public Point getStart() {
		return start;
	}

	public Point getDestination() {
		return destination;
	}

	public Calendar getDateTime() {
		// With no date set, each call returns a new Calendar.getInstance(). Two calls can
		// therefore differ by the time elapsed between them, and changes to the returned Calendar
		// are not kept.
		return (dateTime == null) ? Calendar.getInstance() : dateTime;
	}

	public int getMode() {
		return mode;
	}

	public boolean isDirectOnly() {
		return directOnly;
	}

	public boolean isAvoidStairs() {
		return avoidStairs;
	}

	public boolean isLowFloor() {
		return lowFloor;
	}

	public LocationResolution getResolver() {
		return resolver;
	}

	/**
	 * Single-field mode: the point goes out as one "ortHst" text.
	 */
	public boolean useOrtHst() {
		return ortHst;
	}

	public boolean isArrival() {
		return arrival;
	}

	/**
	 * 0 keeps the handler's usage.
	 */
	public int getUsage() {
		return usage;
	}

	public long getArea() {
		return area;
	}

	/**
	 * A request without a set date (a place resolution) sends no date, time or arrival flag.
	 */
	public boolean isWithoutDateTime() {
		return dateTime == null;
	}

	/**
	 * Every field starts at its Java default (null, 0 or false). The setters return this for
	 * chaining, and build() may be called more than once, each call giving a new request with the
	 * values current at that moment.
	 */
	public static final class Builder {

		private String origin;
		private Optionen options;
		private Point start;
		private Point destination;
		private Calendar dateTime;
		private int mode;
		private boolean directOnly;
		private boolean avoidStairs;
		private boolean lowFloor;
		private LocationResolution resolver;
		private boolean ortHst;
		private boolean arrival;
		private int usage;

		public Builder() {

		}


		public Builder setOrigin(String origin) {
			this.origin = origin;
			return this;
		}

		public Builder setOptions(Optionen options) {
			this.options = options;
			return this;
		}

		public Builder setStart(Point start) {
			this.start = start;
			return this;
		}

		public Builder setDestination(Point destination) {
			this.destination = destination;
			return this;
		}

		/**
		 * Passing null here, or never calling this setter, makes isWithoutDateTime true.
		 */
		public Builder setDateTime(Calendar dateTime) {
			this.dateTime = dateTime;
			return this;
		}

		public Builder setMode(int mode) {
			this.mode = mode;
			return this;
		}

		public Builder setDirectOnly(boolean directOnly) {
			this.directOnly = directOnly;
			return this;
		}

		public Builder setAvoidStairs(boolean avoidStairs) {
			this.avoidStairs = avoidStairs;
			return this;
		}

		public Builder setLowFloor(boolean lowFloor) {
			this.lowFloor = lowFloor;
			return this;
		}

		public Builder setResolver(LocationResolution resolver) {
			this.resolver = resolver;
			return this;
		}

		public Builder setOrtHst(boolean ortHst) {
			this.ortHst = ortHst;
			return this;
		}

		public Builder setArrival(boolean arrival) {
			this.arrival = arrival;
			return this;
		}

		public Builder setUsage(int usage) {
			this.usage = usage;
			return this;
		}

		public AusknftRequestBuilder build() {
			return new AusknftRequestBuilder(this);
		}
	}
}
