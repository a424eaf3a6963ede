/*
 * Runs HTTP calls for the app. execute hands a tasker to a shared thread pool, and run calls the
 * static request. run then converts the bytes according to the listener's response type and calls
 * the listener once, with the response or with the exception. request sets timeouts, caching and
 * the header set chosen by whether a body exists, streams a POST body of the declared length
 * through Counter, and reads the reply or error stream. writeBody has to match that declared
 * length exactly, because fixed-length streaming rejects a body that is longer or shorter.
 */
package com.zalvavik.whitelabel.web;

import com.zalvavik.whitelabel.component.callback.Progress;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.web.model.HttpOutputMap;
import com.zalvavik.whitelabel.web.util.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP request on a background thread: a GET without a body, else a POST of the body as a
 * form or as multipart/form-data, reporting the upload's progress. The reply (as text or bytes,
 * as the listener asks) or the failure goes to the listener, on that background thread.
 */
public class HttpTasker<T> implements Runnable {

    /**
     * Callback of one request: getResponseType selects byte[] or text, and onHttpResponse gets a
     * non-null response or a non-null exception, never both, on the pool thread.
     */
    public interface HttpResponseListener<T> {
        Class<T> getResponseType();

        void onHttpResponse(T response, Exception exception);
    }

    /**
     * Shared by every tasker; a cached pool reuses idle threads and starts new ones when none is
     * free, so requests do not queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String url;
    private final HttpOutputMap body;
    /**
     * When not null, sent as a Bearer Authorization header.
     */
    private final String bearer;
    /**
     * May be null; then no upload progress is reported.
     */
    private final Progress progress;
    private final HttpResponseListener<T> listener;

    public HttpTasker(String url, HttpOutputMap body, String bearer, Progress progress, HttpResponseListener<T> listener) {
        this.url = url;
        this.body = body;
        this.bearer = bearer;
        this.progress = progress;
        this.listener = listener;
    }

