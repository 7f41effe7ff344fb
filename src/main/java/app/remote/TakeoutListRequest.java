/*
 * Calls a CGI at a given IP address to list takeout titles and parses the CSV-style reply into
 * ContentDetail items. It posts the start index, the count and an optional title id. The
 * X-MEI-RESULT response header decides how the body is read. With OK, the first line holds count
 * and total and each following line is one escaped CSV row. Otherwise the first line holds an
 * error code and a quoted message. parseResponse never throws, and any failure leaves status "NG".
 */
package app.remote;

import android.content.Context;

import app.epg.model.ContentDetail;
import app.epg.model.KeyValuePair;

import app.ui.EscapedCsvRow;

import java.util.ArrayList;

public class TakeoutListRequest extends BaseApiRequest {
	private static final String TAG = TakeoutListRequest.class.getSimpleName();

    /**
     * count is the row count the device reported, not the number of rows that parsed, so
     * items.size() can be smaller. The items field is package-private.
     */
    public class TakeoutListResult extends BaseApiRequest.ApiResult
    {
    	public String status;
    	public String errorCode;
    	public String errorMessage;
    	public int count = 0;
    	public int total = 0;
		ArrayList<ContentDetail> items = new ArrayList<ContentDetail>();
    }
    /**
     * withDetail decides whether column 21 is read as a mode; the constructor sets it to false.
     */
    private boolean withDetail = false;
    	
    public TakeoutListRequest(
    		Context context, 
    		ResponseListener listener, 
    		String ttlId, 
    		int startIndex, 
    		int count,
    		String ipAddress,
    		String rapId, 
    		Object tag) {
    	super(context, listener, tag);
        // set the URL
    	super.setUrl("http://" + ipAddress + ":" + rapId + "/cgi-bin/ttl_takeout_list.cgi");
		super.setTimeout(30000); // 30sec
		super.setUserAgent("MEI-LAN-REMOTE-CALL");
		super.addFormField("SID", "100");
		super.addFormField("cSTARTINDEX", String.valueOf(startIndex));
		super.addFormField("cCOUNT", String.valueOf(count));
		// When ttlId is null, cTTLID is left out of the form entirely rather than sent blank.
		if (ttlId != null) {
			super.addFormField("cTTLID", ttlId);
		}
		withDetail = false;
	}
    
	@Override
	protected ApiResult parseResponse(ArrayList<KeyValuePair> headers, String bodyString)
	{
		TakeoutListResult listResult = new TakeoutListResult();
		
		// Starting as NG means a reply without an X-MEI-RESULT header, or one whose parsing
		// throws, reports failure.
		listResult.status = "NG";	// init to NG
		
		try {
			// Headers are scanned by exact, case-sensitive key match, and a repeated X-MEI-RESULT
			// header makes the body parse again once per occurrence.
			for (int i=0; i < headers.size(); i++) {
				if (headers.get(i).getKey().equals("X-MEI-RESULT")) {
					if (headers.get(i).getValue().equals("OK")) {
						
						listResult.status = "OK";
						// For example, a body starting "2,10\r\n" gives count 2 and total 10, and
						// rows are then read from tokens[1] and tokens[2]. A first line that fails
						// here throws, and the outer catch sets status back to NG.
						String[] tokens = bodyString.split("\r\n");
						String[] list = tokens[0].split(",");	
						listResult.count = Integer.valueOf(list[0]);
						listResult.total = Integer.valueOf(list[1]);
						
						// The loop trusts the reported count. If fewer lines follow, tokens[j+1]
						// throws inside the row's own try block and only that row is skipped.
						for (int j=0; j< Integer.valueOf(listResult.count); j++) {
							// a row that cannot be parsed is skipped
							try
							{
								// Columns 3 and 5 are never read, but columns 0 to 20 must all be
								// present, because indexing past the array throws and drops the
								// row.
								EscapedCsvRow csvRowEscaped = new EscapedCsvRow(tokens[j+1]);
								String[] elements = csvRowEscaped.parseEscapedFields();
								
								ContentDetail item = new ContentDetail();
								item.recordId = elements[0];
								item.title = elements[1];
								item.subtitle = elements[2];
								item.channel = elements[4];
								item.startTime = elements[6];
								item.endTime = elements[7];
								item.duration = elements[8];
								item.genre = elements[9];
								item.description = elements[10];
								item.channelType = elements[11];
								item.sourceType = elements[12];
								item.serviceType = elements[13];
								item.networkType = elements[14];
								item.recordPath = elements[15];
								item.imageUrl = elements[16];
								// A non-numeric column 17 drops the whole row, while a bad column
								// 20 below only sets resumePoint to -1.
								item.priority = Integer.valueOf(elements[17]);
								item.tag = elements[18];
								item.metadata = elements[19];
								try
								{
									item.resumePoint = Integer.valueOf(elements[20]);
								}
								catch(Exception e)
								{
									item.resumePoint = -1;
								}
								if(!withDetail)
								{
									item.mode = 0;
								}
								else
								{
									try
									{
										// Column 21 maps "1" to mode 1 and "2" to mode 2. A
										// missing, empty, "0" or unknown value gives mode 0. Mode
										// 1 also clears title and subtitle.
										if( (elements[21] == null )
											|| ( elements[21].isEmpty() )
											|| ( elements[21].equals("0") ))
										{
											item.mode = 0;
										}
										else if (elements[21].equals("1"))
										{
											item.mode = 1;
										
											item.title = null;
											item.subtitle = null;
										}
										else if (elements[21].equals("2"))
										{
											item.mode = 2;
										}
										else
										{
											item.mode = 0;							
										}
									}
									catch(Exception e)
									{
										item.mode = 0;
									}
								}
								// The same row as TakeoutListClient reads: its columns, named by nameColumns.
								item.column0 = item.recordId;
								// column1 and column2 are copied after the mode step, so they are
								// null whenever mode is 1.
								item.column1 = item.title;
								item.column2 = item.subtitle;
								item.column4 = item.channel;
								item.column6 = item.startTime;
								item.column7 = item.endTime;
								item.column8 = item.duration;
								item.column9 = item.genre;
								item.column10 = item.description;
								item.column11 = item.channelType;
								item.column12 = item.sourceType;
								item.column13 = item.serviceType;
								item.column14 = item.networkType;
								item.column15 = item.recordPath;
								item.column16 = item.imageUrl;
								item.column17 = item.priority;
								item.column18 = item.tag;
								item.column19 = item.metadata;
								item.column20 = item.resumePoint;
								item.recordType = item.mode;
								item.nameColumns();
								
								listResult.items.add(item);
							}
							catch(Exception e)
							{
							}
						}
						
					} else {
						// For example, a first line of 12,"busy" gives errorCode 12 and
						// errorMessage busy. At most one leading and one trailing quote are
						// stripped, and a comma inside the message cuts it short.
						String[] tokens = bodyString.split("\r\n");
						String[] errorInfo = tokens[0].split(",");
						String error_message = errorInfo[1];
						if (error_message.startsWith("\"")) {
							error_message = error_message.substring(1);
						}
						if (error_message.endsWith("\"")) {
							error_message = error_message.substring(0, error_message.length()-1);
						}
						listResult.errorCode = errorInfo[0];
						listResult.errorMessage = error_message;
					}
				} 
			}
		} catch (Exception e) {
			// This also covers an error reply whose first line lacks a message field, which leaves
			// errorCode and errorMessage null.
			listResult.status = "NG";
		}
	
		return listResult;
	}
		  

}
