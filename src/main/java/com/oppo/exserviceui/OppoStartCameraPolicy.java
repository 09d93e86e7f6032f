/*
 * Launches the camera when a second finger touches down while the screen is off. The owner feeds
 * every pointer event to addPointerEvent and flips the two volatile flags, possibly from another
 * thread. A match posts mLaunchCameraRunnable, so launchCamera runs on the given handler's thread.
 * mLaunched allows at most one launch per touch sequence, from ACTION_DOWN to the next
 * ACTION_DOWN. recycle drops a launch that has been posted but has not yet run.
 */
package com.oppo.exserviceui;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Recognises a touch of two or more fingers on the blank screen, then wakes the phone
 * and launches the camera.
 */
public class OppoStartCameraPolicy {
    private static final String TAG = "OppoStartCameraPolicy";
    private static final boolean DEBUG = false;
    private static final int LAUNCH_CAMERA_POINTERS = 2;

    private Context mContext;
    private Handler mHandler;
    private PowerManager mPowerManager;
    private KeyguardManager mKeyguardManager;
    private volatile boolean mLaunchCameraEnable = false;
    private volatile boolean mInCamera = false;
    private boolean mLaunched = false;

    private final Runnable mLaunchCameraRunnable = new Runnable() {
        @Override
        public void run() {
            launchCamera();
        }
    };

    public OppoStartCameraPolicy(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public void addPointerEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // a new touch: the camera may be launched once more
            mLaunched = false;
        }
        // All must hold: a pointer down with at least two fingers, no launch yet in this touch,
        // the gesture enabled, the camera not in front, and the screen not interactive.
        if (action == MotionEvent.ACTION_POINTER_DOWN
                && event.getPointerCount() >= LAUNCH_CAMERA_POINTERS && !mLaunched
                && mLaunchCameraEnable && !mInCamera && !mPowerManager.isInteractive()) {
            // Set before posting, so further fingers in the same touch do not post again.
            mLaunched = true;
            mHandler.post(mLaunchCameraRunnable);
        }
    }

    private void launchCamera() {
        if (DEBUG) Log.d(TAG, "launchCamera");
        mPowerManager.wakeUp(SystemClock.uptimeMillis());
        // A locked keyguard gets the secure camera intent, which can run above the lock screen.
        Intent intent = new Intent(mKeyguardManager.isKeyguardLocked()
                ? MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE
                : MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        // Required because the activity is started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void setLaunchCameraEnable(boolean enable) {
        mLaunchCameraEnable = enable;
    }

    public void setInCamera(boolean inCamera) {
        mInCamera = inCamera;
    }

    public void recycle() {
        mHandler.removeCallbacks(mLaunchCameraRunnable);
    }
}
