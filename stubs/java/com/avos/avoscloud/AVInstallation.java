// Stand-in for LeanCloud's com.avos.avoscloud.AVInstallation (not the real SDK): this device's
// installation record, kept in memory. saveInBackground stores a copy of its fields in the
// stand-in's installation table (in-process, no network) and calls back on the main thread, as the
// real SDK's callback arrives.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AVInstallation {

    private static AVInstallation currentInstallation;
    /** the server side: saved installations by installation id */
    private static final Map<String, Map<String, Object>> savedInstallations = new HashMap<String, Map<String, Object>>();

    private final String installationId;
    private final Map<String, Object> fields = new HashMap<String, Object>();

    private AVInstallation(String installationId) {
        this.installationId = installationId;
    }

    public static synchronized AVInstallation getCurrentInstallation() {
        if (currentInstallation == null) {
            currentInstallation = new AVInstallation(UUID.randomUUID().toString().replace("-", ""));
        }
        return currentInstallation;
    }

    public String getInstallationId() {
        return installationId;
    }

    public synchronized void put(String key, Object value) {
        fields.put(key, value);
    }

    public synchronized Object get(String key) {
        return fields.get(key);
    }

    public void saveInBackground(final SaveCallback callback) {
        synchronized (savedInstallations) {
            synchronized (this) {
                savedInstallations.put(installationId, new HashMap<String, Object>(fields));
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(null);
            }
        });
    }
}
