/*
 * Receives input events from the system ex service through a binder callback and, while screen
 * hovering is supported and the keyguard is unlocked, hands pointer motion events to the drag
 * window policy under mLock. The policy is built with an ExHandler, and pause or resume message
 * codes that reach that handler are passed to a background DeliverPointerThread. That thread calls
 * OppoScreenShotUtil to pause or resume pointer delivery away from the main thread. onCreate
 * builds the handler, thread and policy before registering the callback, and onDestroy unregisters
 * first, then stops the thread and recycles the policy.
 */
package com.oppo.exserviceui;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.IOppoExInputCallBack;
import android.os.IOppoExService;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Slog;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.OppoScreenShotUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Service that registers with the OPPO ex service for input events
 * and forwards pointer motion events to the drag window policy.
 *
 */
public class OppoDragWindowService extends Service {
    private final static String TAG = "OppoDragWindowService";
    private static final boolean DEBUG = false;
    /**
     * Read once when the instance is built; only the property value "1" turns on the debug logs.
     */
    private final boolean isDebuggable = "1".equals(SystemProperties.get(OPPO_EX_DEBUGGABLE));

    private IOppoExService mExManager = null;
    private OppoDragWindowPolicy mDragWindowPolicy = null;
    private DeliverPointerThread mThread;
    private KeyguardManager mKeyguardManager;
    private Handler mHandler;
    /**
     * Message codes consumed by ExHandler; they are public so code holding the handler can post
     * them.
     */
    public static final int MSG_OPPO_PAUSE_DELIVER_POINTER = 10008;
    public static final int MSG_OPPO_RESUME_DELIVER_POINTER = 10009;
    /**
     * Shared by the binder thread that delivers input and by onDestroy, which recycles and nulls
     * the policy.
     */
    final Object mLock = new Object();
    private static final String OPPO_EX_DEBUGGABLE = "persist.sys.ex.service";
    /**
     * Static and set in onCreate from a missing system feature, so the value is shared
     * process-wide.
     */
    public static boolean sInCyanogenMod = false;
    private static final String OPPO_GESTURE_SCREEN_HOVERING = "oppo_gesture_screen_hovering";
    /**
     * When false, every incoming event is dropped in onInputEvent.
     */
    public static boolean sScreenHovering = false;
    private boolean mDragScreenEnabled = false;

    /**
     * IOppoExInputCallBack is for dragging screen.
     */
    private IOppoExInputCallBack.Stub mInputReceiver = new IOppoExInputCallBack.Stub() {
        @Override
            public void onInputEvent(InputEvent event) {
               if (isDebuggable) {
                   Log.d(TAG, "OppoExService  enableInputReceiver");
               }
               if (event instanceof MotionEvent) {
                   // Key events are already excluded by the instanceof check; this mask test keeps
                   // only motion from pointer-class sources such as a touchscreen.
                   if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                       MotionEvent motionEvent = (MotionEvent) event;
                       // Holding mLock stops onDestroy from recycling the policy between the null
                       // check and addPointerEvent.
                       synchronized (mLock) {
                           if (sScreenHovering && mDragWindowPolicy != null
                                   && !mKeyguardManager.isKeyguardLocked()) {
                               mDragWindowPolicy.addPointerEvent(motionEvent);
                           }
                       }
                   }
               }
           }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Feature flags are read only here, so a later change takes effect on the next onCreate.
        sInCyanogenMod = !getPackageManager().
                hasSystemFeature("oppo.sw.solution.device");
        sScreenHovering = getPackageManager().
                hasSystemFeature("oppo.screen.hovering.support");
        // The handler binds to the looper of the thread running onCreate, and must exist before
        // the policy that receives it.
        mHandler = new ExHandler();
        mThread = new DeliverPointerThread();
        mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        mDragWindowPolicy = new OppoDragWindowPolicy(this,mHandler);
        mExManager = IOppoExService.Stub.asInterface(ServiceManager.getService("OPPOExService"));
        try {
            // A failed registration is only logged; the service stays alive but receives no input.
            mExManager.registerInputEvent(mInputReceiver);
        } catch (RemoteException ex) {
            Slog.w(TAG, "Failing registerInputEvent", ex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (mExManager != null) {
            try {
                mExManager.unregisterInputEvent(mInputReceiver);
            } catch (RemoteException ex) {
                Slog.w(TAG, "Failing unregisterInputEvent", ex);
            }
        }
        // finish wakes the thread so its run loop sees mStop and exits.
        if (mThread != null) {
            mThread.finish();
            mThread = null;
        }
        // Taking mLock makes an in-progress onInputEvent finish before the policy is recycled.
        synchronized (mLock) {
            if(mDragWindowPolicy != null){
                mDragWindowPolicy.recycle();
                mDragWindowPolicy = null;
            }
        }
        super.onDestroy();

        ((OppoExServiceClientApp) getApplication()).killMyself();
    }

    /**
     * A single worker that coalesces requests: update overwrites mResume and sets mRequest, so
     * several updates before the thread wakes collapse into one handle call with the latest value.
     */
    private class DeliverPointerThread extends Thread {
        private boolean mStop = false;
        private boolean mRequest = false;
        private boolean mResume = false;

        public DeliverPointerThread() {
            start();
        }

        public synchronized void finish() {
            mStop = true;
            notifyAll();
        }

        @Override
        public synchronized void run() {
            while (true) {
                // mStop is checked before mRequest, so finish wins over a pending request.
                if (mStop) {
                    break;
                }

                if (!mRequest) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                    }
                    // An interrupt or wake-up just loops back to recheck both flags.
                    continue;
                }

                if (mRequest) {
                    mRequest = false;
                    handle();
                }
            }
            if (isDebuggable) {
                Log.d(TAG, "DeliverPointerThread run stop!");
            }
        }

        private synchronized void handle() {
            if (mResume) {
                OppoScreenShotUtil.resumeDeliverPointerEvent();
            } else {
                OppoScreenShotUtil.pauseDeliverPointerEvent();
            }
        }

        /**
         * Example: update(false) then update(true) before the thread wakes leaves mResume true, so
         * only resumeDeliverPointerEvent runs.
         */
        public synchronized void update(boolean resume) {
            mResume = resume;
            mRequest = true;
            notifyAll();
        }
    }

    private class ExHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Unknown codes are ignored.
            switch (msg.what) {
                case MSG_OPPO_PAUSE_DELIVER_POINTER:
                    mThread.update(false);
                    break;

                case MSG_OPPO_RESUME_DELIVER_POINTER:
                    mThread.update(true);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(mDragWindowPolicy != null){
            mDragWindowPolicy.onConfigChanged(newConfig);
        }
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        String opt;

        // With no arguments the dump writes nothing.
        if (args == null || args.length == 0) {
            return;
        }
        opt = args[0];
    }
}