    public void execute() {
        EXECUTOR.execute(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        T response = null;
        Exception exception = null;
        try {
            byte[] bytes = request(url, body, bearer, progress);
            // Any response type other than byte[] is decoded as text in the configured encoding;
            // the unchecked casts hold only when T is byte[] or String.
            response = listener.getResponseType() == byte[].class ? (T) bytes
                    : (T) new String(bytes, C.connection.setting.characterEncoding);
        } catch (Exception e) {
            // Network, HTTP and decoding failures all end up here, so they reach the listener
            // instead of escaping on the pool thread.
            exception = e;
        }
        listener.onHttpResponse(response, exception);
    }

    public static byte[] request(String url, HttpOutputMap body, String bearer, Progress progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(C.connection.setting.connectTimeout);
            connection.setReadTimeout(C.connection.setting.readTimeout);
            connection.setUseCaches(C.connection.setting.useCaches);
            // A null body means a GET with the configured GET headers; any body means a POST with
            // the POST headers.
            setHeaders(connection, body == null ? C.connection.httpHeader.get : C.connection.httpHeader.post);
            if (bearer != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                if (body.isMultipart()) {
                    // A multipart body overrides Content-Type with the multipart type followed by
                    // the configured boundary.
                    connection.setRequestProperty(C.connection.postComponent.header.contentType,
                            C.connection.httpHeader.multipart + C.connection.delimiter.boundary);
                }
                long length = body.getContentLength();
                // Sends this length as Content-Length and streams without buffering the whole
                // body, so writeBody must write exactly this many bytes.
                connection.setFixedLengthStreamingMode(length);
                OutputStream out = connection.getOutputStream();
                try {
                    writeBody(out, body, new Counter(length, progress));
                } finally {
                    // Closed even when writing fails, and before the response is read.
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            // For status 400 and above the error stream is read instead; it can be null, which
            // gives an empty reply.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] reply = in == null ? new byte[0] : readAll(in);
            // An error status with an empty reply becomes an IOException; an error status with a
            // body is returned like a normal reply, for the caller to read its code and message.
            if (status >= 400 && reply.length == 0) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            return reply;
        } finally {
            // Runs on success and on failure.
            connection.disconnect();
        }
    }

    private static void setHeaders(HttpURLConnection connection, String[] headers) {
        for (String header : headers) {
            // Each header is split at the first delimiter and both sides are trimmed; a header
            // with no delimiter, or one that starts with it, is skipped.
            int split = header.indexOf(C.connection.delimiter.header.def);
            if (split > 0) {
                connection.setRequestProperty(header.substring(0, split).trim(), header.substring(split + 1).trim());
            }
        }
    }

    /**
     * Writes the body in the order that HttpOutputMap.getContentLength counts it.
     */
    private static void writeBody(OutputStream out, HttpOutputMap body, Counter counter) throws IOException {
        String encoding = C.connection.setting.characterEncoding;
        if (!body.isMultipart()) {
            // A form body goes out in one piece from its text form; a length of -1 tells Counter
            // to write the whole array.
            counter.write(out, body.toString().getBytes(encoding), -1);
            return;
        }
        counter.write(out, body.getMultipartParams().getBytes(encoding), -1);
        Map<String, String> files = body.getFileMultipartHeaders();
        Map<String, String> byteArrays = body.getByteArrMultipartHeaders();
        // With no file parts and no byte-array parts, the closing delimiter follows the text parts
        // directly.
        if (files.isEmpty() && byteArrays.isEmpty()) {
            counter.write(out, HttpUtil.getMultipartDelimiter(false).getBytes(encoding), -1);
            return;
        }
        // Otherwise a part delimiter opens the first file or byte-array part.
        counter.write(out, HttpUtil.getMultipartDelimiter(true).getBytes(encoding), -1);
        Iterator<Map.Entry<String, String>> fileIterator = files.entrySet().iterator();
        while (fileIterator.hasNext()) {
            Map.Entry<String, String> entry = fileIterator.next();
            // Each file part is written as its prepared headers, then the file streamed in
            // buffer-sized chunks, then a delimiter.
            counter.write(out, entry.getValue().getBytes(encoding), -1);
            InputStream in = new FileInputStream(body.getFile(entry.getKey()));
            try {
                byte[] buffer = new byte[C.connection.setting.maxBufferSize];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    counter.write(out, buffer, read);
                }
            } finally {
                in.close();
            }
            // The closing delimiter follows a file only when it is the last file and no byte-array
            // parts remain; for example, two files and no arrays give part delimiter after the
            // first file and the closing one after the second.
            boolean another = !byteArrays.isEmpty() || fileIterator.hasNext();
            counter.write(out, HttpUtil.getMultipartDelimiter(another).getBytes(encoding), -1);
        }
        Iterator<Map.Entry<String, String>> byteIterator = byteArrays.entrySet().iterator();
        while (byteIterator.hasNext()) {
            Map.Entry<String, String> entry = byteIterator.next();
            counter.write(out, entry.getValue().getBytes(encoding), -1);
            counter.write(out, body.getByteArray(entry.getKey()), -1);
            // The last byte-array part ends the body with the closing delimiter.
            counter.write(out, HttpUtil.getMultipartDelimiter(byteIterator.hasNext()).getBytes(encoding), -1);
        }
    }

    /**
     * Reads to the end of the stream and closes it, even on failure.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[C.connection.setting.maxBufferSize];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Counts the bytes written and reports the percentage when it changes.
     */
    private static class Counter {
        private final long total;
        private final Progress progress;
        private long written;
        /**
         * -1 is never a computed percentage, so the first write always reports.
         */
        private int percent = -1;

        Counter(long total, Progress progress) {
            this.total = total;
            this.progress = progress;
        }

        void write(OutputStream out, byte[] bytes, int length) throws IOException {
            int count = length < 0 ? bytes.length : length;
            out.write(bytes, 0, count);
            written += count;
            // Whole percent of bytes written, for example 50,000 of 200,000 gives 25; a total of 0
            // counts as finished, at 100, which also avoids dividing by zero.
            int now = total > 0 ? (int) (written * 100 / total) : 100;
            // Reports only when the whole percent changes, so many small chunks do not flood the
            // listener.
            if (progress != null && now != percent) {
                percent = now;
                progress.setProgress(now);
            }
        }
    }
}
