/*
 * Parses a UPnP device description XML string into per-field strings and answers questions about
 * the device from them. parseDescription reads the text twice: first for X_MOJ_VERSION alone, then
 * for every other known element, because the control path, control port and device capability
 * setters consult getVersion and drop their value below version 2.0. The raw text is kept so
 * getElementValue can later pull other depth-3 elements out of it. Type checks split the
 * dash-separated device type, and the encoding quality, capability and unsupported-app fields are
 * comma-separated lists decoded on demand.
 */
package app.dlna.control;

import android.util.Xml;

import app.epg.model.KeyValuePair;
import app.log.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceDescription {
    /**
     * Raw description text from the last parseDescription call that got past the null check;
     * getElementValue parses it again on each call.
     */
    private String xml = null;
    private String udn = null;
    private String friendlyName = null;
    private String deviceType = null;
    private String deviceId = null;
    /**
     * Version string as read from X_MOJ_VERSION; getVersion derives a number from it, and several
     * setters and getters depend on that number.
     */
    private String mojVersion = null;
    /**
     * Comma-separated lists of colon-separated entries; findActiveValue and parseEntries show how
     * they are read.
     */
    private String encQualityHome = null;
    private String encQualityInet = null;
    private String encQualityExport = null;
    private String dmsPort = null;
    private String dtcpPortHome = null;
    private String dtcpPortInet = null;
    private String rsregPort = null;
    private String drcPort = null;
    private String controlPath = null;
    private String controlPort = null;
    /**
     * Comma-separated capability names, stored only when the version is 2.0 or higher; read by
     * hasDeviceCap.
     */
    private String deviceCap = null;
    private String thumbnailPort = null;
    private String eventPath = null;
    private String eventPort = null;
    private String dmrUdn = null;
    private String dmsUdn = null;
    private String nrcUdn = null;
    private String chaplistPort = null;
    /**
     * Comma-separated application names the device reports as unsupported; read by
     * allowsMediaAccess.
     */
    private String notSupportAppList = null;
    /**
     * Byte limit, measured in the charset below, applied to values returned by getElementValue.
     */
    private int maxTextBytes = 1024;
    private String charset = "UTF-8";
    
    public String getNrcUdn() {
        return nrcUdn;
    }

    public String getUdn() {
        return udn;
    }

    public String getXml() {
        return xml;
    }
    
    /**
     * デバイスタイプの先頭がCATVか
     * @return CATVならtrue
     */
    public boolean isCatv() {
        // A split limit of 0 drops trailing empty strings, and only the first dash-separated
        // segment is compared, so "CATV-X-Y" yields true. Expects a non-null device type, which a
        // true result from parseDescription guarantees.
        String[] types = getDeviceType().split("-",0);
        boolean catv = "CATV".equals(types[0]) ? true : false;
        return catv;
    }
    
    public boolean isRec() {
        String[] types = getDeviceType().split("-",0);
        boolean rec = "REC".equals(types[0]) ? true : false;
        return rec;
    }

    /**
     * Checks REC first, then whether the fourth dash-separated segment starts with "0"; for
     * "REC-A-B-012" that segment is "012", so the result is true.
     */
    public boolean isRecZeroSuffix() {
        if (!isRec()) {
            return false;
        }
        String[] types = getDeviceType().split("-",0);
        boolean zero = types[3].startsWith("0") ? true : false;
        return zero;
    }
    
    public boolean isSst() {
        String[] types = getDeviceType().split("-",0);
        boolean sst = "SST".equals(types[0]) ? true : false;
        return sst;
    }
    
    public boolean isTv() {
        String[] types = getDeviceType().split("-",0);
        boolean tv = "TV".equals(types[0]) ? true : false;
        return tv;
    }
    
    /**
     * Access is allowed unless the comma-separated list holds an exact, case-sensitive
     * "MediaAccess" entry; a null list, meaning the element was absent, allows it.
     */
    public boolean allowsMediaAccess() {
        if(notSupportAppList != null) {
            String[] apps = notSupportAppList.split(",");
            for(int i = 0; apps != null && i < apps.length; i++) {
                if(apps[i].equals("MediaAccess")) return false;
            }
        }
        return true;
    }
    
    /**
     * デバイス記述のテキストを解析してデバイス情報を取得する。 
     * @return 解析に成功し、対象のデバイスであればtrue
     */
    public boolean parseDescription(String text) {
       // Null input returns false before the stored text is replaced, so an earlier description
       // stays available to getElementValue.
       if(text == null)   return false;
       xml = text;
       // 先にバージョンを取得する
       XmlPullParser parser = Xml.newPullParser();
       // First pass takes only the version, so the version-gated setters in the second pass work
       // whatever order the elements appear in.
       try {
           parser.setInput(new StringReader(text));
       } catch (XmlPullParserException e) {
           Logger.log("DDD", "Parse Error:" + text);
           return false;
       }
       try {
           int t = parser.getEventType();
           while (t != XmlPullParser.END_DOCUMENT) {
              switch(t) {
                  case XmlPullParser.START_TAG:
                     {
                        String tag = parser.getName();
                        // Matched case-insensitively; nextText reads the element's text and moves
                        // the parser to its end tag.
                        if (tag.equalsIgnoreCase("X_MOJ_VERSION")) {
                           setMojVersion(parser.nextText());
                        }
                     }
                     break;
              }
            t = parser.next();
           }
       } catch (XmlPullParserException e) {
           // A parse or read failure in either pass rejects the whole description, even if some
           // fields were already stored.
           Logger.log("DDD", "XmlPullParserException text is empty?" + e);
           return false;
       } catch (IOException e) {
           Logger.log("DDD", "IOException");
           return false;
       }
       // パース実行
       try {
           // Second pass restarts the same parser from the top of the same text.
           parser.setInput(new StringReader(text));
       } catch (XmlPullParserException e) {
           Logger.log("DDD", "Parse Error:" + text);
           return false;
       }
       try {
           int t = parser.getEventType();
           while (t != XmlPullParser.END_DOCUMENT) {
              switch(t) {
                  case XmlPullParser.START_TAG:
                     {
                        String tag = parser.getName();
                        if (tag.equalsIgnoreCase("UDN")) {
                           String udn = parser.nextText();
                           // Keeps the text after the first "uuid:" up to any second one, so
                           // "uuid:abc" stores "abc".
                           setUdn(udn.split("uuid:")[1]);
                        } else if (tag.equalsIgnoreCase("friendlyName")) {
                            setFriendlyName(parser.nextText());
                        } else if (tag.equalsIgnoreCase("X_MOJ_DEVICE_TYPE")) {
                            setDeviceType(parser.nextText());
                        } else if (tag.equalsIgnoreCase("X_MHC_DEVICE_ID")) {
                            setDeviceId(parser.nextText());
                        } else if (tag.equalsIgnoreCase("X_MOJ_ENC_QUALITY_HOME")) {
                            setEncQualityHome(parser.nextText());
                        } else if (tag.equalsIgnoreCase("X_MOJ_ENC_QUALITY_INET")) {
                            setEncQualityInet(parser.nextText());
                        } else if (tag.equalsIgnoreCase("X_MOJ_ENC_QUALITY_EXPORT")) {
                            setEncQualityExport(parser.nextText());
                        } else if (tag.equalsIgnoreCase("X_MOJ_DMS_PORT")) {
                            setDmsPort(parser.nextText());
                        } else if (tag.equalsIgnoreCase("X_MOJ_DTCP_PORT_HOME")) {
                            setDtcpPortHome(parser.nextText());
                        } else if (tag.equalsIgnoreCase("X_MOJ_DTCP_PORT_INET")) {
                            setDtcpPortInet(parser.nextText());
                        } else if (tag.equalsIgnoreCase("X_MOJ_RSREG_PORT")) {
                            setRsregPort(parser.nextText());
                        } else if (tag.equalsIgnoreCase("X_DRC_PORT")) {
                            setDrcPort(parser.nextText());
                        } else if (tag.equalsIgnoreCase("X_MOJ_DEVICE_CAP")) {
                            // The setter ignores the value when the version from the first pass is
                            // below 2.0; control path and control port behave the same way.
                            setDeviceCap(parser.nextText());
                        } else if (tag.equalsIgnoreCase("X_MOJ_CONTROL_PATH")) {
                            setControlPath(parser.nextText());
                        } else if (tag.equalsIgnoreCase("X_MOJ_CONTROL_PORT")) {
                            setControlPort(parser.nextText());
                        } else if (tag.equalsIgnoreCase("X_MOJ_JP_THUMBNAIL_PORT")) {
                            setThumbnailPort(parser.nextText());
                        } else if (tag.equalsIgnoreCase("X_MOJ_EVENT_PATH")) {
                            setEventPath(parser.nextText());
                        } else if (tag.equalsIgnoreCase("X_MOJ_EVENT_PORT")) {
                            setEventPort(parser.nextText());
                        } else if (tag.equalsIgnoreCase("X_DMSUDN")) {
                            String udn = parser.nextText();
                            // Same "uuid:" stripping as for UDN.
                            setDmsUdn(udn.split("uuid:")[1]);
                        } else if (tag.equalsIgnoreCase("X_DMRUDN")) {
                            String udn = parser.nextText();
                            setDmrUdn(udn.split("uuid:")[1]);
                        } else if (tag.equalsIgnoreCase("X_NRCUDN")) {
                            String udn = parser.nextText();
                            setNrcUdn(udn.split("uuid:")[1]);
                        } else if (tag.equalsIgnoreCase("X_MOJ_CHAPLIST_PORT")) {
                            setChaplistPort(parser.nextText());
                        }  else if (tag.equalsIgnoreCase("X_NOT_SUPPORT_APP_LIST")) {
                            // Elements not listed here are skipped; getElementValue can still read
                            // the depth-3 ones from the stored text.
                            setNotSupportAppList(parser.nextText());
                        }                    

                }
              break;
           }
              t = parser.next();
           }
       } catch (XmlPullParserException e) {
           Logger.log("DDD", "XmlPullParserException text is empty?" + e);
           return false;
       } catch (IOException e) {
           Logger.log("DDD", "IOException");
           return false;
       }
       // All five of these fields must be present; every other field may stay null.
       if(getUdn() == null) return false;
       if(getFriendlyName() == null) return false;
       if(getMojVersion() == null) return false;
       if(getDeviceType() == null) return false;
       if(getDeviceId() == null) return false;
       
       // CATVまたはSSTの場合は無視する。
       if (!(isCatv() || isSst())) {
           // Accepted only when the type's first segment is neither CATV nor SST; "TV-..." returns
           // true, "SST-..." returns false.
           return true;
       }
       return false;
    }

    public void setDmrUdn(String dmrUdn) {
        this.dmrUdn = dmrUdn;
    }

    public void setDmsUdn(String dmsUdn) {
        this.dmsUdn = dmsUdn;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setChaplistPort(String chaplistPort) {
        this.chaplistPort = chaplistPort;
    }

    public void setControlPath(String controlPath) {
        // getVersion reads the stored version, so this setter must run after setMojVersion;
        // otherwise the version counts as 0.0 and the value is dropped.
        if (getVersion() >= 2.0F) {
            // 2.0未満の場合は、設定しない
            this.controlPath = controlPath;
        }
    }

    public void setControlPort(String controlPort) {
        if (getVersion() >= 2.0F) {
            // 2.0未満の場合は、設定しない
            this.controlPort = controlPort;
        }
    }

    public void setDeviceCap(String deviceCap) {
        if (getVersion() >= 2.0F) {
            // 2.0未満の場合は、設定しない
            this.deviceCap = deviceCap;
        }
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDmsPort(String dmsPort) {
        this.dmsPort = dmsPort;
    }

    public void setDrcPort(String drcPort) {
        this.drcPort = drcPort;
    }

    public void setDtcpPortHome(String dtcpPortHome) {
        this.dtcpPortHome = dtcpPortHome;
    }

    public void setDtcpPortInet(String dtcpPortInet) {
        this.dtcpPortInet = dtcpPortInet;
    }

    public void setEncQualityExport(String encQualityExport) {
        this.encQualityExport = encQualityExport;
    }

    public void setEncQualityHome(String encQualityHome) {
        this.encQualityHome = encQualityHome;
    }

    public void setEncQualityInet(String encQualityInet) {
        this.encQualityInet = encQualityInet;
    }

    public void setEventPath(String eventPath) {
        this.eventPath = eventPath;
    }

    /**
     * Compares the second dash-separated segment of the device type exactly; for "TV-AB-1" only
     * "AB" matches.
     */
    public boolean matchesModel(String series) {
        String[] types = getDeviceType().split("-",0);
        if (series.equals(types[1])) {
            return true;
        }
        else {
            return false;
        }
    }

    public void setEventPort(String eventPort) {
        this.eventPort = eventPort;
    }

    /**
     * デバイス能力に指定の値が含まれるか
     * @param cap 能力
     * @return 含まれればtrue
     */
    public boolean hasDeviceCap(String cap) {
        // Exact, case-sensitive comparison with no trimming; a null capability list, which
        // includes every description below version 2.0, yields false.
        String[] caps;
        if(deviceCap != null) {
            caps = deviceCap.split(",");
            for (int i = 0; i < caps.length; i++) {
                if(caps[i].equals(cap))    return true;
            }
        }
        return false;
    }

    public DeviceDescription() {
    }

    public void setThumbnailPort(String thumbnailPort) {
        this.thumbnailPort = thumbnailPort;
    }

    /**
     * エンコード品質からactiveの品質を取り出す。
     * @param quality value list
     * @return active value
     */
    public String findActiveValue(String quality) {
        // Each comma-separated entry is split on colons, and the first field of the first entry
        // whose third field is "1" is returned. For "A:x:0,B:y:1" the result is "B"; entries with
        // fewer than three fields are skipped by the catch, and no match yields null.
        String[] a = quality.split(",");
        for (int i = 0; i < a.length; i++) {
            try {
               String[] b = a[i].split(":");
               if(b[2].equals("1"))    return b[0];
            }
            catch (Exception e) {
                continue;
            }
         
        }
        return null;
    }

    private List<KeyValuePair> parseEntries(String value) {
        List<KeyValuePair> entries = new ArrayList<KeyValuePair>();
        // Builds a pair from the first two colon-separated fields of each entry, ignoring any
        // third; "A:x:0,B" gives the single pair (A, x) because the short entry throws and is
        // skipped.
        String[] a = value.split(",");
        for (int i = 0; i < a.length; i++) {
            try {
               String[] b = a[i].split(":");
               entries.add(new KeyValuePair(b[0], b[1]));
            }
            catch (Exception e) {
                continue;
            }
         
        }
        return entries;
    }

    public void setRsregPort(String rsregPort) {
        this.rsregPort = rsregPort;
    }

    /**
     * 自宅内アクセスのエンコード品質
     * @return active value
     */
    public String getHomeEncQuality() {
        return findActiveValue(encQualityHome);
    }

    public void setMojVersion(String mojVersion) {
        this.mojVersion = mojVersion;
    }

    public List<KeyValuePair> getHomeEncEntries() {
        return parseEntries(encQualityHome);
    }

    /**
     * インターネット越しアクセスのエンコード品質
     * @return active value
     */
    public String getInetEncQuality() {
        return findActiveValue(encQualityInet);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public List<KeyValuePair> getInetEncEntries() {
        return parseEntries(encQualityInet);
    }

    public void setNotSupportAppList(String notSupportAppList) {
        this.notSupportAppList = notSupportAppList;
    }

    public void setNrcUdn(String nrcUdn) {
        this.nrcUdn = nrcUdn;
    }

    public String getDmrUdn() {
        return dmrUdn;
    }

    public String getDmsUdn() {
        return dmsUdn;
    }

    /**
     *  深さ3の要素のうち、名前（prefixがあれば prefix:名前）が一致する要素の値を返却する。
     *  最大バイト数を超える場合は切り詰める。
     * 
     *  @param localName 任意の要素名一つのみ
     */
    public String getElementValue(String localName) {
        // Stays the empty string only if the charset is rejected below; otherwise it becomes the
        // found text or null.
        String value = "";
        String found = null;

        // The stored text is parsed again on every call, so each lookup costs a full parse.
        XmlPullParser parser = android.util.Xml.newPullParser();
        try {
            parser.setInput(new StringReader(xml));
         } catch (XmlPullParserException e1) {
             Logger.log("DDD", "Parse Error:" + xml);
             return null;
         }
         try {
            int t = parser.getEventType();
            while (t != XmlPullParser.END_DOCUMENT) {
               switch(t) {
                   case XmlPullParser.START_TAG:
                         String localname = parser.getName();
                         int depth = parser.getDepth();
                         // Depth counts the root element as 1, so only grandchildren of the root
                         // are compared.
                         if (depth == 3) {               // ３に限定
                             String prefix = parser.getPrefix();
                             String tag;
                             if (prefix == null) {
                                 tag = localname;
                             } else {
                                 tag = prefix + ":" + localname;     // prefixがあればつける.
                             }
                             // The argument is compared case-insensitively with "prefix:name" or
                             // the bare name; with several matches the last one wins because found
                             // is overwritten.
                             if (tag.equalsIgnoreCase(localName)) {    // 引数値と一致
                                 found =  parser.nextText();                   // 値取得
                             }
                         break;
                     }
                }
                t = parser.next();
            }
        } catch (XmlPullParserException e) {
             // A parse error mid-document returns the empty string, while a read error or a failed
             // setup returns null, so callers see two different failure values.
             Logger.log("DDD", "XmlPullParserException text is empty?" + e);
             return "";
        } catch (IOException e) {
            Logger.log("DDD", "IOException");
            return null;
        }
        try {
            // Length is measured in encoded bytes; text over maxTextBytes is cut to its first
            // maxTextBytes bytes and decoded back into a string.
            if((found != null) && ( found.getBytes(charset).length > maxTextBytes )){
                
                return new String(found.getBytes(charset),0,maxTextBytes,charset);
            }
            // No match leaves found null, so null is returned.
            value = found;
        } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
        }
                
        return value;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
    public void setUdn(String udn) {
        this.udn = udn;
    }

    public String getChaplistPort() {
        return chaplistPort;
    }

    public String getControlPath() {
        // Gated on the same version check as the setter, so below 2.0 callers get null.
        if (getVersion() >= 2.0F) {
            return controlPath;
        }
        return null;
    }

    public String getControlPort() {
        if (getVersion() >= 2.0F) {
            return controlPort;
        }
        return null;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDmsPort() {
        return dmsPort;
    }

    public String getDrcPort() {
        return drcPort;
    }

    public String getRsregPort() {
        return rsregPort;
    }

    /**
     * Returns the description's X_MOJ_EXTRA_INFO element, or null when it has none.
     */
    public String getExtraInfo() {
        return getElementValue("X_MOJ_EXTRA_INFO");
    }

    /**
     * True when the extra info element is "1".
     */
    public boolean isExtraEnabled() {
        // The constant is on the left, so a null from getElementValue gives false.
        return "1".equals(getExtraInfo());
    }

    public String getDtcpPortHome() {
        return dtcpPortHome;
    }

    public String getDtcpPortInet() {
        return dtcpPortInet;
    }

    public String getEventPath() {
        return eventPath;
    }

    public String getEventPort() {
        return eventPort;
    }

    public String getThumbnailPort() {
        return thumbnailPort;
    }

    public String getMojVersion() {
        return mojVersion;
    }

    public Float getVersion() {
        // Defaults to 0.0 when the version is absent or lacks the "MOJ-" prefix, which fails every
        // 2.0 check.
        Float count =0.0f;
        // "MOJ-x.y" 形式の場合のみバージョンを取り出す
        if(mojVersion != null && mojVersion.substring(0,4).equals("MOJ-")) {
            // Takes exactly the three characters after the prefix, so "MOJ-2.1" yields 2.1 and
            // "MOJ-2.10" also yields 2.1.
            String substr = mojVersion.substring(4, 7);
            count = Float.valueOf(substr);
        } 
        return  count;
    }

    public String getDeviceId() {
        return deviceId;
    }

}
