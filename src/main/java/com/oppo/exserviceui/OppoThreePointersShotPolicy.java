/*
 * addPointerEvent runs on the service's input thread and keeps the tracking state. It reports to
 * the service's handler through the service's pause, resume, show-tip and hide-tip messages. Once
 * the drag goes far enough, mScreenshotRunnable runs on that handler's thread: it binds to the
 * screenshot service and sends a request carrying a reply Messenger. Either the reply or a
 * ten-second timeout calls finishScreenshot, which unbinds. recycle cancels a posted shot and
 * unbinds.
 */
package com.oppo.exserviceui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Recognises three fingers put down together and swiped down the screen, then has
 * SystemUI take a screenshot. Pointer events come on the service's input thread; the
 * service hears of the gesture through its handler.
 */
public class OppoThreePointersShotPolicy {
    private static final String TAG = "OppoThreePointersShotPolicy";
    private static final boolean DEBUG = false;

    private static final int SHOT_POINTERS = 3;
    // the third finger must come down within this time of the first
    private static final long THREE_POINTERS_TIMEOUT = 300;
    private static final long SCREENSHOT_TIMEOUT = 10000;
    private static final int TAKE_SCREENSHOT_FULLSCREEN = 1;
    private static final int TIP_NONE = -1;
    private static final int TIP_DOWN = 0;
    private static final int TIP_UP = 1;

    private Context mContext;
    private Handler mHandler;
    /**
     * Volatile, so the input thread sees the latest value written by whichever thread calls the
     * setters.
     */
    private volatile boolean mScreenShotEnable = false;
    private volatile boolean mSensorMode = false;
    private int mShotDistance;
    private int mTouchSlop;

    private boolean mTracking = false;
    private boolean mPaused = false;
    private int mTip = TIP_NONE;
    private float mStartY;

    private ServiceConnection mScreenshotConnection = null;

    private final Runnable mScreenshotRunnable = new Runnable() {
        @Override
        public void run() {
            takeScreenshot();
        }
    };

    private final Runnable mScreenshotTimeout = new Runnable() {
        @Override
        public void run() {
            finishScreenshot();
        }
    };

    public OppoThreePointersShotPolicy(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        // A shot needs an average downward travel of a fifth of the screen height, for example 400
        // px on a screen 2000 px tall.
        mShotDistance = context.getResources().getDisplayMetrics().heightPixels / 5;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addPointerEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Needs exactly three fingers, the gesture enabled, sensor mode off, and the third
                // finger down within 300 ms of the first. Anything else, including a fourth
                // finger, ends tracking.
                if (event.getPointerCount() == SHOT_POINTERS && mScreenShotEnable && !mSensorMode
                        && event.getEventTime() - event.getDownTime() < THREE_POINTERS_TIMEOUT) {
                    mTracking = true;
                    mStartY = averageY(event);
                    // Records that a pause was sent, so the lift sends exactly one resume for it.
                    mPaused = true;
                    mHandler.sendEmptyMessage(OppoThreePointersShotService.MSG_OPPO_PAUSE_DELIVER_POINTER);
                    showTip(TIP_DOWN);
                } else {
                    stopTracking();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    // Positive means the fingers moved down. With a start of 300 and a shot
                    // distance of 400, an average of 710 shoots; with a touch slop of 16, an
                    // average of 280 (distance -20) shows the upward tip.
                    float distance = averageY(event) - mStartY;
                    if (distance > mShotDistance) {
                        // Tracking ends before the post, so later moves in the same touch cannot
                        // post a second shot.
                        stopTracking();
                        mHandler.post(mScreenshotRunnable);
                    } else {
                        showTip(distance < -mTouchSlop ? TIP_UP : TIP_DOWN);
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                stopTracking();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopTracking();
                // Only a touch that paused delivery resumes it, so gestures that never matched
                // send nothing.
                if (mPaused) {
                    mPaused = false;
                    mHandler.sendEmptyMessage(OppoThreePointersShotService.MSG_OPPO_RESUME_DELIVER_POINTER);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The mean y of every pointer in the event. The volume service uses it too.
     */
    static float averageY(MotionEvent event) {
        float sum = 0;
        final int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            sum += event.getY(i);
        }
        return sum / count;
    }

    private void stopTracking() {
        mTracking = false;
        // The hide message goes out only when a tip is showing, so repeated stops send it at most
        // once.
        if (mTip != TIP_NONE) {
            mTip = TIP_NONE;
            mHandler.sendEmptyMessage(OppoThreePointersShotService.MSG_OPPO_HIDE_TIP);
        }
    }

    private void showTip(int tip) {
        // Sends a message only when the tip changes, not for every move.
        if (mTip != tip) {
            mTip = tip;
            Message msg = mHandler.obtainMessage(OppoThreePointersShotService.MSG_OPPO_SHOW_TIP);
            msg.arg1 = tip;
            mHandler.sendMessage(msg);
        }
    }

    // On the service's main thread: SystemUI's screenshot service takes the picture
    private void takeScreenshot() {
        // One screenshot at a time: while a connection is held, later requests are ignored.
        if (mScreenshotConnection != null) {
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.android.systemui",
                "com.android.systemui.screenshot.TakeScreenshotService"));
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that has already been finished, or replaced, is ignored when it
                // connects late.
                if (mScreenshotConnection != this) {
                    return;
                }
                Message msg = Message.obtain(null, TAKE_SCREENSHOT_FULLSCREEN);
                // Any reply ends the request. The reply handler runs on mHandler's looper, the
                // same thread as the timeout.
                msg.replyTo = new Messenger(new Handler(mHandler.getLooper()) {
                    @Override
                    public void handleMessage(Message reply) {
                        finishScreenshot();
                    }
                });
                msg.arg1 = msg.arg2 = 1;
                try {
                    new Messenger(service).send(msg);
                } catch (RemoteException e) {
                    Log.w(TAG, "Failing to ask for a screenshot", e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // The connection and timeout are kept only when binding succeeded. Otherwise nothing is
        // left to unbind, and the next gesture can try again.
        if (mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            if (DEBUG) Log.d(TAG, "takeScreenshot");
            mScreenshotConnection = conn;
            mHandler.postDelayed(mScreenshotTimeout, SCREENSHOT_TIMEOUT);
        }
    }

    private void finishScreenshot() {
        // Removing the timeout first keeps it from running again after a reply. With no connection
        // held, only the removal happens.
        mHandler.removeCallbacks(mScreenshotTimeout);
        if (mScreenshotConnection != null) {
            mContext.unbindService(mScreenshotConnection);
            mScreenshotConnection = null;
        }
    }

    public void setScreenShotEnable(boolean enable) {
        mScreenShotEnable = enable;
    }

    public void setSensorMode(boolean cameraMode) {
        mSensorMode = cameraMode;
    }

    public void recycle() {
        mHandler.removeCallbacks(mScreenshotRunnable);
        finishScreenshot();
    }
}
