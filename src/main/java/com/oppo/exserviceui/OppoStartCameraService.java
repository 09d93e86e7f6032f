/*
 * Connects touch input from a system input service to a camera-launch policy object and keeps that
 * policy's enable flag in step with a system setting. onCreate registers an input callback with
 * the "OPPOExService" binder and starts a worker thread that passes each pointer MotionEvent to
 * mStartCameraPolicy.addPointerEvent. It also watches the multi-touch camera setting and listens
 * for camera-mode and gesture-guide broadcasts. Setting changes reach the policy as enable or
 * disable messages on the main-thread handler, and onDestroy tears all of this down before calling
 * the application's killMyself.
 */
package com.oppo.exserviceui;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IOppoExInputCallBack;
import android.os.IOppoExService;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.util.Slog;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class OppoStartCameraService extends Service {

    private static final String TAG = "OppoStartCameraService";

    private static final boolean DEBUG = false;

    private static final String OPPO_EX_DEBUGGABLE = "persist.sys.ex.service";
    private static final String OPPO_SMART_BLANK_SCREEN_MULTI_TOUCH_CAMERA = "oppo_blank_screen_multi_touch_camera_enabled";
    /**
     * Read once when the service object is built, and only the exact value "1" turns on the
     * input-callback log line.
     */
    private boolean isDebuggable = "1".equals(SystemProperties.get(OPPO_EX_DEBUGGABLE));


    private static final int MSG_OPPO_ENABLE_LAUNCH_CAMERA = 10006;
    private static final int MSG_OPPO_DISABLE_LAUNCH_CAMERA = 10007;
    public static final int MSG_OPPO_PAUSE_DELIVER_POINTER = 10008;
    public static final int MSG_OPPO_RESUME_DELIVER_POINTER = 10009;

    private static final String ACTION_CAMERA_MODE_CHANGE = "android.intent.action.CAMERA_MODE_CHANGE";
    private static final String EXTRA_DATA = "iscameramode";
    private static final String ACTION_GESTUREGUIDE_MODE_CHANGE = "oppo.intent.action.GESTUREGUIDE_MODE_CHANGE";
    private static final String GESTUREGUIDE_EXTRA_DATA = "isInGestureGuideMode";
    /**
     * While true, incoming pointer events are dropped instead of queued to the worker thread.
     */
    private boolean mIsInGestureGuideMode = false;

    /**
     * Last setting value seen; starting at 0 means an initial read of 0 sends no message, while
     * any nonzero value sends an enable.
     */
    private int mOppoPointerLaunchCameraMode = 0;

    private Handler mHandler;

    private IOppoExService mExService = null;
    private OppoStartCameraPolicy mStartCameraPolicy = null;

    private ActivityManager mAm = null;
    private OppoSettingsObserver mSettingsObserver = null;

    private HandlerThread mHandlerThread = null;
    private Handler mInputHandler = null;
    /**
     * Binder callbacks run on a binder thread, so the only work done here is handing events to
     * mInputHandler's thread.
     */
    private IOppoExInputCallBack.Stub mInputReceiver = new IOppoExInputCallBack.Stub() {
        @Override
        public void onInputEvent(InputEvent event) {
            if (isDebuggable) Log.d(TAG, "OppoExService  enableInputReceiver");

            // The SOURCE_CLASS_POINTER bit test keeps touchscreen and mouse motion and drops key
            // and non-pointer motion events.
            if (event instanceof MotionEvent && (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                final MotionEvent motionEvent = (MotionEvent) event;

                // Pointer events are handed to the policy on a separate thread, except during the gesture guide
                if (!mIsInGestureGuideMode && mInputHandler != null) {
                    // msg.what stays 0; the input handler treats every message it receives as a
                    // pointer event.
                    Message msg = mInputHandler.obtainMessage();
                    msg.obj = motionEvent;
                    mInputHandler.sendMessage(msg);
                }
            }
        }
    };

    BroadcastReceiver mOppoBaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_CAMERA_MODE_CHANGE.equals(action)) {
                // A broadcast without the extra counts as 0, meaning not in camera.
                mStartCameraPolicy.setInCamera(intent.getIntExtra(EXTRA_DATA, 0) != 0);
            }
        }
    };

    BroadcastReceiver mGestureGuideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_GESTUREGUIDE_MODE_CHANGE.equals(action)) {
                setInGestureGuide(intent.getIntExtra(GESTUREGUIDE_EXTRA_DATA, 0) != 0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mAm = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        mHandler = new ExHandler();
        mExService = IOppoExService.Stub.asInterface(ServiceManager.getService("OPPOExService"));
        try {
            // The callback is registered before mInputHandler exists, so events arriving in that
            // window are discarded by the null check in onInputEvent.
            mExService.registerInputEvent(mInputReceiver);
        } catch (RemoteException e) {
            Slog.w(TAG, "Failing registerInputEvent", e);
        }


        // The policy receives mHandler and must exist before the settings observer starts, because
        // the observer's first read may post an enable message for it.
        mStartCameraPolicy = new OppoStartCameraPolicy(this, mHandler);

        mHandlerThread = new HandlerThread("addPointerEvent");
        mHandlerThread.start();
        mInputHandler = new Handler(mHandlerThread.getLooper()){
            public void handleMessage(Message msg) {
                // Locking the service keeps addPointerEvent from overlapping with recycle in
                // onDestroy, and events still queued after that find a null policy and are
                // skipped.
                synchronized (OppoStartCameraService.this) {
                    if (mStartCameraPolicy != null) {
                        mStartCameraPolicy.addPointerEvent((MotionEvent) msg.obj);
                    }
                }
            }
        };

        // Built on mHandler, so onChange and the resulting updateOppoSettings run on the main
        // thread.
        mSettingsObserver = new OppoSettingsObserver(mHandler);
        mSettingsObserver.observe();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CAMERA_MODE_CHANGE);
        registerReceiver(mOppoBaseReceiver, filter);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GESTUREGUIDE_MODE_CHANGE);
        registerReceiver(mGestureGuideReceiver, intentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * DEBUG is a false constant, so dump writes nothing to the PrintWriter.
     */
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        if (args == null || args.length == 0) {
            if (DEBUG) Log.d(TAG, "dump null args");
        } else {
            if (DEBUG) Log.d(TAG, args[0]);

        }
    }

    class OppoSettingsObserver extends ContentObserver {
        OppoSettingsObserver(Handler handler) {
            super(handler);
        }

        void observe() {
            ContentResolver resolver = getContentResolver();
            // With notifyForDescendants false, only this exact setting URI triggers onChange.
            resolver.registerContentObserver(Settings.System.getUriFor(
                            OPPO_SMART_BLANK_SCREEN_MULTI_TOUCH_CAMERA), false, this);
            // Reads the current value right away so the policy starts from the stored setting
            // rather than waiting for a change.
            updateOppoSettings();
        }

        @Override
        public void onChange(boolean selfChange) {
            updateOppoSettings();
        }
    }

    private class ExHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Message codes other than the enable and disable pair fall through and are ignored.
            switch (msg.what) {
                case MSG_OPPO_ENABLE_LAUNCH_CAMERA:
                    if (mStartCameraPolicy != null) {
                        mStartCameraPolicy.setLaunchCameraEnable(true);
                    }
                    break;
                case MSG_OPPO_DISABLE_LAUNCH_CAMERA:
                    if (mStartCameraPolicy != null) {
                        mStartCameraPolicy.setLaunchCameraEnable(false);
                    }
                    break;
            }
        }
    }

    public void updateOppoSettings() {
        int pointerLaunchCamera = Settings.System.getInt(getContentResolver(), OPPO_SMART_BLANK_SCREEN_MULTI_TOUCH_CAMERA, 0);
        if (DEBUG) {
            Log.d(TAG, "OPPO_SMART_BLANK_SCREEN_MULTI_TOUCH_CAMERA ---> " + pointerLaunchCamera);
        }
        // Only a changed value posts a message; for example, 0 then 1 sends one enable, and a
        // repeat of 1 sends nothing.
        if (mOppoPointerLaunchCameraMode != pointerLaunchCamera) {
            mOppoPointerLaunchCameraMode = pointerLaunchCamera;
            // Posting instead of calling the policy directly keeps setLaunchCameraEnable on the
            // main-thread handler.
            mHandler.sendEmptyMessage((pointerLaunchCamera != 0) ?
                    MSG_OPPO_ENABLE_LAUNCH_CAMERA : MSG_OPPO_DISABLE_LAUNCH_CAMERA);
        }
    }

    private void setInGestureGuide(boolean state) {
        mIsInGestureGuideMode = state;
    }

    @Override
    public void onDestroy() {

        // Unregistering the callback first stops new events from being queued while the rest is
        // torn down.
        if (mExService != null) {
            try {
                mExService.unregisterInputEvent(mInputReceiver);
            } catch (RemoteException e) {
                Slog.w(TAG, "Failing unregisterInputEvent", e);
            }
        }

        unregisterReceiver(mOppoBaseReceiver);
        unregisterReceiver(mGestureGuideReceiver);

        // Same lock as the input handler, so recycle cannot run in the middle of addPointerEvent.
        synchronized (this) {
            if (mStartCameraPolicy != null) {
                mStartCameraPolicy.recycle();
                mStartCameraPolicy = null;
            }
        }
        if (mSettingsObserver != null) {
            getContentResolver().unregisterContentObserver(mSettingsObserver);
            mSettingsObserver = null;
        }

        if (mHandlerThread != null) {
            // Quitting the looper discards pointer events still waiting in its queue.
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        if (mInputHandler != null) {
            mInputHandler = null;
        }

        // killMyself runs after the framework teardown in super.onDestroy.
        super.onDestroy();
        ((OppoExServiceClientApp) getApplication()).killMyself();
    }

}
