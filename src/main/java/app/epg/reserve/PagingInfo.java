/*
 * Mutable holder of paging values: a timestamp, a name, total, count, index and offset counters,
 * and a ChannelRow. It stores and returns them with no checks between them.
 */
package app.epg.reserve;

public class PagingInfo {

	/**
	 * Numbers start at 0 and name and category at null; nothing keeps index or offset within
	 * total.
	 */
	private long timestamp = 0;
	private String name;
	private int total = 0;
	private int count = 0;
	private int index = 0;
	private int offset = 0;
	private ChannelRow category = null;
	
	public ChannelRow getCategory() {
        return category;
    }
	
	public int getIndex() {
		return index;
	}
	
	public int getCount() {
		return count;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public String getName() {
		return name;
	}
	
	public int getTotal() {
		return total;
	}
	
	public int getOffset() {
		return offset;
	}
	
    public void setCategory(ChannelRow category) {
        this.category = category;
    }
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setTotal(int total) {
		this.total = total;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}

}
