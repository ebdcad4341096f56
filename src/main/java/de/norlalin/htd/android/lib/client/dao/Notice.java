/*
 * Holds one notice: number, creation time, title, body and a read flag. The read flag is the only
 * field this class lets callers change, through setRead.
 */
package de.norlalin.htd.android.lib.client.dao;

import java.util.Date;

public class Notice {
	
	protected int number = 0;
    /**
     * Defaults to the moment the object is constructed.
     */
    protected Date created = new Date();
    protected String title = "";
    protected String body = "";
    protected boolean read = false;
    
    public Notice() {}

    public int getNumber() {
		return number;
	}

	public String getTitle() {
		return this.title;
	}

    public String getBody() {
        return this.body;
    }

    public Date getCreated() {
        return this.created;
    }

    public boolean isRead(){
		return this.read;
	}

	public void setRead(boolean read){
		this.read = read;
	}


}
