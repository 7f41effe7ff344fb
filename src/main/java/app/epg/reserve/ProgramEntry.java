/*
 * Holds one programme parsed from a listing reply; ProgramListLoader fills one per program element
 * and uses that channel's gcn as channelCode.
 */
package app.epg.reserve;

public class ProgramEntry {
	
	/**
	 * All fields start null. reserveFlag, recFlag, tranId and title stay null when the reply omits
	 * them, and the flags are kept as the reply's text.
	 */
	private String eventId = null;
	private String reserveFlag = null;
	private String recFlag = null;
	private String tranId = null;
	private String channelCode = null;
	private String title = null;
	
	public String getEventId() {
	    return eventId;
	}
	
	public String getChannelCode() {
	    return channelCode;
	}

	public String getRecFlag() {
		return recFlag;
	}
	
	public String getReserveFlag() {
		return reserveFlag;
	}
	
	public String getTitle() {
	    return title;
	}
	
	public String getTranId() {
	    return tranId;
	}
	
	public void setEventId(String eventid) {
		this.eventId = eventid;
	}
	
	public void setChannelCode(String channelCode) {
		this.channelCode = channelCode;
	}

	public void setRecFlag(String recflag) {
		this.recFlag = recflag;
	}

	public void setReserveFlag(String reserveflag) {
		this.reserveFlag = reserveflag;
	}
	
	public void setTitle(String title) {
	    this.title = title;
	}
	
	public void setTranId(String tranId) {
	    this.tranId = tranId;
	}
	

}
