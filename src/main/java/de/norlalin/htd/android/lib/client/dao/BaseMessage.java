package de.norlalin.htd.android.lib.client.dao;

/**
 * A service message of a KVP: text or HTML content, or a URL to show.
 */
public class BaseMessage {

	protected int kvpId;
	protected String message;
	protected long timestamp;
	protected String htmlContent;
	protected String url;

	public long getTimestamp() {
		return timestamp;
	}

	public String getMessage() {
		return message;
	}

	public String getHtmlContent() {
		return htmlContent;
	}

	public String getUrl() {
		return url;
	}
}
