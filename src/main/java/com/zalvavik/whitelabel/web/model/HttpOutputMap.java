/*
 * Holds the parameters of an HTTP request body in either URL-encoded form mode or multipart mode,
 * storing every value in the inherited MultiMap. In multipart mode each put also records an
 * HttpMetadata for its key, and file and byte-array puts also keep a part header built by HttpUtil
 * in one of two header maps. getContentLength uses this state to work out the body size in bytes.
 * For form mode that is the '&'-joined toString. For multipart it sums the cached parameter text,
 * the delimiters, the part headers and the raw file and byte-array sizes. Make all puts before
 * calling getMultipartParams or getContentLength, because the parameter text is cached on first
 * use and no put clears it.
 */
package com.zalvavik.whitelabel.web.model;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.util.LogUtil;
import com.zalvavik.whitelabel.web.util.HttpUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpOutputMap extends MultiMap {
    /**
     * Read once from the app's string resources when the class loads, so the App context must
     * already be available. Only putString uses it; getContentLength measures bytes with
     * C.connection.setting.characterEncoding instead.
     */
    private static String DEFAULT_ENCODING = App.getContext().getString(R.string.setting_default_encoding);

    /**
     * Fixed at construction. It decides whether putString URL-encodes values and whether the
     * metadata and header getters create maps or return null.
     */
    private final boolean multipart;
    private String multipartParams;
    private Map<String, String> fileMultipartHeaders, byteArrMultipartHeaders;
    private Map<String, HttpMetadata> metadataMap;

    /**
     * Used when the connectionType is application-x-www-form-urlencoded
     */
    public HttpOutputMap() {
        this(false);
    }

    public HttpOutputMap(boolean multipart) {
        this(multipart, null);
    }

    /**
     * Each field goes through putString, so in form mode it is URL-encoded like any other string;
     * a null map simply adds nothing.
     */
    public HttpOutputMap(boolean multipart, Map<String, String> fields) {
        this.multipart = multipart;
        if (fields != null) {
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                putString(entry.getKey(), entry.getValue());
            }
        }
    }

    public static boolean isFile(Object object) {
        return object instanceof File || object instanceof byte[];
    }

    /**
     * A key whose value is a File or byte[] gives null here instead of its toString.
     */
    public String getNonFile(String key) {
        Object value = super.get(key);
        return isFile(value) ? null : value.toString();
    }

    public File getFile(String key) {
        Object value = super.get(key);
        return value instanceof File ? (File) value : null;
    }

    public byte[] getByteArray(String key) {
        Object value = super.get(key);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    public HttpMetadata getMetadata(String key) {
        return metadataMap == null ? null : metadataMap.get(key);
    }

    @Override
    public Object putBoolean(String key, boolean value) {
        // The recorded length is that of the decimal text, so true gives 4. In form mode
        // putInMetadataMap does nothing.
        putInMetadataMap(key, String.valueOf(value).length());
        return super.putBoolean(key, value);
    }

    @Override
    public Object putInt(String key, int value) {
        putInMetadataMap(key, String.valueOf(value).length());
        return super.putInt(key, value);
    }

    @Override
    public Object putDouble(String key, double value) {
        putInMetadataMap(key, String.valueOf(value).length());
        return super.putDouble(key, value);
    }

    @Override
    public Object putLong(String key, long value) {
        putInMetadataMap(key, String.valueOf(value).length());
        return super.putLong(key, value);
    }

    @Override
    public Object putString(String key, String value) {
        // A null string is not stored and leaves no metadata entry.
        if (value == null) {
            return null;
        }

        if (!isMultipart()) {
            try {
                // Form values are encoded before storing, so toString can join them directly; for
                // example "a b" is stored as "a+b". If the encoding is unsupported, the raw value
                // is stored.
                value = URLEncoder.encode(value, DEFAULT_ENCODING);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // In form mode the length is taken from the encoded text; in multipart mode it is the raw
        // text length.
        putInMetadataMap(key, value.length());
        return super.putString(key, value);
    }

    public Object putFile(String key, File file,
                          String fileName, String contentType) {
        if (file == null) {
            return null;
        }

        // The metadata carries the file's name, type and length, and the header generated from it
        // is later paired with getFile(key) by getContentLength.
        HttpMetadata metadata = putInMetadataMap(key, file.length(),
                fileName, contentType);
        getFileMultipartHeaders().put(key,
                HttpUtil.generateMultipartHeader(metadata));
        return super.put(key, file);
    }

    public Object putByteArray(String key, byte[] fileAsByteArray,
                               String fileName, String contentType) {
        if (fileAsByteArray == null) {
            return null;
        }

        // Byte arrays get their own header map so that getContentLength can count them after all
        // file parts.
        HttpMetadata metadata = putInMetadataMap(key, fileAsByteArray.length,
                fileName, contentType);
        getByteArrMultipartHeaders().put(key,
                HttpUtil.generateMultipartHeader(metadata));
        return super.put(key, fileAsByteArray);
    }

    public boolean isMultipart() {
        return multipart;
    }

    public Map<String, HttpMetadata> getMetadataMap() {
        if (!multipart) {
            return null;
        }

        if (metadataMap == null) {
            // The current entry count is used only as the initial capacity; the map is created
            // lazily on the first multipart put.
            metadataMap = new HashMap<String, HttpMetadata>(size());
        }
        return metadataMap;
    }

    private void putInMetadataMap(String key, long contentLength) {
        putInMetadataMap(key, contentLength, null, null);
    }

    private HttpMetadata putInMetadataMap(String key, long contentLength, String fileName,
                                          String contentType) {
        if (!multipart) {
            return null;
        }

        HttpMetadata metadata = new HttpMetadata(key, contentLength, fileName, contentType);
        getMetadataMap().put(key, metadata);
        return metadata;
    }

    public String getMultipartParams() {
        if (!multipart) {
            return null;
        }

        if (multipartParams == null) {
            // Built from the whole map on the first call and then reused, so values put afterwards
            // are not reflected.
            multipartParams = HttpUtil.generateMultipartParams(this);
        }
        return multipartParams;
    }

    public Map<String, String> getFileMultipartHeaders() {
        if (!multipart) {
            return null;
        }

        if (fileMultipartHeaders == null) {
            fileMultipartHeaders = new HashMap<String, String>();
        }
        return fileMultipartHeaders;
    }

    public Map<String, String> getByteArrMultipartHeaders() {
        if (!multipart) {
            return null;
        }

        if (byteArrMultipartHeaders == null) {
            byteArrMultipartHeaders = new HashMap<String, String>();
        }
        return byteArrMultipartHeaders;
    }

    /**
     * Returns 0 when the character encoding is not supported, after logging the problem.
     */
    public long getContentLength() {
        final String characterEncoding = C.connection.setting.characterEncoding;
        try {
            if (!multipart) {
                // The form body is exactly the toString text, so "a=1&b=2" counts as 7 bytes.
                return toString().getBytes(characterEncoding).length;
            }
            long contentLength = 0L;
            contentLength += getMultipartParams().getBytes(characterEncoding).length;
            final Map<String, String> fileMultipartHeaders = getFileMultipartHeaders();
            final Map<String, String> byteArrMultipartHeaders = getByteArrMultipartHeaders();
            // Both maps were just created or fetched by the getters above, so the fields are
            // non-null here.
            if (this.fileMultipartHeaders.isEmpty() && this.byteArrMultipartHeaders.isEmpty()) {
                // case when the content is text only. hence final delimiter is different,
                // for example: {@code--5252fsdfsq35--}
                contentLength += HttpUtil.getMultipartDelimiter(false)
                        .getBytes(characterEncoding).length;
            } else {
                // case when the content contains whether file as InputStream and/or byte[]
                contentLength += HttpUtil.getMultipartDelimiter(true).getBytes(characterEncoding).length;
                Iterator<Map.Entry<String, String>> fileIterator = fileMultipartHeaders.entrySet().iterator();
                while (fileIterator.hasNext()) {
                    Map.Entry<String, String> entry = fileIterator.next();
                    // another part follows if there are byte array parts still to come
                    // or if this is not the last file part
                    boolean hasAnotherEntry = !byteArrMultipartHeaders.isEmpty()
                            || fileIterator.hasNext();
                    // The raw file length is read from the stored File at this point. For example,
                    // with two files and no byte arrays, the first gets the continuing delimiter
                    // and the second gets the closing one.
                    contentLength += entry.getValue().getBytes(characterEncoding).length
                            + getFile(entry.getKey()).length()
                            + HttpUtil.getMultipartDelimiter(hasAnotherEntry)
                            .getBytes().length;
                }
                Iterator<Map.Entry<String, String>> byteArrIterator = byteArrMultipartHeaders.entrySet().iterator();
                while (byteArrIterator.hasNext()) {
                    Map.Entry<String, String> entry = byteArrIterator.next();
                    // Byte-array parts are counted after every file part, so only the last byte
                    // array here gets the closing delimiter.
                    contentLength += entry.getValue().getBytes(characterEncoding).length
                            + getByteArray(entry.getKey()).length
                            // another part follows if this is not the last byte array part
                            + HttpUtil.getMultipartDelimiter(byteArrIterator.hasNext())
                            .getBytes()
                            .length;
                }
            }
            return contentLength;
        } catch (UnsupportedEncodingException e) {
            LogUtil.log("FATAL ERROR", "Character encoding not supported: " + characterEncoding);
        }
        return 0;
    }

    /**
     * In form mode the value was already URL-encoded by putString, so it is appended as stored.
     */
    public String toString(String key) {
        return key + "=" + getString(key);
    }

    @Override
    public String toString() {
        // Keys are joined with '&' in keySet iteration order, and an empty map yields an empty
        // string.
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String key : keySet()) {
            if (!first) {
                sb.append('&');
            } else {
                first = false;
            }

            sb.append(toString(key));
        }
        return sb.toString();
    }
}
