package app.remote;

import android.content.Context;

import app.epg.model.ContentDetail;
import app.epg.model.KeyValuePair;
import app.ui.EscapedCsvRow;

import java.util.ArrayList;

/**
 * Client for the recorder's ttl_takeout_list.cgi listing.
 *
 * Two use cases:
 *  - fetchList(): lists records, optionally narrowed by cRECDEVICE,
 *    cRECDEVICENAME and cTTLID. Only records of type 0 are kept.
 *  - fetchSingle(): looks up records by network ID, TS ID, service ID
 *    and time range. Only records of a non-zero type are kept.
 */
public class TakeoutListClient
{

	/**
	 * Fetch the takeout list. Posts `/cgi-bin/ttl_takeout_list.cgi`
	 * with form fields:
	 *   SID=100
	 *   cSTARTINDEX            start index into the list
	 *   cCOUNT                 number of records to retrieve
	 *   cRECDEVICE (optional)  sent only if not null
	 *   cRECDEVICENAME (opt)   sent only if not null
	 *   cTTLID (opt)           sent only if not null
	 *
	 * @param context
	 * @param cRecDevice        nullable — omit field if null
	 * @param cRecDeviceName    nullable — omit field if null
	 * @param cTtlId            nullable — omit field if null
	 * @param cTtlIdFilter      post-filter on the parsed items; only taken over when cTtlId is not null
	 * @param startIndex
	 * @param count
	 * @param serviceIP, servicePort
	 * @return TakeoutListResult with status/count/items or errorCode on failure
	 */

