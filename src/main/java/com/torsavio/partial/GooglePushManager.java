/*
 * Records push registration outcomes in one process-wide instance: a volatile flag for whether the
 * phone is registered, and a concurrent map from camera UID to whether mapping that camera
 * succeeded. Each notify call overwrites the earlier value, so the latest result for a UID is the
 * one kept.
 */
package com.torsavio.partial;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps what the push registration reported: whether the phone is registered, and which cameras
 * are mapped.
 */
public class GooglePushManager {
    private static final GooglePushManager _Shared = new GooglePushManager();

    public volatile boolean _IsRegistered = false;
    public final ConcurrentHashMap<String, Boolean> _DeviceMapped = new ConcurrentHashMap<String, Boolean>();

    public static GooglePushManager sharedGooglePushManager() {
        return _Shared;
    }

    public void notifyGoogleGCMSuccess() {
        _IsRegistered = true;
    }

    public void notifyGoogleGCMFail() {
        _IsRegistered = false;
    }

    public void notifyGooglePush_DeviceSuccess(String uid) {
        _DeviceMapped.put(uid, true);
    }

    public void notifyGooglePush_DeviceFail(String uid) {
        _DeviceMapped.put(uid, false);
    }
}
