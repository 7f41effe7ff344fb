package app.remote;

/**
 * One play-log entry: a player action, the play position in seconds when it happened, and the
 * time as a yyyyMMddHHmmss string.
 */
public class PlayAction {
    public final int action;
    public final int position;
    public final String date;

    public PlayAction(int action, int position, String date) {
        this.action = action;
        this.position = position;
        this.date = date;
    }
}
