/*
 * Offers setup, playback, seek, volume and mute operations on top of DmcCommand, building a fresh
 * command for each call so no request data carries over. Query results come from the command's
 * fields, with null on a negative code. Volume, mute and transport state are not queried here.
 * They are cached from notifications passed to handleNotify, so their getters report the last
 * notified values, or the initial ones before any notification.
 */
package app.dlna.control2;

import android.content.Context;

import com.zennolor.avc.diga.main.dlna.dmc.DmcMediaInfoRes;

import app.log.Logger;

public class DmcController {
    private Context context;
    private int volume = 0;
    /**
     * Starts at 3, the same value that a STOPPED or NO_MEDIA_PRESENT notification sets.
     */
    private int transportState = 3;
    private int mute = 0;

    public DmcController(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the request fails with a negative code; 0 and positive codes count as
     * success.
     */
    public DmcMediaInfoRes getMediaInfo() {
        DmcCommand command = new DmcCommand(context);
        command.setState(11);
        int responseCode = command.execute();
        if (responseCode >= 0) {
            return command.getMediaInfo();
        } else {
            return null;
        }
    }

    public int getMute() {
        return mute;
    }

    public String getPosition() {
        DmcCommand command = new DmcCommand(context);
        command.setState(10);
        int responseCode = command.execute();
        if (responseCode >= 0) {
            return command.getRelTime();
        } else {
            return null;
        }
    }

    public int getTransportState() {
        return transportState;
    }

    public int getVolume() {
        return volume;
    }

    public void initialize() {
        DmcCommand command = new DmcCommand(context);
        command.setState(1);
        command.execute();
    }

    /**
     * Only events whose value is 1 are handled, and within them only the dmr_transport_state and
     * dmr_volume notifications; every path returns true.
     */
    public boolean handleNotify(int type, DmcEvent notify) {
        switch (notify.getValue()) {
            // renderer event
            case 1:
            {
                if (notify.getName().equals("dmr_transport_state")) {
                    String xmlBody = notify.getBody();
                    TransportStateParser parser = new TransportStateParser();
                    parser.parse(xmlBody);
                    Logger.log("DmcCmdManager",
                            "CALLBACK_DMC_NOTIFY transportState = " +
                                    parser.getTransportState() + " " +
                                    parser.getTransportStatus());

                    // The state string maps to a number: NO_MEDIA_PRESENT and STOPPED give 3,
                    // TRANSITIONING and PLAYING give 1, and PAUSED_PLAYBACK gives 2. Any other
                    // string, or a body with no TransportState element, leaves the cached value
                    // unchanged.
                    if (parser.getTransportState() != null) {

                        if (parser.getTransportState().equals("NO_MEDIA_PRESENT")) {
                            transportState = 3;
                        } else if (parser.getTransportState().equals("STOPPED")) {
                            transportState = 3;
                        } else if (parser.getTransportState().equals("TRANSITIONING")) {
                            transportState = 1;
                        } else if (parser.getTransportState().equals("PLAYING")) {
                            transportState = 1;
                        } else if (parser.getTransportState().equals("PAUSED_PLAYBACK")) {
                            transportState = 2;
                        }
                    }
                } else if (notify.getName().equals("dmr_volume")) {
                    String xmlBody = notify.getBody();
                    VolumeMuteParser parser = new VolumeMuteParser();
                    parser.parse(xmlBody);
                    String volumeStr = parser.getVolume();
                    // A Master Volume element with val 25 yields the string "25" and caches volume
                    // 25, while a non-numeric val makes Integer.valueOf throw
                    // NumberFormatException out of this method. Each value changes only when
                    // present, so a notification that carries only Mute leaves volume as it was.
                    if (volumeStr != null) {
                        volume = Integer.valueOf(volumeStr);
                    }

                    String muteStr = parser.getMute();
                    if (muteStr != null) {
                        mute = Integer.valueOf(muteStr);
                    }
                }
            }
            break;
        }

        return true;
    }

    public int pause() {
        DmcCommand command = new DmcCommand(context);
        command.setState(7);
        return command.execute();
    }

    public int play() {
        DmcCommand command = new DmcCommand(context);
        command.setState(6);
        return command.execute();
    }

    /**
     * relTime becomes the command's seek target, which is sent with the REL_TIME unit.
     */
    public int seek(String relTime) {
        DmcCommand command = new DmcCommand(context);
        command.setState(9);
        command.setSeekTarget(relTime);
        return command.execute();
    }

    /**
     * The first argument becomes the command's data URI, and both strings go to the connection
     * unchanged.
     */
    public int setDataSource(String dataBase, String metaData) {
        DmcCommand command = new DmcCommand(context);
        command.setState(5);
        command.setDataUri(dataBase);
        command.setMetadata(metaData);
        return command.execute();
    }

    /**
     * Returns the connection's code. The cached mute value is not changed here and changes only
     * with later notifications.
     */
    public int setMute(int mute) {
        DmcCommand command = new DmcCommand(context);
        command.setMute(mute);
        command.setState(14);
        return command.execute();
    }

    public int setRenderer(String rendererId) {
        DmcCommand command = new DmcCommand(context);
        command.setState(3);
        command.setDeviceId(rendererId);
        return command.execute();
    }

    public int setServer(String serverId) {
        DmcCommand command = new DmcCommand(context);
        command.setState(4);
        command.setDeviceId(serverId);
        return command.execute();
    }

    /**
     * The cached volume likewise changes only when a dmr_volume notification arrives.
     */
    public int setVolume(int volume) {
        DmcCommand command = new DmcCommand(context);
        command.setVolume(volume);
        command.setState(12);
        return command.execute();
    }

    public int stop() {
        DmcCommand command = new DmcCommand(context);
        command.setState(8);
        return command.execute();
    }

    public void terminate() {
        DmcCommand command = new DmcCommand(context);
        command.setState(2);
        command.execute();
    }
}
