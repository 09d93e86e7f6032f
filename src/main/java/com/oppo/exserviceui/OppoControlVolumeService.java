/*
 * Turns two-finger vertical drags reported by the vendor input service into volume steps, and
 * shows each step on an overlay panel. onCreate builds the hidden panel window, registers
 * mInputReceiver with OPPOExService, then starts the input thread. The binder callback passes each
 * pointer motion event to mInputHandler, whose thread runs addPointerEvent. adjustVolume sets the
 * volume there and sends show messages to ExHandler on the main thread, which fills in and shows
 * the panel; lifting the last finger schedules a hide one second later. onDestroy unregisters,
 * removes the panel, stops the input thread and finally calls the application's killMyself.
 */
package com.oppo.exserviceui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IOppoExInputCallBack;
import android.os.IOppoExService;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Slog;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Two fingers swiped up raise, swiped down lower, the volume of the stream in use,
 * and the volume panel shows it.
 */
public class OppoControlVolumeService extends Service {
    private static final String TAG = "OppoControlVolumeService";

    private static final int MSG_OPPO_SHOW_VOLUME = 10010;
    private static final int MSG_OPPO_HIDE_VOLUME = 10011;
    private static final int HIDE_VOLUME_DELAY = 1000;
    /**
     * A drag is tracked only while exactly this many fingers are down, so adding a third finger
     * stops it.
     */
    private static final int VOLUME_POINTERS = 2;
    // the screen height is split into this many stretches, one volume step each
    private static final int VOLUME_STEPS_PER_SCREEN = 20;
    /**
     * Half-transparent black in ARGB, used for the volume text's shadow.
     */
    private static final int SHADOW_COLOR = 0x80000000;

    private IOppoExService mExService = null;
    private AudioManager mAudioManager = null;
    private WindowManager mWindowManager = null;
    private Handler mHandler = null;
    private HandlerThread mHandlerThread = null;
    private Handler mInputHandler = null;

    private View mVolumeView = null;
    private ImageView mVolumeType = null;
    private OppoVolumeProgress mVolumeProgress = null;
    private TextView mVolumeText = null;

    /**
     * mTracking and mLastY are read and written only by addPointerEvent on the input thread.
     */
    private boolean mTracking = false;
    /**
     * The average finger height from which the next step is measured; it moves by whole steps, so
     * a part of a step left over carries into the next move.
     */
    private float mLastY;
    private int mStepHeight;

