package app.parse;

import app.dlc.ContentRecord;
import app.epg.model.ContentDetail;
import app.ui.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A playable item: a recording, a channel programme or a downloaded content. The web bridge and
 * the server hand it over as JSON (parse), and toString gives that JSON back. Each field has the
 * key of its own name, except deviceId, whose key is "deviceId16" as in the bridge requests. A value
 * the page and the callers name in several ways is one field, which parse also reads under the other
 * keys: type ("sourceType", "contentSourceType", "recType": "rec", "channel" or "tuner"), tsId
 * ("transportId"), channelCode ("groupName"), channelTime ("endTime") and resumePosition
 * ("resumeSeconds": the resume point in seconds, set by the download lists, read by the player).
 */
public class MediaItem implements Cloneable {

    /**
     * Margin added before the start and after the end when a download or takeout search looks
     * for an item by time: 5 minutes.
     */
    public static final long TIME_MARGIN_MS = 5 * 60 * 1000L;

    /**
     * The Tokyo offset from UTC, 9 hours, in milliseconds.
     */
    public static final long TKY_OFFSET_HOUR = 9 * 60 * 60 * 1000L;

    public String branchId;
    public String category;
    public String channelCode;
    public String channelId;
    public String channelName;
    public String channelTime;
    public String channelType;
    public String contentId;
    public String contentInfoFirst;
    public String contentInfoSecond;
    public String contentInfoThird;
    public String contentInfoFourth;
    public String contentInfoFifth;
    public String contentUri;
    public String date;
    public String description;
    public String detailA;
    public String detailB;
    public String deviceId;
    public String diskId;
    public String diskType;
    public String duration;
    public String extraId;
    public String finishCallback;
    public String flags;
    public String folderId;
    public String genre;
    public String itemId;
    public String kind;
    public String memberId;
    public String networkId;
    public String outputFunc;
    public String pairingId;
    public String position;
    public String programId;
    public String ratingAge;
    public String recordId;
    public String recordPath;
    public String recordSubId;
    public String requestId;
    public String resumeInterval;
    public String resumeMode;
    public String resumePoint;
    public String resumePosition;
    public String serviceId;
    public String source;
    public String startPosition;
    public String startTime;
    public String status;
    public String storageType;
    public String title;
    public String tranId;
    public String tsId;
    public String type;
    public boolean dirty;
    public boolean dtcp;
    public boolean dtcpProtected;
    public boolean highResolution;
    public boolean userDefined;
    public Ad ad;
    public Info info;
    public RendererInfo rendererInfo;

    /**
     * The advertisement played before the item.
     */
    public static class Ad {
        public String adTime;
        public String duration;
        public String title;
        public String url;
    }

    /**
     * The caller's side of the item: id is the callback the reply goes to.
     */
    public static class Info {
        public String id;
    }

    /**
     * What a renderer reports about the item: its control type, icon and callback.
     */
    public static class RendererInfo {
        public String ctrlType;
        public String iconUrl;
        public String callbackName;
    }

    /**
     * Fills the fields from JSON text. Returns false, leaving the item as it was, when the text
     * is not a JSON object.
     */
    public boolean parse(String json) {
        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return false;
        }

