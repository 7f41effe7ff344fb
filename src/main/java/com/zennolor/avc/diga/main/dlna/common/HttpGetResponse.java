/*
 * Holds an HTTP GET result: an int status and header, body, content and content-type strings, each
 * exposed only through a getter.
 */
package com.zennolor.avc.diga.main.dlna.common;

public class HttpGetResponse {
    private int status;
    private String headerData;
    private String bodyData;
    private String contentData;
    private String contentType;

    public int getStatus() {
        return status;
    }

    public String getHeaderData() {
        return headerData;
    }

    public String getBodyData() {
        return bodyData;
    }

    public String getContentData() {
        return contentData;
    }

    public String getContentType() {
        return contentType;
    }
}
