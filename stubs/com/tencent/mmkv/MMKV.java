// Stand-in for Tencent's MMKV key-value store, written from this project's callers. The served
// MMKV is an AAR whose native library no JVM loads; this one keeps each store in a properties
// file under the root given to initialize(), and in multi-process mode re-reads the file when
// another process has changed it.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;

    private static File rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final File file;
    private final boolean multiProcess;
    private final Properties values = new Properties();
    private long loadedAt = -1;

    private MMKV(File file, int mode) {
        this.file = file;
        this.multiProcess = mode == MULTI_PROCESS_MODE;
    }

    public static synchronized String initialize(Context context) {
        rootDir = new File(context.getFilesDir(), "mmkv");
        rootDir.mkdirs();
        instances.clear();
        return rootDir.getAbsolutePath();
    }

    public static synchronized MMKV mmkvWithID(String id, int mode) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        MMKV kv = instances.get(id);
        if (kv == null) {
            kv = new MMKV(new File(rootDir, id), mode);
            instances.put(id, kv);
        }
        return kv;
    }

    private void load() {
        long modified = file.lastModified();
        if (loadedAt != -1 && (!multiProcess || modified == loadedAt)) return;
        values.clear();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException ignored) {
            }
        }
        loadedAt = modified;
    }

    private synchronized String get(String key) {
        load();
        return values.getProperty(key);
    }

    private synchronized boolean put(String key, String value) {
        load();
        if (value == null) values.remove(key); else values.setProperty(key, value);
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            values.store(out, null);
        } catch (IOException e) {
            return false;
        }
        boolean ok = tmp.renameTo(file);
        loadedAt = file.lastModified();
        return ok;
    }

    public boolean encode(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, String value) {
        return put(key, value);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v);
    }

    public int decodeInt(String key, int defaultValue) {
        String v = get(key);
        // A value stored under the key that is not a decimal int makes this throw
        // NumberFormatException, while MMKV's typed decodeInt does not throw.
        return v == null ? defaultValue : Integer.parseInt(v);
    }

    public String decodeString(String key) {
        return get(key);
    }

    public String decodeString(String key, String defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : v;
    }

    public boolean putBytes(String key, byte[] value) {
        return put(key, value == null ? null : Base64.getEncoder().encodeToString(value));
    }

    public byte[] decodeBytes(String key) {
        String v = get(key);
        return v == null ? null : Base64.getDecoder().decode(v);
    }

    public synchronized String[] allKeys() {
        load();
        return values.stringPropertyNames().toArray(new String[0]);
    }
}
