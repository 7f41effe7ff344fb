// Stand-in for the cloud service, which can't be reached from here: tests and the start run it on this machine.
// Its programme table: a few channels, each with a fixed daily schedule laid on any requested date.
package standin.cloud;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The programme guide of the stand-in. Every channel repeats one daily schedule; the programmes of
 * a date are that schedule laid on the date (00:00 to 24:00 Tokyo), titled with the date.
 */
public final class EpgTable {

    /** A channel of the guide. Ids are hex strings, as the service sends them. */
    public static final class Channel {
        public final String gcn;
        public final String number;
        public final String name;
        /** "OTD" terrestrial, "BS" or "CS". */
        public final String type;
        public final String networkId;
        public final String tsId;
        public final String serviceId;
        /** Daily schedule: {start minute, length in minutes, title stem, genre}. */
        final Object[][] schedule;

        Channel(String gcn, String number, String name, String type, String networkId, String tsId,
                String serviceId, Object[][] schedule) {
            this.gcn = gcn;
            this.number = number;
            this.name = name;
            this.type = type;
            this.networkId = networkId;
            this.tsId = tsId;
            this.serviceId = serviceId;
            this.schedule = schedule;
        }
    }

    /** A programme on a date. */
    public static final class Program {
        public Channel channel;
        public String eventId;
        public String title;
        public String stem;
        /** yyyyMMddHHmmss, Tokyo. */
        public String startTime;
        /** Seconds. */
        public int duration;
        /** One hex digit. */
        public String genre;
    }

    /** The channels, in guide order. */
    public final List<Channel> channels = new ArrayList<Channel>();

    public EpgTable() {
        channels.add(new Channel("7FE00400", "011", "Standin TV 1", "OTD", "7FE0", "7FE0", "0400", blocks(
                120, "Night Music", "4", 240, "Shopping", "A", 120, "Morning News", "0", 180, "Variety", "5",
                60, "Noon News", "0", 120, "Drama Rerun", "3", 30, "Anime", "7", 30, "Weather", "0", 180, "Sports", "1",
                60, "Evening News", "0", 30, "Quiz", "5", 30, "Short Film", "6", 240, "Documentary", "8")));
        channels.add(new Channel("7FE10408", "021", "Standin TV 2", "OTD", "7FE1", "7FE1", "0408", blocks(
                180, "Movie Night", "6", 180, "Shopping", "A", 60, "Weather", "0", 120, "Kids", "7",
                60, "Cooking", "A", 120, "Talk", "5", 60, "News", "0", 120, "Travel", "8", 120, "Music", "4",
                60, "Anime", "7", 180, "Variety", "5", 60, "Drama", "3", 120, "Sports News", "1")));
        channels.add(new Channel("40100065", "101", "Standin BS", "BS", "0004", "4010", "0065", blocks(
                120, "World News", "0", 120, "Movie", "6", 120, "Nature", "8", 120, "Concert", "4",
                120, "Travel", "8", 120, "Cinema", "6", 120, "History", "8", 120, "Golf", "1",
                120, "Period Drama", "3", 120, "World Report", "0", 120, "Late Movie", "6", 120, "Documentary", "8")));
        channels.add(new Channel("602000F0", "301", "Standin CS", "CS", "0007", "6020", "00F0", blocks(
                90, "Anime A", "7", 90, "Music A", "4", 90, "Sports A", "1", 90, "Film A", "6",
                90, "Anime B", "7", 90, "Music B", "4", 90, "Sports B", "1", 90, "Film B", "6",
                90, "Anime C", "7", 90, "Music C", "4", 90, "Sports C", "1", 90, "Film C", "6",
                90, "Anime D", "7", 90, "Music D", "4", 90, "Sports D", "1", 90, "Film D", "6")));
    }

    /** Turns (length, stem, genre) triples into a schedule of consecutive blocks from 00:00. */
    private static Object[][] blocks(Object... triples) {
        Object[][] out = new Object[triples.length / 3][];
        int minute = 0;
        for (int i = 0; i < out.length; i++) {
            int length = (Integer) triples[i * 3];
            out[i] = new Object[]{minute, length, triples[i * 3 + 1], triples[i * 3 + 2]};
            minute += length;
        }
        return out;
    }

    /** The channels of a type ("OTD", "BS", "CS"); any other type gives every channel. */
    public List<Channel> channelsOf(String type) {
        List<Channel> out = new ArrayList<Channel>();
        for (Channel c : channels) {
            if (c.type.equals(type)) {
                out.add(c);
            }
        }
        return out.isEmpty() ? new ArrayList<Channel>(channels) : out;
    }

    /** The programmes of one channel on a date (yyyyMMdd), in time order. */
    public List<Program> programs(Channel channel, String day) {
        Calendar cal = Calendar.getInstance(CloudData.TOKYO);
        cal.setTime(CloudData.parse(day));
        int dayKey = cal.get(Calendar.DAY_OF_YEAR) % 32;
        String label = day.substring(4, 6) + "/" + day.substring(6, 8);
        List<Program> out = new ArrayList<Program>();
        for (int i = 0; i < channel.schedule.length; i++) {
            Object[] block = channel.schedule[i];
            Program p = new Program();
            p.channel = channel;
            p.eventId = String.format("%04X", dayKey * 32 + i + 1);
            p.stem = (String) block[2];
            p.title = p.stem + " " + label;
            p.startTime = CloudData.addSeconds(day + "000000", 60L * (Integer) block[0]);
            p.duration = 60 * (Integer) block[1];
            p.genre = (String) block[3];
            out.add(p);
        }
        return out;
    }

    /** The programme of a channel (by index) on a date whose title stem is the given one. */
    public Program findByStem(String day, int channelIndex, String stem) {
        for (Program p : programs(channels.get(channelIndex), day)) {
            if (p.stem.equals(stem)) {
                return p;
            }
        }
        return null;
    }

    /** The programme with this event id on a channel (by gcn) within the given dates, or null. */
    public Program find(String gcn, String eventId, List<String> days) {
        for (Channel c : channels) {
            if (!c.gcn.equals(gcn)) {
                continue;
            }
            for (String day : days) {
                for (Program p : programs(c, day)) {
                    if (p.eventId.equalsIgnoreCase(eventId)) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /** The dates (yyyyMMdd) from today on, for the given number of days. */
    public static List<String> daysFromToday(int count) {
        List<String> out = new ArrayList<String>();
        String today = CloudData.now().substring(0, 8) + "120000";
        for (int i = 0; i < count; i++) {
            out.add(CloudData.addSeconds(today, 24L * 3600 * i).substring(0, 8));
        }
        return out;
    }
}
