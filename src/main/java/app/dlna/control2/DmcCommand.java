/*
 * Carries one DMC request to the shared DLNA connection taken from the application object. A
 * caller picks the request by setting the inherited state number, fills in the fields that request
 * reads, then calls execute, which maps states 1 to 15 onto one connection call and returns that
 * call's code. Results of the position and media-info requests are stored back into fields for the
 * getters.
 */
package app.dlna.control2;

import android.content.Context;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.dlna.dmc.DmcMediaInfoRes;
import com.zennolor.avc.diga.main.dlna.dmc.DmcPositionInfoRes;

import app.dlna.control.ConnectionState;

public class DmcCommand extends ConnectionState {

    private DmcMediaInfoRes mediaInfo;
    private int volume;
    private int mute;
    private String dataUri;
    private String metadata;
    private String seekTarget;
    private String relTime;
    private String deviceId;

    /**
     * The context must be the MOJApplication instance itself because it is cast directly; any
     * other Context throws ClassCastException.
     */
    public DmcCommand(Context context) {
        MOJApplication application = (MOJApplication)context;
        connection = application.getDlnaConnect();
    }

    public DmcMediaInfoRes getMediaInfo() {
        return mediaInfo;
    }

    public String getMetadata() {
        return metadata;
    }

    public int getMute() {
        return mute;
    }

    public String getDataUri() {
        return dataUri;
    }

    public String getRelTime() {
        return relTime;
    }

    public String getSeekTarget() {
        return seekTarget;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * A state outside 1 to 15 calls nothing and returns 0. Requests that need input read it from
     * fields set beforehand: the device id for 3 and 4, the data URI and metadata for 5, the seek
     * target for 9, the volume for 12 and the mute value for 14.
     */
    public int execute() {
        int responseCode = 0;
        switch(getState()) {
            //initialized
            case 1:
            {
                // initDmc is started on whatever port getSocketPort hands back.
                int port = connection.getSocketPort(49152);
                responseCode = connection.initDmc(port);
            }
            break;

            //terminate
            case 2:
            {
                responseCode = connection.terminateDmc();
            }
            break;

            //set renderer
            case 3:
            {
                // States 3 and 4 share the deviceId field, so the same setter supplies both the
                // renderer id and the server id.
                String rendererId = getDeviceId();
                responseCode = connection.setRenderer(rendererId);
            }
            break;

            //set media server
            case 4:
            {
                String mediaServerId = getDeviceId();
                responseCode = connection.setServer(mediaServerId);
            }
            break;

            //set source path
            case 5:
            {
                String dataUri = getDataUri();
                String metadata = getMetadata();
                responseCode = connection.setDmcDataSource(1,
                        0,
                        dataUri,
                        metadata);
            }
            break;

            //play
            case 6:
            {
                responseCode = connection.dmcPlay(1, 0);
            }
            break;

            //pause
            case 7:
            {
                responseCode = connection.dmcPause(1, 0);
            }
            break;

            //stop
            case 8:
            {
                responseCode = connection.dmcStop(1,0);
            }
            break;

            case 9:
            {
                String seekTarget = getSeekTarget();
                // The target string is sent unchanged with the REL_TIME unit; a value read by
                // state 10 through getRelTime can be fed back here.
                responseCode = connection.dmcSeek(1, 0, "REL_TIME", seekTarget);
            }
            break;

            case 10:
            {
                // The connection fills a fresh result holder. relTime is updated only when the
                // code is non-negative, so a failed query leaves the previous value, which is null
                // on a new command.
                DmcPositionInfoRes positionInfo = new DmcPositionInfoRes();
                responseCode = connection.dmcGetPositionInfo(1, 0, positionInfo);
                if(responseCode >= 0) {
                    setRelTime(positionInfo.getRelTime());
                }
            }
            break;

            case 11:
            {
                DmcMediaInfoRes mediaInfo = new DmcMediaInfoRes();
                // As with state 10, mediaInfo keeps its earlier value, null on a new command, when
                // the code is negative.
                responseCode = connection.dmcGetMediaInfo(1, 0, mediaInfo);
                if(responseCode >= 0)
                    setMediaInfo(mediaInfo);
            }
            break;

            case 12:
            {
                int volume = getVolume();
                // Volume and mute requests address the Master channel, the same channel
                // VolumeMuteParser keeps from notifications.
                responseCode = connection.dmcSetVolume(0, "Master", volume);
            }
            break;

            case 13:
            {
                // The get requests for volume and mute send no value and return the connection's
                // code directly; nothing is stored in the volume or mute fields.
                responseCode = connection.dmcGetVolume(0, "Master");
            }
            break;

            case 14:
            {
                int mute = getMute();
                responseCode = connection.dmcSetMute(0, "Master", mute);
            }
            break;

            case 15:
            {
                responseCode = connection.dmcGetMute(0, "Master");
            }
            break;
        }

        return responseCode;
    }

    public void setMediaInfo(DmcMediaInfoRes mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public void setMute(int mute) {
        this.mute = mute;
    }

    public void setDataUri(String dataUri) {
        this.dataUri = dataUri;
    }

    public void setRelTime(String relTime) {
        this.relTime = relTime;
    }

    public void setSeekTarget(String seekTarget) {
        this.seekTarget = seekTarget;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
