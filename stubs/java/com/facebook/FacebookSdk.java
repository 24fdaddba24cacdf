// Stand-in for the Facebook SDK (a sign-in service): com.facebook.FacebookSdk, the SDK's switches. It keeps them in
// memory; nothing is sent anywhere.
package com.facebook;

public final class FacebookSdk {
    private static boolean autoLogAppEventsEnabled = true;
    private static boolean autoInitEnabled = true;
    private static boolean advertiserIDCollectionEnabled = true;
    private static boolean fullyInitialized;

    private FacebookSdk() {
    }

    public static synchronized void setAutoLogAppEventsEnabled(boolean flag) {
        autoLogAppEventsEnabled = flag;
    }

    public static synchronized boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEventsEnabled;
    }

    public static synchronized void setAutoInitEnabled(boolean flag) {
        autoInitEnabled = flag;
    }

    public static synchronized boolean getAutoInitEnabled() {
        return autoInitEnabled;
    }

    /** Brings the SDK fully up (the real one then starts app-event logging when allowed). */
    public static synchronized void fullyInitialize() {
        fullyInitialized = true;
    }

    public static synchronized boolean isFullyInitialized() {
        return fullyInitialized;
    }

    public static synchronized void setAdvertiserIDCollectionEnabled(boolean flag) {
        advertiserIDCollectionEnabled = flag;
    }

    public static synchronized boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIDCollectionEnabled;
    }
}