        branchId = text(obj, "branchId");
        category = text(obj, "category");
        channelCode = text(obj, "channelCode", "groupName");
        channelId = text(obj, "channelId");
        channelName = text(obj, "channelName");
        channelTime = text(obj, "channelTime", "endTime");
        channelType = text(obj, "channelType");
        contentId = text(obj, "contentId");
        contentInfoFirst = text(obj, "contentInfoFirst");
        contentInfoSecond = text(obj, "contentInfoSecond");
        contentInfoThird = text(obj, "contentInfoThird");
        contentInfoFourth = text(obj, "contentInfoFourth");
        contentInfoFifth = text(obj, "contentInfoFifth");
        contentUri = text(obj, "contentUri");
        date = text(obj, "date");
        description = text(obj, "description");
        detailA = text(obj, "detailA");
        detailB = text(obj, "detailB");
        deviceId = text(obj, "deviceId16");
        diskId = text(obj, "diskId");
        diskType = text(obj, "diskType");
        duration = text(obj, "duration");
        extraId = text(obj, "extraId");
        finishCallback = text(obj, "finishCallback");
        flags = text(obj, "flags");
        folderId = text(obj, "folderId");
        genre = text(obj, "genre");
        itemId = text(obj, "itemId");
        kind = text(obj, "kind");
        memberId = text(obj, "memberId");
        networkId = text(obj, "networkId");
        outputFunc = text(obj, "outputFunc");
        pairingId = text(obj, "pairingId");
        position = text(obj, "position");
        programId = text(obj, "programId");
        ratingAge = text(obj, "ratingAge");
        recordId = text(obj, "recordId");
        recordPath = text(obj, "recordPath");
        recordSubId = text(obj, "recordSubId");
        requestId = text(obj, "requestId");
        resumeInterval = text(obj, "resumeInterval");
        resumeMode = text(obj, "resumeMode");
        resumePoint = text(obj, "resumePoint");
        resumePosition = text(obj, "resumePosition", "resumeSeconds");
        serviceId = text(obj, "serviceId");
        source = text(obj, "source");
        startPosition = text(obj, "startPosition");
        startTime = text(obj, "startTime");
        status = text(obj, "status");
        storageType = text(obj, "storageType");
        title = text(obj, "title");
        tranId = text(obj, "tranId");
        tsId = text(obj, "tsId", "transportId");
        type = text(obj, "type", "sourceType", "contentSourceType", "recType");
        dirty = obj.optBoolean("dirty");
        dtcp = obj.optBoolean("dtcp");
        dtcpProtected = obj.optBoolean("dtcpProtected");
        highResolution = obj.optBoolean("highResolution");
        userDefined = obj.optBoolean("userDefined");
        JSONObject sub = obj.optJSONObject("ad");
        ad = null;
        if (sub != null) {
            ad = new Ad();
            ad.adTime = text(sub, "adTime");
            ad.duration = text(sub, "duration");
            ad.title = text(sub, "title");
            ad.url = text(sub, "url");
        }
        sub = obj.optJSONObject("info");
        info = null;
        if (sub != null) {
            info = new Info();
            info.id = text(sub, "id");
        }
        sub = obj.optJSONObject("rendererInfo");
        rendererInfo = null;
        if (sub != null) {
            rendererInfo = new RendererInfo();
            rendererInfo.ctrlType = text(sub, "ctrlType");
            rendererInfo.iconUrl = text(sub, "iconUrl");
            rendererInfo.callbackName = text(sub, "callbackName");
        }
        return true;
    }

    /**
     * The item as JSON text, in the form parse reads. Null fields are left out.
     */
    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {

            obj.putOpt("branchId", branchId);
            obj.putOpt("category", category);
            obj.putOpt("channelCode", channelCode);
            obj.putOpt("channelId", channelId);
            obj.putOpt("channelName", channelName);
            obj.putOpt("channelTime", channelTime);
            obj.putOpt("channelType", channelType);
            obj.putOpt("contentId", contentId);
            obj.putOpt("contentInfoFirst", contentInfoFirst);
            obj.putOpt("contentInfoSecond", contentInfoSecond);
            obj.putOpt("contentInfoThird", contentInfoThird);
            obj.putOpt("contentInfoFourth", contentInfoFourth);
            obj.putOpt("contentInfoFifth", contentInfoFifth);
            obj.putOpt("contentUri", contentUri);
            obj.putOpt("date", date);
            obj.putOpt("description", description);
            obj.putOpt("detailA", detailA);
            obj.putOpt("detailB", detailB);
            obj.putOpt("deviceId16", deviceId);
            obj.putOpt("diskId", diskId);
            obj.putOpt("diskType", diskType);
            obj.putOpt("duration", duration);
            obj.putOpt("extraId", extraId);
            obj.putOpt("finishCallback", finishCallback);
            obj.putOpt("flags", flags);
            obj.putOpt("folderId", folderId);
            obj.putOpt("genre", genre);
            obj.putOpt("itemId", itemId);
            obj.putOpt("kind", kind);
            obj.putOpt("memberId", memberId);
            obj.putOpt("networkId", networkId);
            obj.putOpt("outputFunc", outputFunc);
            obj.putOpt("pairingId", pairingId);
            obj.putOpt("position", position);
            obj.putOpt("programId", programId);
            obj.putOpt("ratingAge", ratingAge);
            obj.putOpt("recordId", recordId);
            obj.putOpt("recordPath", recordPath);
            obj.putOpt("recordSubId", recordSubId);
            obj.putOpt("requestId", requestId);
            obj.putOpt("resumeInterval", resumeInterval);
            obj.putOpt("resumeMode", resumeMode);
            obj.putOpt("resumePoint", resumePoint);
            obj.putOpt("resumePosition", resumePosition);
            obj.putOpt("serviceId", serviceId);
            obj.putOpt("source", source);
            obj.putOpt("startPosition", startPosition);
            obj.putOpt("startTime", startTime);
            obj.putOpt("status", status);
            obj.putOpt("storageType", storageType);
            obj.putOpt("title", title);
            obj.putOpt("tranId", tranId);
            obj.putOpt("tsId", tsId);
            obj.putOpt("type", type);
            obj.put("dirty", dirty);
            obj.put("dtcp", dtcp);
            obj.put("dtcpProtected", dtcpProtected);
            obj.put("highResolution", highResolution);
            obj.put("userDefined", userDefined);
            if (ad != null) {
                JSONObject sub = new JSONObject();
                sub.putOpt("adTime", ad.adTime);
                sub.putOpt("duration", ad.duration);
                sub.putOpt("title", ad.title);
                sub.putOpt("url", ad.url);
                obj.put("ad", sub);
            }
            if (info != null) {
                JSONObject sub = new JSONObject();
                sub.putOpt("id", info.id);
                obj.put("info", sub);
            }
            if (rendererInfo != null) {
                JSONObject sub = new JSONObject();
                sub.putOpt("ctrlType", rendererInfo.ctrlType);
                sub.putOpt("iconUrl", rendererInfo.iconUrl);
                sub.putOpt("callbackName", rendererInfo.callbackName);
                obj.put("rendererInfo", sub);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * A deep copy, made through the JSON form.
     */
    @Override
    public MediaItem clone() {
        MediaItem copy = new MediaItem();
        copy.parse(toString());
        return copy;
    }

    /**
     * Fills the item from a row of the recorder's takeout list. A content id marks a recording
     * ("rec"); without one the row is a channel programme ("channel").
     */
    public void setFromContent(String deviceId, ContentDetail detail) {
        this.deviceId = deviceId;
        title = detail.title;
        folderId = detail.folderId;
        itemId = detail.itemId;
        networkId = detail.networkId;
        tsId = detail.tsId;
        serviceId = detail.serviceId;
        diskId = detail.diskId;
        diskType = detail.diskType;
        source = detail.diskId;
        startTime = detail.startDate + "T" + detail.startTimeOfDay + "P0900";
        duration = String.valueOf(AppUtils.parseHhmmssToSeconds(detail.duration));
        if (detail.contentIdPrefix != null && detail.contentIdSuffix != null) {
            contentUri = detail.contentIdPrefix + detail.contentIdSuffix;
            type = "rec";
        } else {
            type = "channel";
        }
        setDownloadedCopy();
    }

    /**
     * Fills the item from a row of the download table. Ids that are unset there (-1) stay null;
     * the others are written as 4-digit hex, as the server sends them.
     */
    public void setFromRecord(ContentRecord record) {
        deviceId = record.deviceId;
        title = record.title;
        contentId = record.contentId;
        diskId = record.diskId;
        source = record.diskId;
        networkId = (record.networkId >= 0) ? String.format("%04x", record.networkId) : null;
        tsId = (record.tsId >= 0) ? String.format("%04x", record.tsId) : null;
        serviceId = (record.serviceId >= 0) ? String.format("%04x", record.serviceId) : null;
        startTime = AppUtils.formatTokyoTimestamp(record.startMillis).replace("+", "P");
        channelTime = AppUtils.formatTokyoTimestamp(record.endMillis).replace("+", "P");
        duration = String.valueOf(record.duration);
        type = (record.contentId != null) ? "rec" : "channel";
        setDownloadedCopy();
    }

    /**
     * What the player reads from every item, set for a downloaded copy played on the phone: no
     * flags of the recorder's own ("0"), and renderer info whose control type is 0, since a copy
     * offers no sending to a renderer and no adding to the list (downloaded rows take no swiping).
     */
    private void setDownloadedCopy() {
        flags = "0";
        rendererInfo = new RendererInfo();
        rendererInfo.ctrlType = "0";
    }

    /**
     * The text under the first of keys that is present and not JSON null, or null.
     */
    private static String text(JSONObject obj, String... keys) {
        for (String key : keys) {
            if (!obj.isNull(key)) return obj.optString(key);
        }
        return null;
    }
}