    /**
     * Runs on a binder thread and passes on only pointer-class motion events. Events are dropped
     * while mInputHandler is null, which is before onCreate creates it and after onDestroy clears
     * it.
     */
    private IOppoExInputCallBack.Stub mInputReceiver = new IOppoExInputCallBack.Stub() {
        @Override
        public void onInputEvent(InputEvent event) {
            if (event instanceof MotionEvent
                    && (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                if (mInputHandler != null) {
                    Message msg = mInputHandler.obtainMessage();
                    msg.obj = event;
                    mInputHandler.sendMessage(msg);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Integer division: a screen 470 px tall gives steps of 23 px.
        mStepHeight = getResources().getDisplayMetrics().heightPixels / VOLUME_STEPS_PER_SCREEN;
        mHandler = new ExHandler();
        createVolumeView();

        mExService = IOppoExService.Stub.asInterface(ServiceManager.getService("OPPOExService"));
        try {
            // Registration comes before the input thread exists, so events that arrive in between
            // are dropped by the null check in mInputReceiver.
            mExService.registerInputEvent(mInputReceiver);
        } catch (RemoteException e) {
            Slog.w(TAG, "Failing registerInputEvent", e);
        }

        mHandlerThread = new HandlerThread("addPointerEvent");
        mHandlerThread.start();
        mInputHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Takes the service's lock, the same one onDestroy holds while clearing
                // mInputHandler. A message already taken from the queue therefore does not run
                // addPointerEvent once teardown has cleared the field.
                synchronized (OppoControlVolumeService.this) {
                    if (mInputHandler != null) {
                        addPointerEvent((MotionEvent) msg.obj);
                    }
                }
            }
        };
    }

    private void createVolumeView() {
        Resources res = getResources();
        mVolumeView = LayoutInflater.from(this).inflate(R.layout.volume_view, null);
        mVolumeType = mVolumeView.findViewById(R.id.volumeType);
        mVolumeProgress = mVolumeView.findViewById(R.id.volumeProgress);
        mVolumeText = mVolumeView.findViewById(R.id.volumeText);
        mVolumeText.setShadowLayer(res.getInteger(R.integer.config_volume_shadow_radius),
                res.getInteger(R.integer.config_volume_shadow_dx),
                res.getInteger(R.integer.config_volume_shadow_dy), SHADOW_COLOR);
        // The window is added once and afterwards only shown or hidden; it starts hidden.
        mVolumeView.setVisibility(View.GONE);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.type = WindowManager.LayoutParams.TYPE_SECURE_SYSTEM_OVERLAY;
        // Not focusable and not touchable, so the panel never takes the touches that drive it, nor
        // key focus from the app below.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.gravity = Gravity.CENTER;
        lp.setTitle("OppoVolumeView");
        mWindowManager.addView(mVolumeView, lp);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // On the input thread
    private void addPointerEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Any pointer down restarts measuring from the new average height. It tracks only
                // when exactly two fingers are down, so a third finger ends the drag.
                mTracking = event.getPointerCount() == VOLUME_POINTERS;
                mLastY = OppoThreePointersShotPolicy.averageY(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    float y = OppoThreePointersShotPolicy.averageY(event);
                    // Upward travel (y falling) raises the volume one step per whole step height.
                    // With 23 px steps, moving from 300 to 250 raises it twice and leaves mLastY
                    // at 254, so 4 px carry over.
                    for (; mLastY - y >= mStepHeight; mLastY -= mStepHeight) {
                        adjustVolume(1);
                    }
                    // Downward travel lowers the volume in the same way; for a given y only one of
                    // the two loops can run.
                    for (; y - mLastY >= mStepHeight; mLastY += mStepHeight) {
                        adjustVolume(-1);
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of two fingers stops the drag, but the hide is scheduled only when
                // the last finger goes up.
                mTracking = false;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                // The panel stays up for one second after the last finger lifts.
                mHandler.sendEmptyMessageDelayed(MSG_OPPO_HIDE_VOLUME, HIDE_VOLUME_DELAY);
                break;

            default:
                break;
        }
    }

    private int getActiveStream() {
        // A call outranks music, and music outranks the ringer, which is the fallback.
        if (mAudioManager.getMode() == AudioManager.MODE_IN_CALL) {
            return AudioManager.STREAM_VOICE_CALL;
        } else if (mAudioManager.isMusicActive()) {
            return AudioManager.STREAM_MUSIC;
        }
        return AudioManager.STREAM_RING;
    }

    private void adjustVolume(int direction) {
        int stream = getActiveStream();
        int max = mAudioManager.getStreamMaxVolume(stream);
        // Clamped to 0..max, so a step past either end leaves the volume unchanged but still shows
        // the panel.
        int volume = Math.max(0, Math.min(max, mAudioManager.getStreamVolume(stream) + direction));
        mAudioManager.setStreamVolume(stream, volume, 0);
        // A new step cancels a pending hide, so a panel that was about to disappear keeps showing.
        mHandler.removeMessages(MSG_OPPO_HIDE_VOLUME);
        // arg1 carries the stream and arg2 the level as a percent of max; for example, 7 of 15
        // gives 46.
        mHandler.obtainMessage(MSG_OPPO_SHOW_VOLUME, stream, volume * 100 / max).sendToTarget();
    }

    private int getVolumeIcon(int stream, int progress) {
        switch (stream) {
            case AudioManager.STREAM_VOICE_CALL:
                return R.drawable.volume_call;
            case AudioManager.STREAM_MUSIC:
                // Music at 0 percent gets the muted icon.
                return progress == 0 ? R.drawable.volume_media_none : R.drawable.volume_media;
            case AudioManager.STREAM_RING:
                // The ring stream's icon follows the ringer mode, not the level.
                switch (mAudioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        return R.drawable.volume_silent;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        return R.drawable.volume_vibrate;
                    default:
                        return R.drawable.volume_ring;
                }
            default:
                return R.drawable.volume_system;
        }
    }

    private int getVolumeName(int stream) {
        switch (stream) {
            case AudioManager.STREAM_VOICE_CALL:
                return R.string.oppo_volume_call;
            case AudioManager.STREAM_MUSIC:
                return R.string.oppo_volume_media;
            case AudioManager.STREAM_RING:
                return R.string.oppo_volume_ringtone;
            default:
                return R.string.oppo_volume_system;
        }
    }

    private class ExHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_OPPO_SHOW_VOLUME:
                    // Runs on the main thread, the only thread that touches the panel's views.
                    mVolumeType.setImageResource(getVolumeIcon(msg.arg1, msg.arg2));
                    mVolumeProgress.updateProgress(msg.arg2);
                    mVolumeText.setText(getVolumeName(msg.arg1));
                    mVolumeView.setVisibility(View.VISIBLE);
                    break;

                case MSG_OPPO_HIDE_VOLUME:
                    mVolumeView.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mExService != null) {
            try {
                mExService.unregisterInputEvent(mInputReceiver);
            } catch (RemoteException e) {
                Slog.w(TAG, "Failing unregisterInputEvent", e);
            }
        }

        if (mVolumeView != null) {
            // Removing the view frees the overlay window, and setting mVolumeView to null makes a
            // later call skip this step.
            mWindowManager.removeView(mVolumeView);
            mVolumeView = null;
        }

        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        // Clearing mInputHandler under the lock stops a message the input thread has already
        // taken. Emptying mHandler drops any pending show and hide messages.
        synchronized (this) {
            mInputHandler = null;
            mHandler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
        ((OppoExServiceClientApp) getApplication()).killMyself();
    }
}
