/*
 * Checks how JSONTranslator applies a projection to a JSON reply, and how ProjectionList names the
 * projected fields.
 */
package com.zalvavik.whitelabel.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ProjectionList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JSONTranslatorTest {

    private static final String[] PROJECTION = {"i:id", "title", "@options", "@options.i:id", "@fields@choices.title",
            "#tag.name", "#meta"};

    @Test
    public void projectionTypesKeepsAndNestsFields() throws Exception {
        MultiMap map = new JSONTranslator(PROJECTION).parseJSONString("{\"code\":\"200\",\"more\":1,\"id\":\"7\","
                + "\"title\":5,\"secret\":\"x\",\"options\":[{\"id\":3,\"title\":\"dropped\"}],"
                + "\"fields\":[{\"choices\":[{\"title\":\"a\",\"id\":1}]}],\"tag\":{\"name\":\"t\",\"image\":\"i\"},"
                + "\"meta\":{\"a\":1,\"b\":{\"c\":true}},\"error\":null}");
        // Some fields outside the projection are still read: "code" becomes the number 200, "more"
        // 1 becomes true, and a null "error" is dropped.
        assertEquals(200, map.get("code"));
        assertEquals(Boolean.TRUE, map.get("more"));
        // "i:" turns the string "7" into 7, while a plain entry turns the number 5 into "5".
        assertEquals(7, map.get("id"));
        assertEquals("5", map.get("title"));
        assertFalse(map.containsKey("secret"));
        assertFalse(map.containsKey("error"));
        List<MultiMap> options = map.getList("options");
        assertEquals(3, options.get(0).get("id"));
        // Only the projected fields of each list row are kept, so "title" and "id" are dropped
        // from their rows.
        assertFalse(options.get(0).containsKey("title"));
        MultiMap choice = map.getList("fields").get(0).getList("choices").get(0);
        assertEquals("a", choice.get("title"));
        assertFalse(choice.containsKey("id"));
        assertEquals("t", map.getMap("tag").get("name"));
        assertNull(map.getMap("tag").get("image"));
        // "#meta" with no sub-fields keeps the whole object, its number 1 coming back as "1".
        assertEquals("1", map.getMap("meta").get("a"));
        assertTrue(map.getMap("meta").getMap("b").getBoolean("c"));
    }

    @Test
    public void projectionAppliesToEachRowOfTheDefaultList() throws Exception {
        // The projection covers each row of the "list" field, which has no entry of its own.
        MultiMap map = new JSONTranslator(new String[]{"i:id"}).parseJSONString(
                "{\"code\":401,\"error\":\"SESS-1 x\",\"list\":[{\"id\":1,\"name\":\"n\"},{\"id\":\"2\"}]}");
        assertEquals(401, map.getInt("code"));
        assertEquals("SESS-1 x", map.getString("error"));
        assertEquals(2, map.getList("list").get(1).get("id"));
        assertFalse(map.getList("list").get(0).containsKey("name"));

        ProjectionList keys = new ProjectionList(PROJECTION);
        StringBuilder names = new StringBuilder();
        while (keys.hasNext()) {
            names.append(keys.getNext()).append(' ');
        }
        assertEquals("id title options id title name meta ", names.toString());
    }
}
