/*
 * Application startup creates one gesture observer with no handler and starts it watching
 * settings, keeping it so killMyself can stop its services first.
 */
package com.oppo.exserviceui;

import android.app.Application;
import android.os.SystemProperties;

public class OppoExServiceClientApp extends Application {
    private static final String TAG = "OppoExServiceClientApp";
    OppoGestureObserver mObserver = null;

    private static final String PERSIST_KEY_STATE = "persist.sys.oppo.dragstate";

    @Override
    public void onCreate() {
        mObserver = new OppoGestureObserver(this, null);
        mObserver.observe();
    }

    // Stops all gesture services and kills the process unless a drag is in progress
    public void killMyself() {
        // The property defaults to 0 when unset, and the stop and kill happen only when its value
        // equals DRAG_STATE_NORMAL.
        int state = SystemProperties.getInt(PERSIST_KEY_STATE, 0);
        if (state == OppoDragWindowPolicy.DRAG_STATE_NORMAL) {
            mObserver.stopAll();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

}
