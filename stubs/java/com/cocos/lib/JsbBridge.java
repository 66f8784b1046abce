// Stand-in for the Cocos engine's com.cocos.lib.JsbBridge. It plays the game script's side: the
// launcher or a test hands script lines to the native callback with sendToNative(key, json), and
// every event native sends to the script is recorded in sent and printed to System.out.
package com.cocos.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JsbBridge {
    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    /** One event native sent to the script; value is null when sent with the key alone. */
    public static final class Event {
        public final String key;
        public final String value;

        Event(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return value == null ? key : key + " " + value;
        }
    }

    public static final List<Event> sent = new CopyOnWriteArrayList<>();
    private static volatile ICallback callback;

    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    public static void sendToScript(String arg0) {
        record(new Event(arg0, null));
    }

    public static void sendToScript(String arg0, String arg1) {
        record(new Event(arg0, arg1));
    }

    private static void record(Event event) {
        sent.add(event);
        // Only recorded and printed here; the engine hands the event to the script side.
        System.out.println("[native->script] " + event);
    }

    /** The script's call into native. Returns false when no callback has been set yet. */
    public static boolean sendToNative(String key, String json) {
        ICallback cb = callback;
        if (cb == null) return false;
        cb.onScript(key, json);
        return true;
    }
}
