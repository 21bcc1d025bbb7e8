/*
 * Wraps a measurement delegate of type t2 and passes every call straight to it, so callers use
 * descriptive method names instead of the delegate's short ones. A bridge comes either from the
 * constructor around an existing delegate or from create, which builds one through t2's static
 * factory. The only state is the delegate, and no method adds checks or conversions of its own.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.t2;

import java.util.List;
import java.util.Map;

public class AnalyticsBridge {

    /**
     * Final, so every call made on one bridge reaches the same delegate for the bridge's whole
     * lifetime.
     */
    private final t2 delegate;

    public AnalyticsBridge(t2 delegate) {
        this.delegate = delegate;
    }

    /**
     * Does not call the constructor itself: the bridge is whatever p returns on the object that
     * t2.s builds from these five arguments.
     */
    public static AnalyticsBridge create(Context context, String version, String appId, String appInstanceId, Bundle extras) {
        return t2.s(context, version, appId, appInstanceId, extras).p();
    }

    public void beginSession(String origin) {
        delegate.E(origin);
    }

    public void logEvent(String origin, String name, Bundle params) {
        delegate.F(origin, name, params);
    }

    public void clearUserProperty(String name) {
        delegate.G(name);
    }

    public long getCurrentTime() {
        return delegate.n();
    }

    public String getAppInstanceId() {
        return delegate.u();
    }

    public String getGmpAppId() {
        return delegate.v();
    }

    public List getUserProperties(String origin, String name) {
        return delegate.z(origin, name);
    }

    public String getSessionId() {
        return delegate.w();
    }

    public String getScreenName() {
        return delegate.x();
    }

    public String getScreenClass() {
        return delegate.y();
    }

    public int getMaxUserProperties(String origin) {
        return delegate.m(origin);
    }

    public Map getUserPropertiesMap(String origin, String name, boolean value) {
        return delegate.A(origin, name, value);
    }

    public void logEventWithOrigin(String origin, String name, Bundle params) {
        delegate.H(origin, name, params);
    }

    /**
     * Shares delegate.o with getConditionalUserProperty; passing false and discarding the returned
     * Bundle is the only difference between the two.
     */
    public void setConditionalUserProperty(Bundle properties) {
        delegate.o(properties, false);
    }

    public Bundle getConditionalUserProperty(Bundle properties) {
        return delegate.o(properties, true);
    }

    public void registerAppListener(Bundle listener) {
        delegate.b(listener);
    }

    public void unregisterAppListener(Bundle listener) {
        delegate.c(listener);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClass) {
        delegate.d(activity, screenName, screenClass);
    }

    /**
     * Always passes true as the fourth argument, so callers cannot choose another value.
     */
    public void setUserProperty(String origin, String name, Object value) {
        delegate.e(origin, name, value, true);
    }

}
