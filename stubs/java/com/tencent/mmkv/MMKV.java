// Stand-in for MMKV (com.tencent.mmkv, served only as an AAR): a key-value store kept in memory and
// written to one file under <filesDir>/mmkv after each change, with the members MmkvStore calls.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class MMKV {

    public static final int MULTI_PROCESS_MODE = 2;

    public interface LibLoader {
        void loadLibrary(String libName);
    }

    private static String rootDir;
    private static MMKVLogLevel logLevel;
    private static MMKVHandler handler;
    private static MMKV defaultInstance;

    private final File file;
    private final HashMap<String, Serializable> values = new HashMap<>();
    private int expireSeconds = -1;

    private MMKV(File file) {
        this.file = file;
        load();
    }

    /**
     * Keeps its data in plain Java, so it loads no native library through the loader.
     */
    public static synchronized String initialize(Context context, LibLoader loader, MMKVLogLevel level) {
        rootDir = new File(context.getFilesDir(), "mmkv").getAbsolutePath();
        logLevel = level;
        return rootDir;
    }

    public static synchronized void registerHandler(MMKVHandler h) {
        // mmkvLog is never called, though MMKV routes its logs there when wantLogRedirecting is
        // true.
        handler = h;
    }

    /**
     * Ignores mode and cryptKey: no encryption or cross-process locking, unlike MMKV.
     */
    public static synchronized MMKV defaultMMKV(int mode, String cryptKey) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        File file = new File(rootDir, "mmkv.default");
        if (defaultInstance == null || !defaultInstance.file.equals(file)) {
            defaultInstance = new MMKV(file);
        }
        return defaultInstance;
    }

    public synchronized boolean enableAutoKeyExpire(int expireDurationInSecond) {
        // Only stored: keys never expire here, while MMKV drops them after the duration.
        expireSeconds = expireDurationInSecond;
        return true;
    }

    public boolean encode(String key, String value) {
        return put(key, value);
    }

    public boolean encode(String key, boolean value) {
        return put(key, value);
    }

    public boolean encode(String key, int value) {
        return put(key, value);
    }

    public boolean encode(String key, long value) {
        return put(key, value);
    }

    public synchronized String decodeString(String key) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : null;
    }

    public synchronized boolean decodeBool(String key) {
        Object v = values.get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    public synchronized int decodeInt(String key) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public synchronized long decodeLong(String key) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    public synchronized boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public synchronized void removeValueForKey(String key) {
        if (values.remove(key) != null) {
            save();
        }
    }

    public synchronized void removeValuesForKeys(String[] keys) {
        for (String key : keys) {
            values.remove(key);
        }
        save();
    }

    /**
     * Copies every String, Boolean, Integer, Long or Float entry; returns how many were copied.
     */
    public synchronized int importFromSharedPreferences(SharedPreferences preferences) {
        int count = 0;
        for (Map.Entry<String, ?> e : preferences.getAll().entrySet()) {
            Object v = e.getValue();
            // String sets are skipped, though MMKV copies them too.
            if (v instanceof String || v instanceof Boolean || v instanceof Integer
                    || v instanceof Long || v instanceof Float) {
                values.put(e.getKey(), (Serializable) v);
                count++;
            }
        }
        save();
        return count;
    }

    private synchronized boolean put(String key, Serializable value) {
        values.put(key, value);
        return save();
    }

    @SuppressWarnings("unchecked")
    private void load() {
        if (!file.isFile()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            values.putAll((HashMap<String, Serializable>) in.readObject());
        } catch (Exception e) {
            // An unreadable file is dropped, as MMKV does when its check fails.
            MMKVHandler h = handler;
            if (h != null) {
                // Its returned strategy is ignored; MMKV would recover on OnErrorRecover instead
                // of dropping.
                h.onMMKVCRCCheckFail(file.getName());
            }
        }
    }

    private boolean save() {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // Java serialization of the map, not MMKV's own file format.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(values);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
