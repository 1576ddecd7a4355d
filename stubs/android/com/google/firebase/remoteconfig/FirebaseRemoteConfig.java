package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for Firebase Remote Config, which no registry serves. Written from its one caller,
 * BusConfigManager: set the settings, set the defaults, fetch (a task), activate, and read a value
 * as a string.
 *
 * There is no server and no built-in answer. A fetch reads the values file that the system
 * property "remoteconfig.values" names: a JSON object (the file starts with '{'; a value that is
 * not a string is kept as its JSON text) or a properties file, in UTF-8. With no file named, or
 * one that cannot be read, the fetch fails, as it would offline. A read gives the activated value,
 * else the default, else "". A local file has no fetch quota, so the minimum fetch interval is kept
 * but every fetch reads the file again.
 */
public class FirebaseRemoteConfig {
    public static final String VALUES_FILE_PROPERTY = "remoteconfig.values";
    private static final String TAG = "RemoteConfig";
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private FirebaseRemoteConfigSettings settings;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    private Map<String, String> fetched;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    private FirebaseRemoteConfig() {}

    /**
     * The library's setConfigSettingsAsync returns a Task<Void>; this one returns nothing.
     */
    public synchronized void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** The defaults are replaced by the given ones. */
    public synchronized void setDefaultsAsync(Map<String, Object> newDefaults) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : newDefaults.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /** The values of the file become the fetched ones, still to be activated. */
    public synchronized Task<Void> fetch() {
        Map<String, String> values = readValuesFile(System.getProperty(VALUES_FILE_PROPERTY));
        if (values == null) {
            return Tasks.forException(new IOException("No values file to fetch from"));
        }
        fetched = values;
        return Tasks.forResult(null);
    }

    /** The values of the last fetch replace the active ones; without a new fetch, nothing changes. */
    public synchronized void activate() {
        if (fetched != null) {
            activated.clear();
            activated.putAll(fetched);
            fetched = null;
        }
    }

    public synchronized String getString(String key) {
        if (activated.containsKey(key)) {
            return activated.get(key);
        }
        if (defaults.containsKey(key)) {
            return defaults.get(key);
        }
        return "";
    }

    private static Map<String, String> readValuesFile(String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        try {
            String text = readText(path);
            Map<String, String> values = new HashMap<>();
            if (text.trim().startsWith("{")) {
                JSONObject json = new JSONObject(text);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    values.put(key, String.valueOf(json.get(key)));
                }
            } else {
                Properties properties = new Properties();
                properties.load(new StringReader(text));
                for (String key : properties.stringPropertyNames()) {
                    values.put(key, properties.getProperty(key));
                }
            }
            return values;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Cannot read the values file " + path, e);
            return null;
        }
    }

    private static String readText(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
