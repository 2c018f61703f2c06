/*
 * Boots the app under Robolectric through the Dart helper and checks that each channel the main
 * activity registers answers one representative call. When the channel property is set, the test
 * instead replays the listed calls against that channel and prints each answer without asserting
 * anything.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.channel.MessageCodecs;

/**
 * Starts the app and calls each channel it registers. With -Dchannel=NAME -Dcalls='method
 * {"json":"args"};method2' it sends those calls to that channel instead and prints each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void everyChannelAnswersThroughItsHandler() throws Exception {
        Dart dart = Dart.start();
        String channel = System.getProperty("channel");
        if (channel != null) {
            // If calls is unset, the default "" splits into one empty call, so a method named ""
            // is sent.
            for (String call : System.getProperty("calls", "").split(";")) {
                // The limit of 2 splits only at the first whitespace run, so the JSON arguments
                // keep their own spaces.
                String[] parts = call.trim().split("\\s+", 2);
                Object args = parts.length > 1 ? fromJson(new JSONObject(parts[1])) : null;
                Object answer;
                try {
                    answer = dart.call(channel, parts[0], args);
                } catch (IllegalStateException e) {
                    answer = "error " + e.getMessage();
                }
                System.out.println(parts[0] + " -> " + answer);
            }
            return;
        }
        assertEquals("signedOut", ((Map) dart.call(MainActivity.COLLECTOR, "status", null)).get("phase"));
        assertTrue(((String) dart.call(MainActivity.UPDATES, "updateDir", null)).endsWith("/updates"));
        assertNull(dart.call(MainActivity.WIDGET, "clear", null));
        assertEquals(false, dart.call(MainActivity.URL_LAUNCHER, "supportsCustomTabs", null));
        assertEquals(false, dart.call(MainActivity.SECURE_STORAGE, "containsKey", Dart.args("key", "k")));
        assertNull(dart.call(MainActivity.NOW_PLAYING, "listen", null));
        boolean[] answered = new boolean[1];
        // A raw message rather than a method call; the assertion needs the reply callback to have
        // run before send returns.
        dart.activity.engine.dart.send("flutter/accessibility",
                MessageCodecs.STANDARD.encodeMessage(Dart.args("type", "announce")), r -> answered[0] = true);
        assertTrue(answered[0]);
    }

    /**
     * Recursively turns org.json values into plain maps and lists for the standard codec;
     * JSONObject.NULL becomes null, and other scalars pass through.
     */
    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