	public TakeoutListResult fetchList( Context context    //Application Context
					 ,String cRecDevice
					 ,String cRecDeviceName
					 ,String cTtlId
					 ,String cTtlIdFilter  // compared against the column7+column8 concat of parsed items; null skips it
					 ,int    startIndex
					 ,int    count         //  number of recs to retrieve
					 ,String serviceIP,String servicePort
                     )
	{
		HttpRequestClient.HttpResponse response;
		ArrayList<KeyValuePair> headers;
		String body;

		// Add Post Data
		HttpRequestClient request = new HttpRequestClient();

		// fetchList and fetchSingle post to the same CGI; they differ only in the form fields and
		// in singleMode, which decides how each record row is read.
		request.setUrl("http://" + serviceIP + ":" + servicePort + "/cgi-bin/ttl_takeout_list.cgi");
		request.setTimeout(30000);
		request.setUserAgent("MEI-LAN-REMOTE-CALL");

		request.addFormField("SID"        , "100");
		request.addFormField("cSTARTINDEX", String.valueOf(startIndex));
		request.addFormField("cCOUNT"     , String.valueOf(count));

		if (cRecDevice     != null) { request.addFormField("cRECDEVICE"     , cRecDevice);     }
		if (cRecDeviceName != null) { request.addFormField("cRECDEVICENAME" , cRecDeviceName); }
		// The post-filter is only taken over together with a cTTLID.
		filterTtlId = null;
		if (cTtlId         != null) {
			request.addFormField("cTTLID", cTtlId);
			filterTtlId = cTtlIdFilter;
		}
		// Must be set before the body is parsed. With false, position [21] is never read and every
		// record becomes type 0.
		singleMode = false;

		response = request.execute(context);

		//Adding HttpResponse
		headers = response.headers;
		//------------------------------------------------------------------
		// Redefine Response Values
		//------------------------------------------------------------------
		//
		body = response.body; // Response Body

		TakeoutListResult result = new TakeoutListResult();
		result.response = response;
		result.status   = "NG";   // default non-OK until HTTP + X-MEI-RESULT both indicate OK

		// HTTP-level check: non-zero resultCode = connection/IO error; return NG
		// with result.response populated.
		if (response.resultCode != 0) {
			// The caller can still inspect result.response for the failure; items stays empty and
			// count stays 0.
			return result;
		}

		// Any exception in header or body handling ends here as NG, such as a short first line or
		// a non-numeric count. Records already added stay in result.items.
		try {

			//1. Result of GET Check
			for (int i = 0; i < headers.size(); i++)
			{
				// Header names and the OK value are compared case-sensitively. If no X-MEI-RESULT
				// header is present, status stays NG with no error code.
				if (headers.get(i).getKey().equals("X-MEI-RESULT"))
				{
					// 2. Result Code Check.
					if (headers.get(i).getValue().equals("OK"))
					{
						result.status = "OK";
						//------------------------------------------
						// 2a. check format of response body
						//     If successful: First Line = {count},{total}
						//                    record lines...
						//     If failure: First Line = {error_code},{error_message}
						//------------------------------------------
						String[] arrayTemp = body.split("\r\n");
						//Results (line 1)  Data (lines 2+)
						String [] items0   = arrayTemp[0].split(",");
						// count is the number of record lines that follow. total is taken as sent
						// and not checked against count.
						result.count = Integer.valueOf(items0[0]);
						result.total = Integer.valueOf(items0[1]);

						for (int i1 = 0; i1 < result.count; i1++)
						{
							// A record that fails to parse is skipped.
							try {
								// Fields 0 to 19 must be present or the row is dropped; field 20
								// is optional. Fields 3 and 5 are not copied.
								String [] items1   = new EscapedCsvRow(arrayTemp[1+i1]).parseEscapedFields();
								ContentDetail rec = new ContentDetail();
								rec.column0 = items1[0];
								rec.column1 = items1[1];
								rec.column2 = items1[2];
								rec.column4 = items1[4];
								rec.column6 = items1[6];
								rec.column7 = items1[7];
								rec.column8 = items1[8];
								rec.column9 = items1[9];
								rec.column10 = items1[10];
								rec.column11 = items1[11];
								rec.column12 = items1[12];
								rec.column13 = items1[13];
								rec.column14 = items1[14];
								rec.column15 = items1[15];
								rec.column16 = items1[16];
								// A non-numeric field 17 drops the whole record, while a bad field
								// 20 only becomes -1.
								rec.column17 = Integer.valueOf(items1[17]);
								rec.column18 = items1[18];
								rec.column19 = items1[19];
								try { rec.column20 = Integer.valueOf(items1[20]); } catch (Exception  e) { rec.column20 = -1; }
								// Position [21] carries the record type; it is only read in single mode.
								try {
									// In list mode [21] is never read, so rows with only 21 fields
									// still parse.
									if (!singleMode) {
										rec.recordType = 0;
									} else {
										String fType = items1[21];
										// A missing, empty or "0" type, or any value other than
										// "1" or "2", gives type 0.
										if (fType != null && !fType.isEmpty() && !items1[21].equals("0")) {
											if (items1[21].equals("1")) {
												rec.recordType = 1;
												// Type 1 records lose column1 and column2.
												rec.column1 = null;
												rec.column2 = null;
											} else if (items1[21].equals("2")) {
												rec.recordType = 2;
											} else {
												rec.recordType = 0;
											}
										} else {
											rec.recordType = 0;
										}
									}
								} catch (Exception  e) { rec.recordType = 0; }
								rec.nameColumns();
								// Only type 0 records are listed.
								if (rec.recordType != 0) {
									continue;
								}
								// cTTLID filter: keep only records whose column7+column8 match.
								if (filterTtlId != null && !(rec.column7 + rec.column8).equals(filterTtlId)) {
									continue;
								}
								result.items.add(rec);
							} catch (Exception e) {
							}
						}
						result.count = result.items.size();

					} else {  // if (NG)
						result.status = "NG";
						// Only the text up to the second comma becomes the message. A line without
						// a comma throws, and the outer catch returns NG with no error code.
						String[] items0 = body.split("\r\n")[0].split(",");
						//   items[0] = error code
						//   items[1] = error message
						String errMsg = items0[1];
						// One leading and one trailing quote are removed, so "Busy" in quotes
						// becomes Busy.
						if (errMsg.startsWith("\"")) errMsg = errMsg.substring(1);
						if (errMsg.endsWith("\""))   errMsg = errMsg.substring(0, errMsg.length()-1);
						result.errorCode    = items0[0];
						result.errorMessage = errMsg;
					}
				}
			}
		} catch (Exception e) {
			result.status = "NG";
			return result;
		}

		return result;
	}

