/*
 * Watches pointer input from an external input service and feeds it to a three-finger screenshot
 * policy. Input arrives on a binder callback. It is kept only if it is a pointer-class motion
 * event and gesture guide mode is off, then posted to a dedicated handler thread that passes it to
 * the policy while holding the service's monitor. A settings observer turns the system setting
 * into enable or disable messages on the main handler, which the policy is also given; that
 * handler drives the tips overlay and a worker thread that pauses or resumes pointer delivery.
 * onCreate builds all of this and onDestroy tears it down, finally asking the application to kill
 * its process.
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
import android.graphics.PixelFormat;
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
import android.view.OppoScreenShotUtil;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class OppoThreePointersShotService extends Service {
    private static final String TAG = "OppoThreePointersShotService";
    private static final boolean DEBUG = false;

    /**
     * Read once when the service is constructed, and true only when the property is exactly "1";
     * the property name is a compile-time constant, so using it before its declaration is fine.
     */
    private boolean isDebuggable = "1".equals(SystemProperties.get(OPPO_EX_DEBUGGABLE));
    private static final String OPPO_EX_DEBUGGABLE = "persist.sys.ex.service";

    private static final String ACTION_CAMERA_MODE_CHANGE = "android.intent.action.CAMERA_MODE_CHANGE";
    private static final String EXTRA_DATA = "iscameramode";
    private static final String ACTION_GESTUREGUIDE_MODE_CHANGE = "oppo.intent.action.GESTUREGUIDE_MODE_CHANGE";
    private static final String GESTUREGUIDE_EXTRA_DATA = "isInGestureGuideMode";

    private static final int MSG_OPPO_ENABLE_SCREEN_CAPTURE = 10000;
    private static final int MSG_OPPO_DISABLE_SCREEN_CAPTURE = 10001;
    static final int MSG_OPPO_SHOW_TIP = 10002;
    static final int MSG_OPPO_HIDE_TIP = 10003;
    public static final int MSG_OPPO_PAUSE_DELIVER_POINTER = 10008;
    public static final int MSG_OPPO_RESUME_DELIVER_POINTER = 10009;

    /**
     * Last applied setting value. Because it starts at 0, a first read of 1 sends an enable
     * message, while a first read of 0 sends nothing.
     */
    private int mOppoPointerScreenCaptureMode = 0;
    private IOppoExService mExService = null;
    private OppoThreePointersShotPolicy mThreePointersPolicy = null;
    private ActivityManager mAm = null;
    private OppoTipsView mTipsView = null;
    private Handler mHandler = null;
    private OppoSettingsObserver mSettingsObserver = null;
    private DeliverPointerThread mThread = null;

    private HandlerThread mHandlerThread = null;
    private Handler mInputHandler = null;
    private boolean mIsInGestureGuideMode = false;

    @Override
    public void onCreate() {
        super.onCreate();

        mAm = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        mExService = IOppoExService.Stub.asInterface(
                ServiceManager.getService("OPPOExService"));

        try {
            mExService.registerInputEvent(mInputReceiver);
        } catch (RemoteException e) {
            Slog.w(TAG, "Failing registerInputEvent", e);
        }

        mThread = new DeliverPointerThread();
        mHandler = new ExHandler();
        // The policy gets mHandler so that messages it posts reach ExHandler on the main thread.
        mThreePointersPolicy = new OppoThreePointersShotPolicy(this, mHandler);
        mHandlerThread = new HandlerThread("addPointerEvent");
        mHandlerThread.start();
        // Pointer events are handled off the binder thread. Holding the service monitor here keeps
        // addPointerEvent from overlapping onDestroy's recycle, and the null check drops events
        // still queued after the policy is cleared.
        mInputHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                synchronized (OppoThreePointersShotService.this) {
                    if (mThreePointersPolicy != null) {
                        mThreePointersPolicy.addPointerEvent((MotionEvent) msg.obj);
                    }
                }
            }
        };

        if(mTipsView == null) {
            mTipsView = new OppoTipsView(this);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            // A full-screen, translucent secure overlay that takes neither focus nor touches, so
            // input still reaches the apps underneath.
            lp.type = WindowManager.LayoutParams.TYPE_SECURE_SYSTEM_OVERLAY;
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            lp.format = PixelFormat.TRANSLUCENT;
            lp.setTitle("OppoScreenShotHelper");
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if(mTipsView != null){
                wm.addView(mTipsView, lp);
            }
        }

        // observe registers and then reads the current value at once. It runs after the policy
        // exists, so the resulting enable message has a policy to act on.
        mSettingsObserver = new OppoSettingsObserver(mHandler);
        mSettingsObserver.observe();

        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CAMERA_MODE_CHANGE);
        registerReceiver(mOppoBaseReceiver, filter);

        final IntentFilter filter2 = new IntentFilter();
        filter2.addAction(ACTION_GESTUREGUIDE_MODE_CHANGE);
        registerReceiver(mGestureGuideReceiver, filter2);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Posts a message only when the value changes. For example, 0 to 1 sends enable and 1 to 0
     * sends disable, while repeated onChange calls with the same value send nothing.
     */
    public void updateOppoSettings() {
        int flag = Settings.System.getInt(getContentResolver(),
                "oppo_smart_apperceive_screen_capture", 0);

        if (mOppoPointerScreenCaptureMode != flag) {
            mOppoPointerScreenCaptureMode = flag;
            mHandler.sendEmptyMessage(flag != 0 ? MSG_OPPO_ENABLE_SCREEN_CAPTURE
                    : MSG_OPPO_DISABLE_SCREEN_CAPTURE);
        }
    }

    private void setInGestureGuide(boolean inGestureGuide){
        mIsInGestureGuideMode = inGestureGuide;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        if (args != null && args.length != 0) {
            String arg = args[0];
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops new events from being posted before the objects they feed are
        // torn down.
        if (mExService != null) {
            try {
                mExService.unregisterInputEvent(mInputReceiver);
            } catch (RemoteException e) {
                Slog.w(TAG, "Failing unregisterInputEvent", e);
            }
        }

        if (mTipsView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(mTipsView);
            mTipsView = null;
        }

        // Same monitor as the input handler, so a queued event either finishes before recycle or
        // sees the null policy.
        synchronized (this) {
            if (mThreePointersPolicy != null) {
                mThreePointersPolicy.recycle();
                mThreePointersPolicy = null;
            }
        }
        if (mSettingsObserver != null) {
            getContentResolver().unregisterContentObserver(mSettingsObserver);
            mSettingsObserver = null;
        }

        // finish sets the stop flag and wakes the thread, so its loop exits.
        if (mThread != null) {
            mThread.finish();
            mThread = null;
        }

        if(mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }

        if(mInputHandler != null) {
            mInputHandler = null;
        }

        unregisterReceiver(mOppoBaseReceiver);
        unregisterReceiver(mGestureGuideReceiver);

        super.onDestroy();
        ((OppoExServiceClientApp) getApplication()).killMyself();
    }

    /**
     * Called on a binder thread; work is handed to mInputHandler rather than done here. Once
     * onDestroy has nulled mInputHandler, events are silently dropped.
     */
    private IOppoExInputCallBack.Stub mInputReceiver =
            new IOppoExInputCallBack.Stub() {
                @Override
                public void onInputEvent(InputEvent igev) {
                    if(isDebuggable) {
                        if (DEBUG) Log.d(TAG, "onInputEvent igev = " + igev);
                    }
                    // Bit test on the source class, so any pointer-class source (for example a
                    // touchscreen or mouse) passes; other event types are ignored.
                    if (igev instanceof MotionEvent
                            && (igev.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                        final MotionEvent ev = (MotionEvent) igev;
                        if(!mIsInGestureGuideMode){
                            if(mInputHandler != null) {
                                Message msg = mInputHandler.obtainMessage();
                                msg.obj = ev;
                                mInputHandler.sendMessage(msg);
                            }
                        }
                    }
                }
    };

    BroadcastReceiver mOppoBaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_CAMERA_MODE_CHANGE.equals(action)) {
                Log.i(TAG, "ACTION_CAMERA_MODE_CHANGE");

                // A missing extra defaults to 0, which means sensor mode is off.
                mThreePointersPolicy.setSensorMode(
                        intent.getIntExtra(EXTRA_DATA, 0) != 0);
            }
        }
    };

    BroadcastReceiver mGestureGuideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

             if (ACTION_GESTUREGUIDE_MODE_CHANGE.equals(action)) {
                 // A missing extra defaults to 0, which leaves gesture guide mode off and lets
                 // pointer events flow again.
                 setInGestureGuide(
                         intent.getIntExtra(GESTUREGUIDE_EXTRA_DATA, 0) != 0);
            }
        }
    };

    /**
     * Built with mHandler, so onChange and the settings read it triggers run on the main thread.
     */
    class OppoSettingsObserver extends ContentObserver {
        OppoSettingsObserver(Handler handler) {
            super(handler);
        }

        void observe() {
            ContentResolver resolver = getContentResolver();
            resolver.registerContentObserver(Settings.System.getUriFor(
                    "oppo_smart_apperceive_screen_capture"), false, this);

            updateOppoSettings();
        }

        @Override
        public void onChange(boolean selfChange) {
            updateOppoSettings();
        }
    }

    /**
     * Created in onCreate without a looper argument, so it runs on the service's main thread. The
     * enable and disable cases check the policy for null because the policy is cleared in
     * onDestroy.
     */
    private class ExHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_OPPO_ENABLE_SCREEN_CAPTURE:
                    if (mThreePointersPolicy != null) {
                        mThreePointersPolicy.setScreenShotEnable(true);
                    }
                    break;

                case MSG_OPPO_DISABLE_SCREEN_CAPTURE:
                    if (mThreePointersPolicy != null) {
                        mThreePointersPolicy.setScreenShotEnable(false);
                    }
                    break;

                case MSG_OPPO_SHOW_TIP:
                    // Only arg1 == 1 selects the true variant; any other value passes false.
                    mTipsView.showShotTips(msg.arg1 == 1);
                    break;

                case MSG_OPPO_HIDE_TIP:
                    mTipsView.hideShotTips();
                    break;

                // Forwarded to the worker thread so the screenshot util call does not run on the
                // main thread.
                case MSG_OPPO_PAUSE_DELIVER_POINTER:
                    mThread.update(false);
                    break;

                case MSG_OPPO_RESUME_DELIVER_POINTER:
                    mThread.update(true);
                    break;

                default:
            }
        }
    }

    /**
     * Starts itself in its constructor. run holds the thread's own monitor for the whole loop, but
     * wait releases it, so update and finish can get in. Requests are coalesced: two updates
     * before the thread wakes produce one handle call using the last mResume.
     */
    private class DeliverPointerThread extends Thread {
        private boolean mStop = false;
        private boolean mRequest = false;
        private boolean mResume = false;

        public DeliverPointerThread() {
            this.start();
        }

        synchronized public void finish() {
            mStop = true;
            notifyAll();
        }

        @Override
        public synchronized void run() {
            while (!mStop) {
                if (!mRequest) {
                    try {
                        // An interrupt is ignored; the loop simply re-checks mStop and mRequest.
                        this.wait();
                    } catch (InterruptedException e) {
                    }
                } else {
                    if (mRequest) {
                        // Cleared before handle, so an update that arrives afterwards triggers
                        // another pass.
                        mRequest = false;
                        handle();
                    }
                }
            }
            if(isDebuggable) Log.d(TAG, "DeliverPointerThread run stop!");
        }

        /**
         * Called only from run, which already holds this monitor, so taking the lock again is
         * re-entrant.
         */
        synchronized private void handle() {
            if (mResume) {
                OppoScreenShotUtil.resumeDeliverPointerEvent();
            } else {
                OppoScreenShotUtil.pauseDeliverPointerEvent();
            }
        }

        synchronized public void update(boolean resume) {
            mResume = resume;
            mRequest = true;
            notifyAll();
        }
    }
}
