/*
 * Drives one DLNA player session through a connection object it takes from the application.
 * Callers set request fields, choose an operation through the inherited state, then call
 * executeCommand. That method passes those fields to the connection and either returns its status
 * or stores a fetched value in a field for the getters to read. Chapter markers are the one piece
 * of local logic. They come either from a single fetch-and-parse step or from fetching chapter XML
 * first and parsing it in a later command. A nearest-marker search then runs over the stored list,
 * using the search time and direction fields.
 */
package app.dlna.control3;

import android.content.Context;
import android.util.Xml;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.dlna.common.HttpGetResponse;
import com.zennolor.avc.diga.main.dlna.dmp.DmpDebugInfo;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import app.dlna.control.ConnectionState;
import app.log.Logger;
import app.ui.AppUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DmpPlaybackController extends ConnectionState {
    /**
     * Used only as the Logger tag when chapter parsing fails.
     */
    private static final String logTag = "b";
    private boolean autoStart;
    private String cachedPath;
    /**
     * Marker values from parseChapterTimes. Each is the whole part of a timecode, converted by
     * AppUtils.parseTimecodeToMillis and divided by 1000. It is null when nothing was fetched or
     * parsed, and then case 19 reports -1.
     */
    private ArrayList<Integer> chapterTimes;
    private String chapterXml;
    private String contentUrl;
    private DmpDebugInfo debugInfo;
    private String dataSource;
    private String documentRoot;
    private String eventId;
    private String eventUrl;
    private int dmpInitFlags;
    private String playlistFileName;
    /**
     * Written only after setDmpPort succeeds in case 6, or through setPort directly.
     */
    private int port;
    private int rendererPort;
    private String resumeKey;
    private String resumePoint;
    private String resumeMediaId;
    private int searchDirection;
    private int searchTime;
    private int seekPosition;
    private String title;
    private int playbackIndex;
    /**
     * Written only by case 19, and set to -1 there when chapterTimes is null. Otherwise it holds
     * the marker value findChapterIndex returns, which may itself be -1; it is not a position in
     * the list.
     */
    private int lastChapterIndex;

    /**
     * The context must be the MOJApplication instance, or the cast throws ClassCastException.
     * connection is a field inherited from ConnectionState and is taken from getDlnaConnect. Every
     * other field starts null or zero except autoStart, which starts true, so case 3 passes true
     * unless setAutoStart(false) is called first.
     */
    public DmpPlaybackController(Context context) {
        super();
        autoStart = true;
        chapterXml = null;
        chapterTimes = null;
        contentUrl = null;
        cachedPath = null;
        debugInfo = null;
        documentRoot = null;
        dataSource = null;
        dmpInitFlags = 0;
        eventId = null;
        eventUrl = null;
        lastChapterIndex = 0;
        searchDirection = 0;
        searchTime = 0;
        playlistFileName = null;
        port = 0;
        rendererPort = 0;
        resumeKey = null;
        resumeMediaId = null;
        resumePoint = null;
        seekPosition = 0;
        title = null;
        playbackIndex = 0;
        MOJApplication appContext = (MOJApplication) context;
        connection = appContext.getDlnaConnect();
    }

    /**
     * Returns null for a null URL, when http_get returns a negative value, or when the status is
     * not 200. Otherwise the body goes to parseChapterTimes, which also returns null on bad XML or
     * when it finds no timeCode.
     */
    private ArrayList<Integer> fetchChapterTimes(String url) {
        if (url == null) {
            return null;
        }
        HttpGetResponse response = new HttpGetResponse();
        ArrayList<Integer> result = null;
        if (connection.http_get(url, "", 30, response) >= 0 && response.getStatus() == 200) {
            result = parseChapterTimes(response.getBodyData());
        }
        return result;
    }

    /**
     * Makes the same request as fetchChapterTimes but returns the raw body, which case 21 keeps in
     * chapterXml for case 22 to parse later.
     */
    private String fetchBodyText(String url) {
        if (url == null) {
            return null;
        }
        HttpGetResponse response = new HttpGetResponse();
        String result = null;
        if (connection.http_get(url, "", 30, response) >= 0 && response.getStatus() == 200) {
            result = response.getBodyData();
        }
        return result;
    }

    /**
     * Returns a marker value or -1, and expects a non-null list in ascending order. Direction 0
     * walks back from the end and keeps the last marker above position, which gives the first
     * marker after it: with [0, 60, 120] and position 70 it records 120, then stops at 60 and
     * returns 120. Direction 1 walks forward and keeps the last marker at or below position;
     * position 70 gives 60. Any other direction, or no match, gives -1.
     */
    public static int findChapterIndex(int direction, int position, ArrayList<Integer> list) {
        int result = -1;
        if (direction == 0) {
            int index;
            for (index = list.size() - 1; index >= 0; --index) {
                int marker = list.get(index);
                // Stopping here leaves result at the marker just after this one, or at -1 if the
                // last marker is already at or before position.
                if (marker <= position) {
                    break;
                }
                result = marker;
            }
        } else if (direction == 1) {
            int index = 0;
            while (index < list.size()) {
                int marker = list.get(index);
                if (marker > position) {
                    break;
                }
                // Being at most 2 past a marker counts as sitting on its start, so the search
                // steps back one marker. With [0, 60, 120], position 61 returns 0. At index 0
                // there is no earlier marker, so the first one is returned.
                if (position - marker <= 2) {
                    return index == 0 ? list.get(0) : list.get(index - 1);
                }
                result = marker;
                ++index;
            }
        }
        return result;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setRendererPort(int rendererPort) {
        this.rendererPort = rendererPort;
    }

    public void setChapterTimes(ArrayList<Integer> chapterTimes) {
        this.chapterTimes = chapterTimes;
    }

    public void setChapterXml(String chapterXml) {
        this.chapterXml = chapterXml;
    }

    public void setResumeMediaId(String resumeMediaId) {
        this.resumeMediaId = resumeMediaId;
    }

    public void setDmpInitFlags(int dmpInitFlags) {
        this.dmpInitFlags = dmpInitFlags;
    }

    public void setResumeKey(String resumeKey) {
        this.resumeKey = resumeKey;
    }

    public void setSearchTime(int searchTime) {
        this.searchTime = searchTime;
    }

    public void setDebugInfo(DmpDebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    public void setSearchDirection(int searchDirection) {
        this.searchDirection = searchDirection;
    }

    public void setDocumentRoot(String documentRoot) {
        this.documentRoot = documentRoot;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setEventUrl(String eventUrl) {
        this.eventUrl = eventUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public void setPlaylistFileName(String playlistFileName) {
        this.playlistFileName = playlistFileName;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setResumePoint(String resumePoint) {
        this.resumePoint = resumePoint;
    }

    public void setSeekPosition(int seekPosition) {
        this.seekPosition = seekPosition;
    }

    public void setPlaybackIndex(int playbackIndex) {
        this.playbackIndex = playbackIndex;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public int getRendererPort() {
        return rendererPort;
    }

    public ArrayList<Integer> getChapterTimes() {
        return chapterTimes;
    }

    public String getChapterXml() {
        return chapterXml;
    }

    public int getLastChapterIndex() {
        return lastChapterIndex;
    }

    public String getResumeMediaId() {
        return resumeMediaId;
    }

    public int getDmpInitFlags() {
        return dmpInitFlags;
    }

    public String getResumeKey() {
        return resumeKey;
    }

    public String getDocumentRoot() {
        return documentRoot;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventUrl() {
        return eventUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getPlaylistFileName() {
        return playlistFileName;
    }

    public int getPort() {
        return port;
    }

    public String getResumePoint() {
        return resumePoint;
    }

    public int getSeekPosition() {
        return seekPosition;
    }

    public int getPlaybackIndex() {
        return playbackIndex;
    }

    /**
     * Collects timeCode text only while inside item, inside chapterList, inside result. Event
     * types 1, 2 and 3 are XmlPullParser's END_DOCUMENT, START_TAG and END_TAG. A null
     * chapterString would fail in the StringReader, so case 22 checks for null first. Returns null
     * on a parser or IO error and also when no timeCode was collected, so an empty list is never
     * returned.
     */
    public ArrayList<Integer> parseChapterTimes(String chapterString) {
        ArrayList<Integer> times = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(chapterString));
        } catch (XmlPullParserException e) {
            return null;
        }
        try {
            int eventType = parser.getEventType();
            boolean inResultElement = false;
            boolean inChapterListElement = false;
            boolean inChapterItemElement = false;
            while (eventType != 1) {
                if (eventType == 2) {
                    String elementName = parser.getName();
                    // Start tags named state and errorCode are passed over without touching the
                    // nesting flags.
                    if (!elementName.equalsIgnoreCase("state")) {
                        if (!elementName.equalsIgnoreCase("errorCode")) {
                            if (elementName.equalsIgnoreCase("result")) {
                                inResultElement = true;
                            } else if (elementName.equalsIgnoreCase("chapterList")) {
                                if (inResultElement) {
                                    inChapterListElement = true;
                                }
                            } else if (elementName.equalsIgnoreCase("item")) {
                                if (inChapterListElement) {
                                    inChapterItemElement = true;
                                }
                            } else if (elementName.equalsIgnoreCase("timeCode")) {
                                if (inChapterItemElement) {
                                    String text = parser.nextText();
                                    // Text after the first dot is dropped before conversion, so
                                    // "00:01:30.500" is converted as "00:01:30". The integer
                                    // division by 1000 then truncates.
                                    String trimmedTimeCode = text.split("\\.")[0];
                                    int time = AppUtils.parseTimecodeToMillis(trimmedTimeCode) / 1000;
                                    times.add(time);
                                }
                            }
                        }
                    }
                } else if (eventType == 3) {
                    // End tags clear the matching flag, so a timeCode after its item has closed is
                    // ignored.
                    String elementName = parser.getName();
                    if (elementName.equalsIgnoreCase("result")) {
                        inResultElement = false;
                    } else if (elementName.equalsIgnoreCase("chapterList")) {
                        inChapterListElement = false;
                    } else if (elementName.equalsIgnoreCase("item")) {
                        inChapterItemElement = false;
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Logger.error(logTag, "XmlPullParserException text is empty?" + e);
            return null;
        } catch (IOException e) {
            Logger.error(logTag, "IOException");
            return null;
        }
        if (times.size() == 0) {
            return null;
        }
        return times;
    }

    /**
     * The operation is picked by getState(), so the state must be set before this call. Cases that
     * only forward fields return the connection's result unchanged. Cases 15, 18, 19, 20, 21 and
     * 22 store what they get in a field and return 0 regardless of outcome, so callers read the
     * getter and treat null (or -1 after case 19) as failure. States not listed return 0.
     */
    public int executeCommand() {
        switch (getState()) {
            case 1:
                return connection.initDmp(getDmpInitFlags());
            case 2:
                return connection.terminateDmp();
            case 3:
                return connection.setPlayerParams(getTitle(), getResumeMediaId(), getContentUrl(), getRendererPort(), getPlaybackIndex(), isAutoStart());
            case 4:
                return connection.setDocumentRoot(getDocumentRoot());
            case 5:
                return connection.setDmpPlaylistFileName(getPlaylistFileName());
            case 6: {
                // The port comes from getSocketPort with 49152 as its argument. It is stored
                // through setPort only when setDmpPort returns a non-negative value, so after a
                // failure getPort keeps its earlier value.
                int port = connection.getSocketPort(49152);
                int result = connection.setDmpPort(port);
                if (result >= 0) setPort(port);
                return result;
            }
            case 7:
                return connection.setDmpDataSource(getDataSource());
            case 8:
                return connection.isPreparedDmp();
            case 9:
                return connection.setDmpSeek(getSeekPosition());
            case 10:
                return connection.setDmpPause();
            case 11:
                return connection.setDmpUnPause();
            case 12:
                return connection.setDmpStop();
            case 13:
                return connection.setDmpRelease();
            case 14:
                return connection.updateResumePoint(getDataSource(), getResumeKey(), getResumePoint());
            case 15: {
                // Stores the returned value even when it is null, replacing any earlier
                // resumePoint.
                String resumePoint = connection.getResumePoint(getDataSource(), getResumeKey());
                setResumePoint(resumePoint);
                return 0;
            }
            case 16:
                return connection.startEventMonitor(getEventUrl(), getEventId());
            case 17:
                return connection.stopEventMonitor();
            case 18: {
                // Fetches and parses in one step. dataSource serves as the chapter URL here and in
                // case 21, so it must hold that URL first.
                ArrayList<Integer> times = fetchChapterTimes(getDataSource());
                setChapterTimes(times);
                return 0;
            }
            case 19:
                // Needs chapterTimes from case 18 or 22, with searchTime and searchDirection set
                // beforehand.
                lastChapterIndex = chapterTimes == null ? -1 : findChapterIndex(searchDirection, searchTime, chapterTimes);
                return 0;
            case 20: {
                // The connection fills a new DmpDebugInfo, which replaces the stored one.
                DmpDebugInfo debugInfo = new DmpDebugInfo();
                connection.getDmpDebugInfo(debugInfo);
                setDebugInfo(debugInfo);
                return 0;
            }
            case 21: {
                String chapterXml = fetchBodyText(getDataSource());
                setChapterXml(chapterXml);
                return 0;
            }
            case 22: {
                // Parses what case 21 stored. With no XML, the chapter list becomes null instead
                // of keeping its earlier value.
                ArrayList<Integer> chapterTimes = getChapterXml() == null ? null : parseChapterTimes(getChapterXml());
                setChapterTimes(chapterTimes);
                return 0;
            }
            default:
                return 0;
        }
    }
}
