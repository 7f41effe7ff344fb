/*
 * Runs a background task that prepares playback of a media item on a renderer device and reports a
 * status code, a list of content indexes and a bit mask of capability flags to a ResultCallback.
 * For sourceType 0 it builds a body URL and DIDL-Lite metadata, sends them with
 * DlnaManager.setDmrSubscription, optionally applies a resume position, checks the duration and
 * then fetches chapter indexes. For sourceType 1 it only fetches indexes from remoteUrl.
 * doInBackground writes resultIds and resultFlags, and onPostExecute reads them after the task has
 * finished.
 */
package dmr.control;

import android.content.Context;
import android.os.AsyncTask;

import com.zennolor.avc.diga.main.MOJApplication;

import app.dlna.control.DlnaManager;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.parse.UrlBuilder;
import app.ui.AppUtils;
import app.device2.DeviceRecord;

import java.util.ArrayList;

public class PlaybackStartTask extends AsyncTask<Void, Void, Integer> {
    private static final String logTag = PlaybackStartTask.class.getSimpleName();

    private boolean cancelled = false;
    private Context context = null;
    /**
     * Selects the path in doInBackground: 0 sends item held on targetDevice to the renderer given
     * by sourceDevice, and 1 reads indexes from remoteUrl; any other value skips both and goes
     * straight to the flag computation with no content source type.
     */
    private int sourceType = 0;
    private ConnectionState params = null;
    private MediaItem item = null;
    private DeviceRecord sourceDevice = null;
    private String remoteUrl = null;
    private DeviceRecord targetDevice = null;
    /**
     * Filled by getContentIndexes during the background run and handed to the callback; stays null
     * when the task returns before that call.
     */
    private ArrayList<Integer> resultIds = null;
    /**
     * Bit mask built at the end of a successful run; every early return leaves it at 0.
     */
    private int resultFlags = 0;
    private DlnaManager service = null;
    private ResultCallback callback = null;
    private Object extra = null;

    /**
     * Form for sourceType 0, supplying the item and targetDevice that this path dereferences.
     * context must be the MOJApplication instance, because the constructor casts it to reach the
     * DlnaManager.
     */
    public PlaybackStartTask(Context context, int sourceType, ConnectionState params, MediaItem item, DeviceRecord sourceRecord, DeviceRecord recordingRecord, Object extra, ResultCallback callback) {
        this.context = context;
        this.sourceType = sourceType;
        this.params = params;
        this.item = item;
        this.sourceDevice = sourceRecord;
        this.targetDevice = recordingRecord;
        this.extra = extra;
        this.callback = callback;

        service = ((MOJApplication) context).getDlnaManager();
    }

    /**
     * Form for sourceType 1: it sets remoteUrl, while item and targetDevice stay null, so it fits
     * only the path that does not read them.
     */
    public PlaybackStartTask(Context context, int sourceType, ConnectionState params, DeviceRecord sourceRecord, String remoteUrl, Object extra, ResultCallback callback) {
        this.context = context;
        this.sourceType = sourceType;
        this.params = params;
        this.sourceDevice = sourceRecord;
        this.remoteUrl = remoteUrl;
        this.extra = extra;
        this.callback = callback;

        service = ((MOJApplication) context).getDlnaManager();
    }

