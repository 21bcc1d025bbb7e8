// Stand-in for the measurement SDK class that app.analytics.AnalyticsBridge wraps (not served by
// the registries here): only the members the bridge calls, keeping everything in memory.
package com.google.android.gms.internal.measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.analytics.AnalyticsBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class t2 {
    private static final int MAX_USER_PROPERTIES = 25;

    private final String appId;
    private final String appInstanceId;
    private String sessionId;
    private String screenName;
    private String screenClass;
    private final List events = new ArrayList();
    private final Map userProperties = new HashMap();
    private final Map conditionalProperties = new HashMap();
    private final List listeners = new ArrayList();

    private t2(String appId, String appInstanceId) {
        this.appId = appId;
        this.appInstanceId = appInstanceId != null ? appInstanceId : UUID.randomUUID().toString();
    }

    /** Makes one for the app: context, SDK version, app id, app instance id and extras. */
    public static t2 s(Context context, String version, String appId, String appInstanceId, Bundle extras) {
        return new t2(appId, appInstanceId);
    }

    /** The bridge over this instance. */
    public AnalyticsBridge p() {
        return new AnalyticsBridge(this);
    }

    /** Begins a session for the origin. */
    public void E(String origin) {
        sessionId = origin + ":" + System.currentTimeMillis();
    }

    /** Logs an event. */
    public void F(String origin, String name, Bundle params) {
        Bundle event = new Bundle(params != null ? params : Bundle.EMPTY);
        event.putString("_o", origin);
        event.putString("_n", name);
        events.add(event);
    }

    /** Logs an event with its origin kept as given. */
    public void H(String origin, String name, Bundle params) {
        F(origin, name, params);
    }

    /** Clears a user property. */
    public void G(String name) {
        userProperties.remove(name);
    }

    /** Sets a user property. */
    public void e(String origin, String name, Object value, boolean fromApp) {
        userProperties.put(name, value);
    }

    /** The current time in milliseconds. */
    public long n() {
        return System.currentTimeMillis();
    }

    public String u() {
        return appInstanceId;
    }

    public String v() {
        return appId;
    }

    public String w() {
        return sessionId;
    }

    public String x() {
        return screenName;
    }

    public String y() {
        return screenClass;
    }

    /** The user properties whose name starts with the given prefix, as bundles. */
    public List z(String origin, String namePrefix) {
        List result = new ArrayList();
        for (Object key : userProperties.keySet()) {
            if (namePrefix == null || ((String) key).startsWith(namePrefix)) {
                Bundle property = new Bundle();
                property.putString("name", (String) key);
                property.putString("value", String.valueOf(userProperties.get(key)));
                result.add(property);
            }
        }
        return result;
    }

    public int m(String origin) {
        return MAX_USER_PROPERTIES;
    }

    /** The user properties whose name starts with the given prefix, as a map. */
    public Map A(String origin, String namePrefix, boolean includeInternal) {
        Map result = new HashMap();
        for (Object key : userProperties.keySet()) {
            if (namePrefix == null || ((String) key).startsWith(namePrefix)) {
                result.put(key, userProperties.get(key));
            }
        }
        return result;
    }

    /** Sets (get false) or reads (get true) a conditional user property, keyed by its "name". */
    public Bundle o(Bundle property, boolean get) {
        String name = property.getString("name");
        if (get) {
            return (Bundle) conditionalProperties.get(name);
        }
        conditionalProperties.put(name, new Bundle(property));
        return null;
    }

    public void b(Bundle listener) {
        listeners.add(listener);
    }

    public void c(Bundle listener) {
        listeners.remove(listener);
    }

    public void d(Activity activity, String screenName, String screenClass) {
        this.screenName = screenName;
        this.screenClass = screenClass != null ? screenClass : activity.getClass().getName();
    }
}
