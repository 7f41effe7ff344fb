/*
 * Fetches a program listing through DigaApiClient, turns the JSON into Channel objects and
 * per-channel lists of ReservationDetail items, and hands them to a LoadCallback. loadListing
 * stores the date and callback, then starts the request. A successful response is parsed on a new
 * thread, and the result is delivered back on the activity's UI thread. Any other response is
 * reported at once with null data. The parsed lists and the date set are fields of this instance
 * and are appended to on each parse.
 */
package app.epg.reserve;

import android.app.Activity;

import com.zennolor.avc.diga.main.MOJApplication;

import app.remote.BaseApiRequest;
import app.remote.DigaApiClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpgLoader {

    private Activity activity;
    private DigaApiClient api;
    private LoadCallback callback;

    /**
     * These are parallel lists: index i of channelPrograms holds the programs of channels[i],
     * because both are appended together for each channel that parses.
     */
    private ArrayList<ArrayList<ReservationDetail>> channelPrograms = new ArrayList<>();
    ArrayList<Channel> channels = new ArrayList<>();
    /**
     * Collects start and end times as fixed-width yyyyMMddHHmmss strings. Their lexical order in
     * the TreeSet is therefore chronological, and repeats are dropped.
     */
    TreeSet<String> dates = new TreeSet<>();

    private String channelDate;
    private String datetime;
    private String areaCode;

    /**
     * Starts at 1 and is set to 0 only after an OK listing is parsed. An NG status or a parse
     * failure leaves it unchanged for the callback.
     */
    private int pageNumber = 1;
    private String errorCode = null;
    private String errorMessage = null;

    public EpgLoader(Activity activity) {

        this.activity = activity;
        MOJApplication app = (MOJApplication) activity.getApplicationContext();
        api = app.getDigaApiClient();

    }

    /**
     * A response without a status key, or with a status other than OK or NG, changes no state. Any
     * exception that escapes the per-channel and per-program guards is printed and abandons the
     * rest of the parse. Channels added before that point are kept.
     */
    private void parseListing(JSONObject listing) {

        try {
            if (!listing.has("status")) {
                return;
            }
            String status = listing.getString("status");
            if (status.equals("OK")) {
                // The listing value is a JSON string that holds the real payload, so it is parsed
                // a second time below.
                String jsonstr = listing.getString("listing");
                if (jsonstr == null) {
                    pageNumber = 0;
                    return;
                }

                // parse json into program object
                JSONObject jsonobj = new JSONObject(jsonstr);
                datetime = jsonobj.getString("datetime");
                areaCode = jsonobj.getString("area code");
                JSONArray channelarray = jsonobj.getJSONArray("bcs");
                ArrayList<JSONArray> programarrays = new ArrayList<>();

                SimpleDateFormat datef = new SimpleDateFormat("yyyyMMddHHmmss");
                Calendar calendar = Calendar.getInstance();

                // channels
                for (int c=0; c<channelarray.length(); c++) {
                    JSONObject channeljson;
                    String gcn;
                    String channel;
                    String name;
                    // A channel that lacks gcn, channel or name is left out entirely, so it adds
                    // nothing to either parallel list.
                    try {
                        channeljson = channelarray.getJSONObject(c);
                        gcn = channeljson.getString("gcn");
                        channel = channeljson.getString("channel");
                        name = channeljson.getString("name");
                    } catch(Exception e1) {
                        // skip this channel
                        continue;
                    }
                    JSONArray programarray;
                    // A channel with no program array is still added, with an empty program list.
                    try {
                        programarray = channeljson.getJSONArray("program");
                    } catch (Exception e) {
                        programarray = new JSONArray();
                    }

                    // program list of channel
                    ArrayList<ReservationDetail> programs = new ArrayList<>();

                    for (int p = 0; p < programarray.length(); p++) {
                        // Any failure while reading or converting one program skips only that
                        // program. Examples are a missing key, a start time shorter than 14
                        // digits, or a non-numeric duration.
                        try {
                            String title = programarray.getJSONObject(p).getString("title");
                            String starttime = programarray.getJSONObject(p).getString("starttime");
                            String duration = programarray.getJSONObject(p).getString("duration");

                            // program details
                            JSONObject detailobj = programarray.getJSONObject(p);
                            String logo_url = detailobj.getString("detailurl");
                            String transaction_id = (programarray.getJSONObject(p).getString("eventid"));

                            JSONObject genreobj = programarray.getJSONObject(p);
                            String genre = genreobj.getString("genre");

                            // Splits the 14-digit start time into its date and time fields.
                            int syear = Integer.valueOf(starttime.substring(0, 4));
                            int smonth = Integer.valueOf(starttime.substring(4, 6));
                            int sday = Integer.valueOf(starttime.substring(6, 8));
                            int shour = Integer.valueOf(starttime.substring(8, 10));
                            int sminute = Integer.valueOf(starttime.substring(10, 12));
                            int ssecond = Integer.valueOf(starttime.substring(12, 14));

                            // end time and date
                            String eventid;
                            boolean enabled = false;
                            // A duration of -1 makes the end equal the start and marks the item
                            // enabled. Any other value is added in seconds to the parsed start to
                            // get the end time.
                            if (duration.equals("-1")) {
                                eventid = starttime;
                                enabled = true;
                            } else {
                                Date date = datef.parse(starttime);
                                calendar.setTime(date);
                                // For example, a start at 23:30:00 with duration 3600 yields an
                                // end of 00:30:00 on the next day.
                                calendar.add(Calendar.SECOND, Integer.valueOf(duration));
                                date = calendar.getTime();
                                eventid = datef.format(date);
                            }

                            // add as a new date
                            dates.add(eventid);

                            // check if airtime crosses date
                            String startdate = starttime.substring(0, 8);
                            String enddate = eventid.substring(0, 8);
                            // Only the yyyyMMdd prefixes are compared, so the 23:30 start with a
                            // 00:30 end above is flagged recordable, while a program that ends on
                            // its start day is not.
                            boolean recordable = !startdate.equals(enddate);

                            // align start time to whole minutes
                            if (ssecond != 0) {
                                // Seconds are zeroed only in the stored start string, after the
                                // end time has been computed from the unrounded start.
                                starttime = starttime.substring(0, 12) + "00";
                            }

                            // add as a new date
                            dates.add(starttime);

                            // populates a program reservation detail item
                            ReservationDetail item = new ReservationDetail();
                            item.setTitle(title);
                            // The channel setter holds the rounded start time, the event id holds
                            // the end time, and the subtitle holds the raw duration string. The
                            // comparator below depends on this mapping.
                            item.setChannel(starttime);
                            item.setEventId(eventid);
                            item.setSubtitle(duration);
                            item.setLogoUrl(logo_url);
                            item.setTranId(transaction_id);
                            item.setRecFlag(gcn);
                            item.setRecordable(recordable);
                            item.setEnabled(enabled);
                            // Keeps just the first character of the genre, or null when it is
                            // empty.
                            item.setReserveFlag(genre != null && !genre.equals("") ? genre.substring(0, 1) : null);
                            item.setStartFields(syear, smonth, sday, shour, sminute);

                            // join as linked list
                            if (programs.size() > 0) {
                                // Each item points to the item added just before it. The links are
                                // set in input order, before the sort below.
                                item.setNextItem(programs.get(programs.size() - 1));
                            }
                            programs.add(item);
                        } catch (Exception e) {
                            // skip this program
                        }
                    }

                    // sort programs by startTime
                    Collections.sort(programs, new StartTimeComparator());

                    // icon url
                    String imageurl = null;
                    // A missing imageurl leaves the logo null instead of dropping the channel.
                    try {
                        imageurl = channeljson.getString("imageurl");
                    } catch (Exception e) {
                        // do nothing
                    }
                    Channel first = new Channel();
                    first.setName(name);
                    first.setChannelNumber(channel);
                    first.setLogoUrl(imageurl);
                    channels.add(first);
                    channelPrograms.add(programs);
                    programarrays.add(programarray);
                }
                // Clearing the page number marks a complete parse for the callback.
                pageNumber = 0;
            }
            else if (status.equals("NG")) {
                // An NG status keeps the server's error code and message, and the page number
                // stays as it was.
                errorCode = listing.getString("error_code");
                errorMessage = listing.getString("error_msg");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The date and callback are stored before the request starts, so they are in place when the
     * response arrives. The returned request object comes from the client unchanged.
     */
    public BaseApiRequest loadListing(String date, String type, boolean defaultDate,
                                      LoadCallback callback) {

        channelDate = date;
        this.callback = callback;
        return api.startAsyncRequest(
                listingCallback,
                date,
                type,
                defaultDate
        );
    }

    public interface LoadCallback {

        public void onLoaded(
                int pageNumber,
                String errorCode,
                String date,
                ArrayList<ArrayList<ReservationDetail>> channelPrograms,
                ArrayList<Channel> channels,
                String datetime,
                String areaCode,
                TreeSet<String> dates
        );

    }

    private DigaApiClient.AsyncCallback listingCallback  = new DigaApiClient.AsyncCallback() {

        @Override
        public void onResponse(int result, final JSONObject response) {

            // Only result 1 is parsed. Parsing runs on a new thread so the caller is not blocked,
            // and the callback is then posted to the UI thread.
            if (result == 1) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        parseListing(response);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoaded(
                                        pageNumber,
                                        errorCode,
                                        channelDate,
                                        channelPrograms,
                                        channels,
                                        datetime,
                                        areaCode,
                                        dates
                                );
                            }
                        });
                    }
                });
                thread.start();
            }
            else {
                callback.onLoaded(
                        result == 3 ? 2 : 1,
                        result == 3 ? null : errorCode,
                        channelDate,
                        null,
                        null,
                        null,
                        null,
                        null
                );
            }
        }
    };

    private class StartTimeComparator implements Comparator<ReservationDetail> {

        @Override
        public int compare(ReservationDetail program1, ReservationDetail program2) {

            // Compares the start-time strings stored through setChannel.
            return program1.getChannel().compareTo(program2.getChannel());
        }
    }
}
