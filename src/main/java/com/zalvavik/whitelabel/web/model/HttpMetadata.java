/*
 * Immutable description of one part of a request body, set once in the constructor and read
 * through getters. In HttpUtil, a null file name makes a plain field, and a null content type
 * falls back to a default type.
 */
package com.zalvavik.whitelabel.web.model;

/**
 * Name, length, file name and content type of one part of a request body.
 */
public class HttpMetadata {

    private final String key;
    private final long contentLength;
    private final String fileName;
    private final String contentType;

    public HttpMetadata(String key, long contentLength, String fileName, String contentType) {
        this.key = key;
        this.contentLength = contentLength;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    public String getKey() {
        return key;
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }
}
