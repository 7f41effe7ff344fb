/*
 * Parses a result file name into its parts and orders parsed names newest first. The constructor
 * matches the whole name against VERSION1_REGEX: twelve underscore-separated fields plus a final
 * suffix group that is ignored. Group 1 becomes the date, group 2 the version, and groups 3 to 8
 * are kept as text. Groups 9 to 12 go through getType, which maps 128 to 255 onto negative
 * numbers. A name that does not match, or a field that will not parse, fails with
 * IllegalArgumentException. dateStr is the only field the constructor leaves unset.
 */
package com.zennolor.avc.diga.main.p2pchk.msg;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 結果ファイルのファイル名を解析し各項目を返す。
 */
public class FileName implements Comparable<FileName> {

    private final static String REGEX =
            "^([0-9]+)_([0-9]+)_([0-9.]+)_([A-Z0-9]{2})_([^_]+)_([^_]+)_([^_]+)_([^_]+)_([-0-9]+)_([-0-9]+)_([-0-9]+)_([-0-9]+)(|.json)$";
    /**
     * The four last numeric groups accept minus signs, so both "-3" and byte-style "253" can reach
     * getType.
     */
    private final static Pattern VERSION1_REGEX = Pattern
            .compile("^([0-9]+)_([0-9]+)_([0-9.]+)_([A-Z0-9]{2})_([^_]+)_([^_]+)_([^_]+)_([^_]+)_([-0-9]+)_([-0-9]+)_([-0-9]+)_([-0-9]+)(|.json)$");

    private final long date;

    private final int version;

    private final String ip;

    private final String country;

    private final String fqdn;

    private final String carrier;

    private final String deviceId;

    private final String model;

    private final int send;

    private final int delta;

    private final int recv;

    private final int irca;

    /**
     * Null until setDateStr is called, and the only field that can change after construction.
     */
    private String dateStr;

    /**
     * 結果ファイルを解析する。バージョン１の正規表現および結果を使用する。
     * @param fileName ファイル名
     */
    public FileName(final String fileName) {
        // Because the pattern is anchored at both ends, find() succeeds only when the entire name
        // matches.
        Matcher matcher = VERSION1_REGEX.matcher(fileName);
        if (!matcher.find()) {
            throw new IllegalArgumentException("ファイル名が異常。" + fileName);
        }
        // A NumberFormatException here, for example from a lone "-" in groups 9 to 12 or a date
        // too long for a long, is wrapped below as IllegalArgumentException.
        try {
            date = Long.parseLong(matcher.group(1));
            version = Integer.parseInt(matcher.group(2));
            ip = matcher.group(3);
            country = matcher.group(4);
            fqdn = matcher.group(5);
            carrier = matcher.group(6);
            deviceId = matcher.group(7);
            model = matcher.group(8);
            send = this.getType(matcher.group(9));
            delta = this.getType(matcher.group(10));
            recv = this.getType(matcher.group(11));
            irca = this.getType(matcher.group(12));
        } catch (Exception e) {
            throw new IllegalArgumentException("ファイル名が異常。" + fileName, e);
        }
    }

    /**
     * 結果を取得する。0-127までを正、128-255を負とする。
     * @param str 文字列
     * @return 結果
     */
    private int getType(final String str) {
        // Values above 127 become value minus 256: 200 gives 200-255-1 = -56, 255 gives -1 and 128
        // gives -128. Negative text such as "-3" passes through unchanged.
        int result = Integer.parseInt(str);
        if (result > 127) {
            result -= 255;
            result--;
        }
        return result;
    }

    /**
     * 日付の新しい順に並べる。
     */
    @Override
    public int compareTo(final FileName another) {
        // The arguments are reversed, so a later date sorts first: this.date 200 against
        // another.date 100 gives -100, so this returns -1.
        long sub = another.date - this.date;
        if (sub < 0) {
            return -1;
        } else if (sub > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public String getCarrier() {
        return carrier;
    }

    public String getCountry() {
        return country;
    }

    public long getDate() {
        return date;
    }

    public String getDateStr() {
        return dateStr;
    }

    public int getDelta() {
        return delta;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFqdn() {
        return fqdn;
    }

    public String getIp() {
        return ip;
    }

    public int getIrca() {
        return irca;
    }

    public String getModel() {
        return model;
    }

    public int getRecv() {
        return recv;
    }

    public int getSend() {
        return send;
    }

    public int getVersion() {
        return version;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }
}
