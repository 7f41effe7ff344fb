// Stand-in for the cloud service, which can't be reached from here: tests and the start run it on this machine.
// Its state: the account, the registered recorder, recordings, watch later, play history, transactions.
package standin.cloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in's data: plain public fields, so a test can read and change them. Times are
 * yyyyMMddHHmmss in Tokyo time, as the service sends them.
 */
public final class CloudData {

    /** deviceid16 of the one registered recorder (the recorder stand-in serves the same). */
    public static final String RECORDER_DEVICE_ID16 = "A1B2C3D4E5F60718";
    /** UDN of that recorder, with its "uuid:" prefix. */
    public static final String RECORDER_UDN = "uuid:4d454930-0200-1000-8001-a1b2c3d4e5f6";
    /** Name of that recorder. */
    public static final String RECORDER_NAME = "Recorder1";
    /** Disk id of the recorder's built-in disk. */
    public static final String RECORDER_DISK_ID = "0001";

    /** Tokyo time zone, in which every time of the service is given. */
    public static final TimeZone TOKYO = TimeZone.getTimeZone("Asia/Tokyo");

    /**
     * The signed-in member. userStatus "1" is premium; the stand-in never sets it itself, a test
     * may.
     */
    public static final class Account {
        /** "0" not premium, "1" premium. */
        public volatile String userStatus = "0";
        /** Member kind: "0" standard, "1" premium, "2" trial. */
        public volatile String memKbn = "0";
        public volatile String trialFlag = "0";
        public volatile String trialDate = "";
        public volatile String trialDay = "0";
        public volatile String userAgree = "1";
        /** Login id and password for the legacy logins (rvlogin, pmc/login). */
        public volatile String loginId = "user01";
        public volatile String password = "pass01";
        /** When not null, maauth accepts only this bearer token; null accepts any non-empty one. */
        public volatile String accessToken = null;
        /** How long an issued one-time key stays valid, in ms. */
        public volatile long onetimeKeyLifetimeMs = 24L * 60 * 60 * 1000;
        /** Issued one-time keys and the time (ms) each expires. */
        public final Map<String, Long> onetimeKeys = new ConcurrentHashMap<String, Long>();
        /** Issued remote-view session keys. */
        public final List<String> sessionKeys = new CopyOnWriteArrayList<String>();
        /** Device ids issued by the deviceid API (the plain 281-character ids). */
        public final List<String> deviceIds = new CopyOnWriteArrayList<String>();
        /** Katana user ids issued by getid. */
        public final List<String> katanaUserIds = new CopyOnWriteArrayList<String>();
        /** Auto takeout setting (aplsetting). */
        public volatile String autoTakeout = "0";
        /** Takeout quality of the watch later list. */
        public volatile String takeoutQuality = "1";
        /** Device-log agreement per deviceid16 ("1" agreed). */
        public final Map<String, String> devlogAgreement = new ConcurrentHashMap<String, String>();
        /** Push settings of the last pushsetting call. */
        public final Map<String, String> pushSetting = new ConcurrentHashMap<String, String>();
    }

    /** A recorder registered to the member. */
    public static final class Machine {
        public String deviceId16;
        public String udn;
        public String name;
        /** Pairing limit, yyyyMMdd. */
        public String pairingLimit;
        public String diskId;
        public String diskName;
        /** Remaining recording time of the disk in hours. */
        public String remainHour = "120";
    }

    /** One scene of a recording. */
    public static final class Scene {
        public String sceneId;
        public String sceneName;
        public String sceneType;
        /** Offset into the recording and length, seconds. */
        public int offset;
        public int duration;
    }

    /** A title on a recorder. */
    public static final class Recording {
        public String deviceId16;
        public String diskId;
        public int diskType = 1;
        public String requestId;
        public String contentId;
        public String eventId;
        public String networkId;
        public String tsId;
        public String serviceId;
        public String chType;
        public String title;
        /** Title of the series, shared by the titles of one summary. */
        public String seriesTitle;
        public String serviceName;
        public String channelNumber;
        public String startTime;
        public int duration;
        public String genre;
        public String resumePoint = "0";
        public String playFlag = "0";
        public String editStatus = "";
        public String tranId = "";
        /** Id of the summary (series) the title belongs to. */
        public String matomeId;
        public String myLabelId = "";
        public String actors = "";
        public final List<Scene> scenes = new ArrayList<Scene>();

        /** End time, yyyyMMddHHmmss. */
        public String endTime() {
            return addSeconds(startTime, duration);
        }
    }