    @Override
    protected synchronized Integer doInBackground(Void... arguments) {
        if (cancelled) {
            return 1;
        }

        String contentSourceType = null;
        if (sourceDevice == null) {
            return 3;
        }
        if (sourceType == 0) {
            contentSourceType = item.type;

            if (targetDevice == null) {
                return 3;
            }

            // Rejected with 4 when the renderer lacks MC_DMRSBC, both records report the same
            // device ID and the item type is tuner.
            if (!sourceDevice.session.hasDeviceCap("MC_DMRSBC") && targetDevice.session.getDeviceId().equals(sourceDevice.session.getDeviceId()) && item.type.equals("tuner")) {
                return 4;
            }

            // The address is looked up by targetDevice's DMS UDN and is reused in the body URL,
            // the DIDL text and the control URL below.
            String targetAddress = service.getDeviceName(targetDevice.session.getDmsUdn());
            if (targetAddress == null) {
                return 6;
            }

            String bodyUrl = UrlBuilder.buildBodyUrl(targetAddress, targetDevice, item);
            if (bodyUrl == null) {
                return 3;
            }

            // resetDmr is called before the metadata is built and sent to the renderer's UDN with
            // the body URL.
            service.resetDmr();
            String didlMetadata = buildDidlMetadata(context, targetAddress, targetDevice, item, params);

            String dmrUdn = sourceDevice.session.getUdn();
            int result = service.setDmrSubscription(dmrUdn, bodyUrl, didlMetadata);
            // A result of -2 maps to 5, any other negative result maps to 7, and 0 or above
            // continues.
            if (result == -2) {
                return 5;
            } else if (result < 0) {
                return 7;
            }

            String contentUrl = null;

            // Only rec and channel items carry a resume position; for any other type contentUrl
            // stays null and the single duration check in the final else branch runs.
            if (("rec".equals(contentSourceType)) || ("channel".equals(contentSourceType))) {
                // resumePosition is a numeric string in seconds: 0 means no resume, -1 asks the
                // server, and a positive value is used directly.
                int resumePosition = Integer.valueOf(item.resumePosition);
                if (resumePosition != 0) {
                    // -1: the position is fetched from the server
                    if (resumePosition == -1) {
                        if (targetDevice.session.hasDeviceCap("MC_RP")) {
                            String controlPath = targetDevice.session.getControlPath();
                            String controlPort = targetDevice.session.getControlPort();
                            if ((controlPath != null) && (controlPort != null)) {
                                // Built only when MC_RP is present and both the control port and
                                // path are non-null; otherwise contentUrl stays null and no resume
                                // is applied.
                                String controlUrl = "http://" + targetAddress + ":" + controlPort + controlPath;
                                contentUrl = service.getContentUrl(controlUrl, bodyUrl);
                            }
                        }
                    } else if (resumePosition > 0) {
                        // For example, 90 seconds becomes 90000 ms, which formatDurationMillis
                        // turns into the time string kept in contentUrl.
                        int resumePositionMillis = resumePosition * 1000;
                        contentUrl = AppUtils.formatDurationMillis(resumePositionMillis);
                    }
                }
            }

            if (contentUrl != null) {
                // Without MC_DMRRESUME the duration is checked first and the position is confirmed
                // in a retry loop; with it, getDmrStatusFor runs first and the duration is checked
                // once.
                if (!sourceDevice.session.hasDeviceCap("MC_DMRRESUME")) {
                    int currentTrackId = service.getDmrState();
                    // When getDmrState returns 0, getDmrTrack(1) is called here and getDmrTrack(0)
                    // is called on every exit from this branch, so the two calls stay paired.
                    if (currentTrackId == 0) {
                        service.getDmrTrack(1);
                    }

                    int durationResult = service.getDmrDuration();
                    if (durationResult != 0) {
                        if (currentTrackId == 0) {
                            service.getDmrTrack(0);
                        }
                        service.getStatus();

                        // Each failed duration check calls getStatus first, then maps -705 to 11
                        // and any other nonzero value to 7.
                        if (durationResult == -705) {
                            return 11;
                        }
                        return 7;
                    }

                    service.getDmrPosition();

                    // Up to three passes, each waiting 2 seconds first, so about 6 seconds at
                    // most. The loop ends early once getDmrStatusFor returns 0, and the third pass
                    // breaks whatever it returns. An interrupted sleep is ignored and the pass
                    // continues.
                    for (int retry = 0; retry < 3; ++retry) {
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                        }

                        durationResult = service.getDmrDuration();
                        if (durationResult != 0) {

                            if (currentTrackId == 0) {
                                service.getDmrTrack(0);
                            }
                            service.getStatus();

                            if (durationResult == -705) {
                                return 11;
                            }
                            return 7;
                        }

                        int statusAfterSeek = service.getDmrStatusFor(contentUrl);
                        if (statusAfterSeek == 0 || retry == 2) {
                            break;
                        }

                        // Reached only when another pass follows, so getDmrPosition runs between
                        // passes.
                        service.getDmrPosition();
                    }

                    if (currentTrackId == 0) {
                        service.getDmrTrack(0);
                    }
                } else {
                    service.getDmrStatusFor(contentUrl);

                    int durationResult = service.getDmrDuration();
                    if (durationResult != 0) {
                        service.getStatus();

                        if (durationResult == -705) {
                            return 11;
                        }
                        return 7;
                    }
                }
            } else {
                int durationResult = service.getDmrDuration();
                if (durationResult != 0) {
                    service.getStatus();

                    if (durationResult == -705) {
                        return 11;
                    }
                    return 7;
                }
            }

            // Chapter indexes are fetched last, after every check has passed; a null list leaves
            // bit 4 of resultFlags unset.
            String chapterListUrl = UrlBuilder.buildChapterListUrl(targetAddress, targetDevice, item);
            resultIds = service.getContentIndexes(chapterListUrl);
        } else if (sourceType == 1) {
            // On this path the content source type comes from params rather than from an item.
            contentSourceType = this.params.getValue("contentSourceType");
            resultIds = service.getContentIndexes(remoteUrl);
        }

