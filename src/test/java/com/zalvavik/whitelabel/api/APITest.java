/*
 * Exercises API against the server started by TestServer, and against a one-shot local socket. The
 * tests check paging, error replies, raw replies, multipart sending, and a file upload with
 * progress. Replies come through a DataUpdateHandler into Target, whose next runs the main looper
 * until a new reply arrives, or through plain Handlers on the main looper. Tests that need a
 * session log a seed user in first, and later calls carry that session's key.
 */
package com.zalvavik.whitelabel.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalvavik.whitelabel.TestServer;
import com.zalvavik.whitelabel.component.callback.DataUpdateHandler;
import com.zalvavik.whitelabel.component.callback.GTDataUpdatable;
import com.zalvavik.whitelabel.component.callback.Progress;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.web.HttpTasker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class APITest {

    /**
     * Records what a DataUpdateHandler hands on.
     */
    static class Target implements GTDataUpdatable {
        /**
         * Holds data maps, exceptions and "code message" strings in arrival order, so a test can
         * check what kind of reply came.
         */
        final List<Object> replies = new ArrayList<>();

        @Override
        public void displayData(MultiMap data) {
            replies.add(data);
        }

        @Override
        public void handleException(Exception exception) {
            replies.add(exception);
        }

        @Override
        public void handleAPIError(int code, String message) {
            replies.add(code + " " + message);
        }

        /**
         * Returns the first reply after those already seen; count is taken before waiting, so an
         * earlier reply is never returned twice.
         */
        Object next() {
            int count = replies.size();
            TestServer.waitFor(() -> replies.size() > count);
            return replies.get(count);
        }
    }

    private static List<Object> ids(MultiMap page) {
        List<Object> ids = new ArrayList<>();
        for (MultiMap row : page.getList("list")) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    @Test
    public void listCallsPageThroughTheProjectionAndCarryTheSessionKey() {
        TestServer.loginAlice();
        Target target = new Target();
        // Fields are asked for as listed, with prefixes such as i: and b: as they stand;
        // description is not listed, which the row check below relies on.
        API api = new API(new DataUpdateHandler(target), new String[]{"i:id", "title", "b:claimed"});
        // Two rows per page leave more rows for a second page, so the first reply says more.
        api.setPageLimit(2);
        api.setCurrentPage(1);
        api.getChallengeList(APIConnector.ListScope.GAME, "101");
        MultiMap first = (MultiMap) target.next();
        assertTrue(first.getBoolean("more"));
        assertEquals(2, first.getList("list").size());
        assertEquals("Say hello", first.getList("list").get(0).get("title"));
        assertFalse(first.getList("list").get(0).containsKey("description"));
        // The next request must return other rows: no id may appear on both pages.
        api.incrementCurrentPage();
        api.getChallengeList(APIConnector.ListScope.GAME, "101");
        MultiMap second = (MultiMap) target.next();
        assertFalse(ids(second).isEmpty());
        assertTrue(java.util.Collections.disjoint(ids(first), ids(second)));

        // the widget answers only with the session key
        new API(new DataUpdateHandler(target), new String[]{"i:points"}).getWidget();
        assertTrue(target.next() instanceof MultiMap);
    }

    @Test
    public void errorRepliesFailuresAndRawRepliesReachTheHandler() throws Exception {
        TestServer.start();
        Target target = new Target();
        // With false as the third argument, the widget call is answered with the 401 session
        // error, which handleAPIError records as code plus message.
        new API(new DataUpdateHandler(target), new String[0], false).getWidget();
        assertEquals("401 SESS-1 Invalid session, please log in again", target.next());

        // An address the test expects to fail to connect, so the IOException reaches
        // handleException.
        new API(new DataUpdateHandler(target), new String[0]).loadFromUrl("http://127.0.0.1:1/api/x.json", null, false);
        assertTrue(target.next() instanceof java.io.IOException);

        final Object[] raw = new Object[1];
        // A plain Handler receives the raw reply string, before any parsing into a MultiMap.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                raw[0] = msg.getData().get("result");
            }
        };
        new API(handler).getChallenge("201");
        TestServer.waitFor(() -> raw[0] != null);
        assertEquals("Say hello", new JSONObject((String) raw[0]).getString("title"));
    }

    @Test
    public void aMultipartLoadFromAUrlIsSentAsMultipart() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 1 is enough for the single
        // request.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Target target = new Target();
            new API(new DataUpdateHandler(target), new String[0]).loadFromUrl("http://127.0.0.1:" + listener.getLocalPort() + "/api/x.json",
                    Collections.singletonMap("name", "Ann"), true);
            String type = "";
            try (Socket client = listener.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // Reads the request headers up to the blank line and keeps the last Content-Type
                // line seen.
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    type = line.toLowerCase().startsWith("content-type:") ? line : type;
                }
                // A minimal reply whose body, {"code":200}, is exactly the declared 12 bytes; the
                // handler is awaited while the socket is still open.
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 12\r\n\r\n{\"code\":200}".getBytes());
                assertTrue(target.next() instanceof MultiMap);
            }
            assertTrue(type, type.contains("multipart/form-data"));
        }
    }

    @Test
    public void claimUploadsItsFileAsMultipartWithProgress() throws Exception {
        TestServer.login("carol@test.local", "carol123");
        File photo = File.createTempFile("claim", ".png");
        // 200,000 bytes of a repeating 0 to 255 pattern, large enough to give more than two
        // progress values and checkable byte for byte after downloading.
        byte[] content = new byte[200000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(content);
        }
        final List<Integer> progress = new ArrayList<>();
        Progress claimProgress = new Progress();
        claimProgress.setProgressListener(progress::add);
        final Object[] raw = new Object[2];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                raw[0] = msg.getData().get("result");
                raw[1] = msg.getData().get("error");
            }
        };
        // The photo is passed with the name image.png and the type image/png, and claimProgress
        // collects the upload percentages.
        new API(handler).doClaim("202", "From the hill", null, null, photo, "image.png", "image/png", null, false, false,
                claimProgress);
        TestServer.waitFor(() -> raw[0] != null || raw[1] != null);
        assertEquals(null, raw[1]);
        JSONObject reply = new JSONObject((String) raw[0]);
        assertEquals(reply.toString(), 200, reply.getInt("code"));
        // More than two percentages, ending at 100, show that progress was reported during the
        // upload and that the whole declared length was written.
        assertTrue(progress.size() > 2);
        assertEquals(100, (int) progress.get(progress.size() - 1));

        Target target = new Target();
        new API(new DataUpdateHandler(target), new String[]{"comment", "imageLarge"}).getClaim(reply.getString("claimId"));
        MultiMap claim = (MultiMap) target.next();
        assertEquals("From the hill", claim.get("comment"));
        final byte[][] uploaded = new byte[1][];
        // The stored image is fetched as raw bytes through the same request path, and it must
        // equal the uploaded content.
        APIConnector.httpRequest(claim.getString("imageLarge"), null, false, new HttpTasker.HttpResponseListener<byte[]>() {
            @Override
            public Class<byte[]> getResponseType() {
                return byte[].class;
            }

            @Override
            public void onHttpResponse(byte[] response, Exception exception) {
                uploaded[0] = response;
            }
        }, null);
        TestServer.waitFor(() -> uploaded[0] != null);
        assertArrayEquals(content, uploaded[0]);
    }
}
