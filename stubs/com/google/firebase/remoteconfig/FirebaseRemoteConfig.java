// Stand-in for Firebase Remote Config: XML defaults plus values "fetched" from a local properties file.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Unlike Firebase, nothing touches the network: fetchAndActivate copies a local properties file
 * into the active values and resolves true even when nothing changed, and the fetch-interval
 * setting is stored but never applied.
 */
public class FirebaseRemoteConfig {

    /** System property naming the java.util.Properties file that fetchAndActivate reads. */
    public static final String SOURCE_PROPERTY = "gunsounds.remoteconfig";

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private Context owner;
    private FirebaseRemoteConfigSettings settings;
    private Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    /**
     * Unlike Firebase, this does not throw before FirebaseApp is initialized; it returns the
     * shared instance.
     */
    public static FirebaseRemoteConfig getInstance() {
        INSTANCE.checkOwner();
        return INSTANCE;
    }

    /** A different application context (a test runner's next Application in this JVM) means a fresh install. */
    private synchronized void checkOwner() {
        Context ctx = FirebaseApp.applicationContext();
        if (ctx == null || ctx == owner) return;
        if (owner != null) {
            settings = null;
            defaults = new HashMap<>();
            active = new HashMap<>();
        }
        owner = ctx;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        checkOwner();
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Replaces the defaults with the entries of a {@code <defaultsMap>} XML resource. */
    public Task<Void> setDefaultsAsync(int xmlResId) {
        checkOwner();
        Context ctx = FirebaseApp.applicationContext();
        if (ctx == null) {
            return Tasks.forException(new IllegalStateException(
                    "FirebaseApp is not initialized (FirebaseInitProvider not run, initializeApp not called)"));
        }
        Map<String, String> parsed = new HashMap<>();
        try (XmlResourceParser p = ctx.getResources().getXml(xmlResId)) {
            String tag = null, key = null, value = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    tag = p.getName();
                    if ("entry".equals(tag)) key = value = null;
                } else if (e == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = p.getText();
                    else if ("value".equals(tag)) value = p.getText();
                } else if (e == XmlPullParser.END_TAG) {
                    if ("entry".equals(p.getName()) && key != null) parsed.put(key, value == null ? "" : value);
                    tag = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            defaults = parsed;
        }
        return Tasks.forResult(null);
    }

    /** Reads and activates the file named by the system property {@value #SOURCE_PROPERTY}. */
    public Task<Boolean> fetchAndActivate() {
        checkOwner();
        String path = System.getProperty(SOURCE_PROPERTY);
        if (path == null || path.isEmpty()) {
            return Tasks.forException(new IllegalStateException(
                    "fetch failed: system property " + SOURCE_PROPERTY + " is not set"));
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        } catch (IOException e) {
            return Tasks.forException(new IOException("fetch failed: cannot read " + path + ": " + e, e));
        }
        Map<String, String> fetched = new HashMap<>();
        for (String key : props.stringPropertyNames()) fetched.put(key, props.getProperty(key));
        synchronized (this) {
            active = fetched;
        }
        return Tasks.forResult(true);
    }

    public boolean getBoolean(String key) {
        String v = value(key);
        if (v == null) return false;
        v = v.trim().toLowerCase(Locale.ROOT);
        // Firebase also reads "t" and "y" as true; here those give false.
        return v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on");
    }

    public long getLong(String key) {
        String v = value(key);
        if (v == null) return 0L;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getString(String key) {
        String v = value(key);
        return v == null ? "" : v;
    }

    private synchronized String value(String key) {
        checkOwner();
        String v = active.get(key);
        return v != null ? v : defaults.get(key);
    }
}