    /** An item of the watch later list. */
    public static final class WatchLaterItem {
        public String watchLaterId;
        /** As the app sends it: "0" a recorded title, "1" a channel's recording, "2" a programme. */
        public String type;
        public String deviceId16;
        public String requestId;
        public String diskId;
        public String contentId;
        public String title;
        public String eventId;
        public String networkId;
        public String tsId;
        public String serviceId;
        public String startTime;
        public String duration;
        public String resumePoint = "0";
        public String updateResumePoint;
    }

    /** An item of the play history. */
    public static final class PlayHistoryItem {
        public String playHistoryId;
        public String deviceId16;
        public String requestId;
        public String title;
        public String startTime;
        public String duration;
        public String resumePoint;
        public String playDate;
    }

    /** A job the service carries out for the app (delete 030, rename 031, crawl 090). */
    public static final class Transaction {
        public String tranId;
        public String job;
        public String result = "OK";
        public String title;
        public String progress = "100%";
        public String deviceId16;
    }

    private CloudData() {
    }

    /** Now as yyyyMMddHHmmss, Tokyo. */
    public static String now() {
        return format(new Date());
    }

    /** A time as yyyyMMddHHmmss, Tokyo. */
    public static String format(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        f.setTimeZone(TOKYO);
        return f.format(date);
    }

    /** Parses yyyyMMddHHmmss (Tokyo); shorter text is padded with zeros. */
    public static Date parse(String time) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            f.setTimeZone(TOKYO);
            return f.parse((time + "00000000000000").substring(0, 14));
        } catch (Exception e) {
            throw new IllegalArgumentException("bad time " + time);
        }
    }

    /** yyyyMMddHHmmss plus some seconds. */
    public static String addSeconds(String time, long seconds) {
        return format(new Date(parse(time).getTime() + seconds * 1000L));
    }

    /**
     * Fills the state with the seed: one recorder, and on it the titles of the past days taken
     * from the programme table (two series and a film), each with a few scenes.
     */
    static void seed(List<Machine> machines, List<Recording> recordings, EpgTable epg) {
        Machine m = new Machine();
        m.deviceId16 = RECORDER_DEVICE_ID16;
        m.udn = RECORDER_UDN;
        m.name = RECORDER_NAME;
        m.diskId = RECORDER_DISK_ID;
        m.diskName = "HDD";
        m.pairingLimit = addSeconds(now(), 365L * 24 * 3600).substring(0, 8);
        machines.add(m);

        String today = now().substring(0, 8);
        String[][] picks = {
                // days back, channel index, title stem, series id
                {"1", "0", "Morning News", "M0001"},
                {"2", "0", "Morning News", "M0001"},
                {"3", "0", "Morning News", "M0001"},
                {"1", "1", "Drama", "M0002"},
                {"2", "1", "Drama", "M0002"},
                {"2", "2", "Movie", "M0003"},
        };
        int n = 1;
        for (String[] pick : picks) {
            String day = addSeconds(today + "120000", -24L * 3600 * Integer.parseInt(pick[0])).substring(0, 8);
            EpgTable.Program p = epg.findByStem(day, Integer.parseInt(pick[1]), pick[2]);
            if (p == null) {
                continue;
            }
            Recording r = new Recording();
            r.deviceId16 = RECORDER_DEVICE_ID16;
            r.diskId = RECORDER_DISK_ID;
            r.requestId = String.format("R%07d", n);
            r.contentId = String.format("C%07d", n);
            r.eventId = p.eventId;
            r.networkId = p.channel.networkId;
            r.tsId = p.channel.tsId;
            r.serviceId = p.channel.serviceId;
            r.chType = p.channel.type;
            r.title = p.title;
            r.seriesTitle = pick[2];
            r.serviceName = p.channel.name;
            r.channelNumber = p.channel.number;
            r.startTime = p.startTime;
            r.duration = p.duration;
            r.genre = p.genre;
            r.matomeId = pick[3];
            r.actors = "Cast " + pick[3];
            r.playFlag = (n % 2 == 0) ? "1" : "0";
            for (int s = 0; s < 3; s++) {
                Scene sc = new Scene();
                sc.sceneId = String.format("S%05d%d", n, s);
                sc.sceneName = p.title + " part " + (s + 1);
                sc.sceneType = String.valueOf(s % 2);
                sc.duration = p.duration / 3;
                sc.offset = s * sc.duration;
                r.scenes.add(sc);
            }
            recordings.add(r);
            n++;
        }
    }
}