	/**
	 * Record lookup by network ID, TS ID, service ID and time range.
	 * Requests one record starting at index 0 and sends neither
	 * `cRECDEVICE` nor `cRECDEVICENAME`. Only records whose type at
	 * position [21] is not 0 are kept.
	 *
	 * @param context
	 * @param cNetworkId
	 * @param cTsVal
	 * @param cServiceId
	 * @param cStartTime
	 * @param cEndTime
	 * @param serviceIP, servicePort
	 * @return TakeoutListResult with the matching items in .items on success
	 */
	public TakeoutListResult fetchSingle(Context context
					   ,String cNetworkId
					   ,String cTsVal
					   ,String cServiceId
					   ,String cStartTime
					   ,String cEndTime
					   ,String serviceIP
					   ,String servicePort)
	{
		HttpRequestClient.HttpResponse response;
		ArrayList<KeyValuePair> headers;
		String body;

		HttpRequestClient request = new HttpRequestClient();
		request.setUrl("http://" + serviceIP + ":" + servicePort + "/cgi-bin/ttl_takeout_list.cgi");
		request.setTimeout(30000);
		request.setUserAgent("MEI-LAN-REMOTE-CALL");

		request.addFormField("SID",          "100");
		request.addFormField("cSTARTINDEX",  "0");   // fixed for single-item search
		request.addFormField("cCOUNT",       "1");   // fixed for single-item search
		request.addFormField("cCHREC",       "1");
		request.addFormField("cNETWORKID",   cNetworkId);
		request.addFormField("cTSID",        cTsVal);
		request.addFormField("cSERVICEID",   cServiceId);
		request.addFormField("cSTARTTIME",   cStartTime);
		request.addFormField("cENDTIME",     cEndTime);

		// Mark as single-item search so the record type at [21] is parsed.
		singleMode = true;
		response = request.execute(context);

		headers = response.headers;
		body = response.body;

		TakeoutListResult result = new TakeoutListResult();
		result.response = response;
		result.status   = "NG";

		if (response.resultCode != 0) {
			return result;
		}

		try {
			for (int i = 0; i < headers.size(); i++) {
				if (headers.get(i).getKey().equals("X-MEI-RESULT")) {
					if (headers.get(i).getValue().equals("OK")) {
						result.status = "OK";
						String[] arrayTemp = body.split("\r\n");
						String[] items0    = arrayTemp[0].split(",");
						// Same first-line rules as fetchList: a non-numeric count or total makes
						// the result NG.
						result.count = Integer.valueOf(items0[0]);
						result.total = Integer.valueOf(items0[1]);

						for (int i1 = 0; i1 < result.count; i1++) {
							// A record that fails to parse is skipped.
							try {
								String[] items1 = new EscapedCsvRow(arrayTemp[1 + i1]).parseEscapedFields();
								ContentDetail rec = new ContentDetail();
								rec.column0 = items1[0];
								rec.column1 = items1[1];
								rec.column2 = items1[2];
								rec.column4 = items1[4];
								rec.column6 = items1[6];
								rec.column7 = items1[7];
								rec.column8 = items1[8];
								rec.column9 = items1[9];
								rec.column10 = items1[10];
								rec.column11 = items1[11];
								rec.column12 = items1[12];
								rec.column13 = items1[13];
								rec.column14 = items1[14];
								rec.column15 = items1[15];
								rec.column16 = items1[16];
								rec.column17 = Integer.valueOf(items1[17]);
								rec.column18 = items1[18];
								rec.column19 = items1[19];
								// -1 when missing or not a number.
								try { rec.column20 = Integer.valueOf(items1[20]); } catch (Exception  e) { rec.column20 = -1; }
								try {
									if (!singleMode) {
										rec.recordType = 0;
									} else {
										String fType = items1[21];
										// Same type mapping as fetchList; type 1 again clears
										// column1 and column2.
										if (fType != null && !fType.isEmpty() && !items1[21].equals("0")) {
											if (items1[21].equals("1")) {
												rec.recordType = 1;
												rec.column1 = null;
												rec.column2 = null;
											} else if (items1[21].equals("2")) {
												rec.recordType = 2;
											} else {
												rec.recordType = 0;
											}
										} else {
											rec.recordType = 0;
										}
									}
								} catch (Exception  e) { rec.recordType = 0; }
								rec.nameColumns();
								// Only typed records are returned by the lookup.
								if (rec.recordType != 0) {
									// The cTTLID post-filter is not applied here, even if
									// filterTtlId holds a value.
									result.items.add(rec);
								}
							} catch (Exception e) {
							}
						}
						// count becomes the number of typed records kept, which may be 0 on an OK
						// status.
						result.count = result.items.size();
					} else {  // NG
						result.status = "NG";
						String[] items0 = body.split("\r\n")[0].split(",");
						// Error line handling matches fetchList: the code comes before the first
						// comma, and quotes are removed from the message.
						String errMsg = items0[1];
						if (errMsg.startsWith("\"")) errMsg = errMsg.substring(1);
						if (errMsg.endsWith("\""))   errMsg = errMsg.substring(0, errMsg.length()-1);
						result.errorCode    = items0[0];
						result.errorMessage = errMsg;
					}
				}
			}
		} catch (Exception e) {
			result.status = "NG";
			return result;
		}

		return result;
	}

	/**
	 * @return TakeoutListResult: status, response, count, items.
	 */

	public class TakeoutListResult {
		public HttpRequestClient.HttpResponse response;
		public String                         status;       // must be checked first: OK or NG
		public String                         errorCode;    // set when the device reports NG
		public String 						  errorMessage; // set when the device reports NG
		public int 						  	  count;
		public int 						  	  total;
		public ArrayList<ContentDetail> 	  items;

		/**
		 * items starts as an empty list, so callers can iterate it even on NG. status is null
		 * until a fetch sets it.
		 */
		public TakeoutListResult() {
			response     = null;
			status       = null;
			errorCode    = null;
			errorMessage = null;
			count        = 0;
			total        = 0;
			items        = new ArrayList<ContentDetail>();
		};

	}

	// Set by fetchSingle(), cleared by fetchList(); enables parsing of the record type.
	private boolean singleMode = false;

	// fetchList()'s cTTLID post-filter, compared against column7+column8 of each record.
	private String filterTtlId = null;

}