        // capability flags reported to the callback
        resultFlags = 0;
        // Bits: 1 and 2 for rec or channel, 4 when indexes were found, 8 unless MC_DMRNOVOL is
        // present, 0x10 with MC_DMRUPRESUME, and 0x20 when extra info is present and enabled. For
        // example, a rec item with indexes on a renderer without MC_DMRNOVOL gives 1|2|4|8 = 15.
        if ("rec".equals(contentSourceType) || "channel".equals(contentSourceType)) {
            resultFlags |= 1;
            resultFlags |= 2;
        }
        if (resultIds != null) {
            resultFlags |= 4;
        }
        if (!sourceDevice.session.hasDeviceCap("MC_DMRNOVOL")) {
            resultFlags |= 8;
        }
        if (sourceDevice.session.hasDeviceCap("MC_DMRUPRESUME")) {
            resultFlags |= 0x10;
        }
        if ((sourceDevice.session.getExtraInfo() != null) && sourceDevice.session.isExtraEnabled()) {
            resultFlags |= 0x20;
        }

        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // AsyncTask runs this on the main thread after doInBackground, so the fields it set are
        // read here; callback is dereferenced and must be non-null.
        callback.onResult(result, resultIds, resultFlags, extra);
    }

    /**
     * Builds the DIDL-Lite document sent with the body URL; a resume block is added only when the
     * renderer has MC_DMRUPRESUME. The media type, title and resume data come from mediaItem and
     * runtime, while the duration and both URLs come from the item and targetDevice fields.
     */
    private String buildDidlMetadata(Context context, String targetAddress, DeviceRecord runtime, MediaItem mediaItem, ConnectionState params) {
        String resumeAttributes = "";
        if (sourceDevice.session.hasDeviceCap("MC_DMRUPRESUME")) {
            String managementType = "";
            String cmsXml = "";

            // temp storage produces a watchAfterList block with member, device and request IDs;
            // any other storage produces a normal block that holds the DMS control URL.
            if ("temp".equals(mediaItem.storageType)) {
                String macAddress = ((MOJApplication) context).getDispDeviceId();
                managementType = "watchAfterList";

                String contentId = "";
                if (mediaItem.contentId != null) {
                    contentId = "pxn:contentId=\"" + AppUtils.escapeXml(mediaItem.contentId) + "\" ";
                }
                cmsXml = "<pxn:upWALResumeInfo pxn:memId=\"" + AppUtils.escapeXml(String.valueOf(mediaItem.memberId)) + "\" pxn:aplDeviceId=\"" + macAddress + "\" " +
                        contentId + "pxn:requestId=\"" + AppUtils.escapeXml(String.valueOf(mediaItem.requestId)) + "\"></pxn:upWALResumeInfo>";
            } else {
                managementType = "normal";

                String controlPath = runtime.session.getControlPath();
                String controlUrl = "http://" + targetAddress + ":" + runtime.session.getControlPort() + controlPath;

                cmsXml = "<pxn:upNMLResumeInfo>" +
                        "<pxn:dmsControlURL>" + controlUrl + "</pxn:dmsControlURL>" +
                        "</pxn:upNMLResumeInfo>";
            }

            // Six fields are joined by commas, with each null written as empty text; for example,
            // only a duration of 60 gives ,,,,,60.
            String contentInfoValue = new StringBuilder().append(mediaItem.contentInfoFirst != null ? mediaItem.contentInfoFirst : "").append(",").append(mediaItem.contentInfoSecond != null ? mediaItem.contentInfoSecond : "").append(",").append(mediaItem.contentInfoThird != null ? mediaItem.contentInfoThird : "").append(",").append(mediaItem.contentInfoFourth != null ? mediaItem.contentInfoFourth : "").append(",").append(mediaItem.contentInfoFifth != null ? mediaItem.contentInfoFifth : "").append(",").append(mediaItem.duration != null ? mediaItem.duration : "").toString();

            String interval = "0";
            try {
                // resumeInterval is in seconds, so 30 gives 30000; a null or non-numeric value
                // leaves the interval at 0.
                interval = String.valueOf(Integer.valueOf(mediaItem.resumeInterval) * 1000);
            } catch (Exception e) {
            }

            String diskIdAttr = "";
            if (mediaItem.diskId != null) {
                diskIdAttr = "pxn:diskId=\"" + AppUtils.escapeXml(mediaItem.diskId) + "\" ";
            }

            resumeAttributes = "<pxn:upResumeInfo pxn:contentMngType=\"" + managementType + "\" pxn:interval=\"" + interval + "\" pxn:dmsDeviceid=\"" + AppUtils.escapeXml(String.valueOf(runtime.session.getDeviceId())) + "\" " + diskIdAttr + "pxn:contentInfo=\"" + AppUtils.escapeXml(contentInfoValue) + "\" >" + cmsXml + "</pxn:upResumeInfo>";
        }

        String bodyUrl = null;
        String chapterListUrl = null;
        String didlContentSourceType = "rec";
        String didlConnection;
        String didlDuration;
        String didlChapterList;
        String didlMediaType = mediaItem.type;
        String didlTitle = mediaItem.title;
        String formattedDuration = null;
        // For example, a duration of 3600 seconds becomes 3600000 ms before it is formatted.
        if (item.duration != null) {
            int msec = Integer.valueOf(item.duration) * 1000;
            formattedDuration = AppUtils.formatDurationMillis(msec);
        }

        bodyUrl = UrlBuilder.buildBodyUrl(targetAddress, targetDevice, item);
        chapterListUrl = UrlBuilder.buildChapterListUrl(targetAddress, targetDevice, item);

        // rec and channel items get ContentSourceType rec and DLNA.ORG_OP=10 with duration and
        // chapter list attributes; every other type is written as tuner with DLNA.ORG_OP=00 and
        // neither attribute.
        if ("rec".equals(didlMediaType) || "channel".equals(didlMediaType)) {
            didlContentSourceType = "rec";

            didlConnection = "DLNA.ORG_OP=10";
            didlDuration = formattedDuration != null ? "duration=\"" + formattedDuration + "\"" : "";
            didlChapterList = "";
            if (chapterListUrl != null) {
                didlChapterList = "pxn:ChapterList=\"" + AppUtils.escapeXml(chapterListUrl) + "\"";
            }
        } else {
            didlContentSourceType = "tuner";

            didlConnection = "DLNA.ORG_OP=00";
            didlDuration = "";
            didlChapterList = "";
        }

        String didlProtection = "";
        String dtcpPort = runtime.session.getDtcpPortHome();
        // protocolInfo becomes http-get:*: followed by this text and the DLNA.ORG_OP value, for
        // example http-get:*:video/vnd.dlna.mpeg-tts:DLNA.ORG_OP=10 for an unprotected recording.
        if (mediaItem.dtcpProtected) {
            // This text is placed in the protocolInfo attribute without escaping, so its quotes
            // are written as &quot; already.
            didlProtection = "application/x-dtcp1;DTCP1HOST=" + targetAddress + ";DTCP1PORT=" + dtcpPort + ";CONTENTFORMAT=&quot;video/vnd.dlna.mpeg-tts&quot;:";
        } else {
            didlProtection = "video/vnd.dlna.mpeg-tts:";
        }

        // The title, body URL and params text are XML-escaped here, while the resume block and
        // protection text are inserted exactly as built.
        String didlMetadata =
                "<?xml version=\"1.0\"?>" +
                        "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                        "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
                        "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
                        "xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" " +
                        "xmlns:arib=\"urn:schemas-arib-or-jp:elements-1-0/\" " +
                        "xmlns:pxn=\"urn:schemas-panasonic-com:pxn\">" +
                        "<item id=\"id\" pxn:ContentSourceType=\"" + didlContentSourceType + "\">" +
                        "<dc:title>" + AppUtils.escapeXml(didlTitle) + "</dc:title>" +
                        "<upnp:class>object.item.videoItem</upnp:class>" +
                        "<res protocolInfo=\"http-get:*:" + didlProtection + didlConnection + "\" " + didlDuration + " " + didlChapterList + " >" +
                        AppUtils.escapeXml(bodyUrl) +
                        "</res>" +
                        "<pxn:extraParam></pxn:extraParam>" +
                        "<pxn:serverInputObject>" + AppUtils.escapeXml(params.toString()) + "</pxn:serverInputObject>" +
                        resumeAttributes +
                        "</item></DIDL-Lite>";

        return didlMetadata;
    }

    /**
     * Receives the status code, the content indexes (null if never fetched), the flag mask and the
     * extra object given to the constructor.
     */
    public interface ResultCallback {
        void onResult(int result, ArrayList<Integer> resultIds, int resultFlags, Object extra);
    }
}
