/*
 * Mutable holder for one reservation's programme data: strings, numeric fields, two flags, a
 * ChannelRow and a link to another ReservationDetail. It only stores and returns values, with no
 * validation or derived state.
 */
package app.epg.reserve;

public class ReservationDetail {

	/**
	 * String fields start null and are stored as passed; reserveFlag and recFlag are kept as text,
	 * not parsed into booleans.
	 */
	private String title = null;
	private String channel = null;
	private String eventId = null;
	private String subtitle = null;
	private String reserveFlag = null;
	private String tranId = null;
	private String recFlag = null;
	private String reserveTime = null;
	private String endTime = null;
	private String genre = null;
	/**
	 * Numeric fields start at 0 and are stored as given with no range checks, so 0 cannot be told
	 * apart from an unset value.
	 */
	private int recordMode = 0;
	private int priority = 0;
	private int duration = 0;
	private int channelNumber = 0;
	private int startYear = 0;
	private int startMonth = 0;
	private int startDay = 0;
	private int startHour = 0;
	private int startMinute = 0;
	private int rating = 0;
	private int programType = 0;
	private String logoUrl = null;
	/**
	 * Both flags start false, so a new instance reports isRecordable and isEnabled as false until
	 * set.
	 */
	private boolean recordable = false;
	private boolean enabled = false;
	
	private ChannelRow category = null;
	
	private ReservationDetail nextItem = null;
	
	public void setChannelNumber(int channelNumber) {
		this.channelNumber = channelNumber;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setReserveTime(String reserveTime) {
		this.reserveTime = reserveTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	/**
	 * Sets all five start fields in one call, and there is no setter for any one of them alone. A
	 * caller changing only the hour must pass the other four again. Values are not checked, so
	 * month 13 or hour 25 is kept as given.
	 */
	public void setStartFields(int startYear, int startMonth, int startDay, int startHour, int startMinute) {
		this.startYear = startYear;
		this.startMonth = startMonth;
		this.startDay = startDay;
		this.startHour = startHour;
		this.startMinute = startMinute;
	}

	/**
	 * Stores the reference itself, so later changes to that object are seen through getNextItem;
	 * following getNextItem walks a chain that ends at null.
	 */
	public void setNextItem(ReservationDetail nextItem) {
		this.nextItem = nextItem;
	}

	public void setRecordMode(int recordMode) {
		this.recordMode = recordMode;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setRecordable(boolean recordable) {
		this.recordable = recordable;
	}

	public void setProgramType(int programType) {
		this.programType = programType;
	}

	public void setRecFlag(String recFlag) {
		this.recFlag = recFlag;
	}

	public void setReserveFlag(String reserveFlag) {
		this.reserveFlag = reserveFlag;
	}

	public void setTranId(String tranId) {
		this.tranId = tranId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	/**
	 * Category is kept by reference, as nextItem is.
	 */
	public void setCategory(ChannelRow category) {
		this.category = category;
	}
	
	public void setRating(int rating) {
		this.rating = rating;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public int getStartYear() {
		return startYear;
	}

	public int getChannelNumber() {
		return channelNumber;
	}

	public int getDuration() {
		return duration;
	}

	public int getPriority() {
		return priority;
	}

	public String getGenre() {
		return genre;
	}

	public String getTitle() {
		return title;
	}

	public String getChannel() {
		return channel;
	}

	public String getReserveTime() {
		return reserveTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public ReservationDetail getNextItem() {
		return nextItem;
	}

	public int getStartMonth() {
		return startMonth;
	}

	public int getStartHour() {
		return startHour;
	}

	public int getRecordMode() {
		return recordMode;
	}

	public int getProgramType() {
		return programType;
	}

	public String getReserveFlag() {
		return reserveFlag;
	}

	public String getRecFlag() {
		return recFlag;
	}

	public String getTranId() {
		return tranId;
	}

	public String getEventId() {
		return eventId;
	}

	public ChannelRow getCategory() {
		return category;
	}

	public int getStartDay() {
		return startDay;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public int getRating() {
		return rating;
	}

	public boolean isRecordable() {
		return recordable;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
