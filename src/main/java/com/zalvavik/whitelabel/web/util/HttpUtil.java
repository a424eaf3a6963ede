package com.zalvavik.whitelabel.web.util;

import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.web.model.HttpMetadata;
import com.zalvavik.whitelabel.web.model.HttpOutputMap;

/**
 * Pieces of a multipart/form-data body. Each part opens with the part delimiter; the body ends
 * with the closing one.
 */
public class HttpUtil {

    /**
     * The headers of one part, up to and including the blank line before its content.
     */
    public static String generateMultipartHeader(HttpMetadata metadata) {
        StringBuilder sb = new StringBuilder();
        sb.append(C.connection.postComponent.header.contentDisposition).append(C.connection.delimiter.header.def).append(' ')
                .append(C.connection.postComponent.value.formData).append(C.connection.delimiter.field.end).append(' ')
                .append(field(C.connection.postComponent.value.field.name, metadata.getKey()));
        if (metadata.getFileName() != null) {
            sb.append(C.connection.delimiter.field.end).append(' ')
                    .append(field(C.connection.postComponent.value.field.filename, metadata.getFileName()));
        }
        sb.append(C.connection.delimiter.header.end);
        sb.append(C.connection.postComponent.header.contentType).append(C.connection.delimiter.header.def).append(' ');
        if (metadata.getFileName() != null || metadata.getContentType() != null) {
            sb.append(metadata.getContentType() != null ? metadata.getContentType() : "application/octet-stream");
        } else {
            sb.append(C.connection.postComponent.value.plainType).append(C.connection.delimiter.field.end).append(' ')
                    .append(C.connection.postComponent.value.field.charset).append(C.connection.delimiter.field.def)
                    .append(C.connection.setting.characterEncoding);
        }
        sb.append(C.connection.delimiter.header.end).append(C.connection.delimiter.lineEnd);
        return sb.toString();
    }

    /**
     * Every part that is not a file: delimiter, headers and value, in the map's key order.
     */
    public static String generateMultipartParams(HttpOutputMap map) {
        StringBuilder sb = new StringBuilder();
        for (String key : map.keySet()) {
            if (HttpOutputMap.isFile(map.get(key))) {
                continue;
            }
            String value = map.getNonFile(key);
            HttpMetadata metadata = map.getMetadata(key);
            if (metadata == null) {
                metadata = new HttpMetadata(key, value.length(), null, null);
            }
            sb.append(getMultipartDelimiter(true)).append(generateMultipartHeader(metadata)).append(value);
        }
        return sb.toString();
    }

    /**
     * The delimiter that opens the next part, or the one that ends the body.
     */
    public static String getMultipartDelimiter(boolean anotherPartFollows) {
        return anotherPartFollows ? C.connection.delimiter.multipart : C.connection.delimiter.endRequest;
    }

    private static String field(String name, String value) {
        return name + C.connection.delimiter.field.def + C.connection.delimiter.field.string + value
                + C.connection.delimiter.field.string;
    }
}
