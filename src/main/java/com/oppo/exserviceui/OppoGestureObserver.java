/*
 * Turns four integer switches in Settings.System into start or stop calls for four services, one
 * service per switch. observe registers this observer on all four setting URIs and then syncs
 * once. Each later change to any of them reaches onChange, which re-reads all four. A cached value
 * per switch makes each service get started or stopped only when its own switch changes. stopAll
 * stops all four services without consulting the cache.
 */
package com.oppo.exserviceui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

public class OppoGestureObserver extends ContentObserver {
    private static final String OPPO_SMART_APPERCEIVE_DOUBLE_VOLUME = "oppo_double_finger_control_volume_enabled";
    private static final String OPPO_SMART_SCREEN_CAPTURE = "oppo_smart_apperceive_screen_capture";
    private static final String OPPO_SMART_BLANK_SCREEN_MULTI_TOUCH_CAMERA = "oppo_blank_screen_multi_touch_camera_enabled";
    private static final String OPPO_GESTURE_SCREEN_HOVERING = "oppo_gesture_screen_hovering";
    /**
     * Caches start at 0, the same default getInt uses, so a first sync with unset or 0 switches
     * does nothing. Only a 1 starts a service.
     */
    private int mVolumeControlValue = 0;
    private int mPointerScreenCaptureValue = 0;
    private int mPointerLaunchCameraValue = 0;
    private int mDragScreenValue = 0;
    private Context mContext;

    public OppoGestureObserver(Context context, Handler handler) {
        // With a null handler, onChange is delivered on a binder thread instead of being posted to
        // a looper.
        super(handler);
        mContext = context;
    }

    void observe() {
        ContentResolver resolver = mContext.getContentResolver();
        resolver.registerContentObserver(Settings.System
                .getUriFor(OPPO_SMART_APPERCEIVE_DOUBLE_VOLUME), false, this);
        resolver.registerContentObserver(Settings.System
                .getUriFor(OPPO_SMART_SCREEN_CAPTURE), false, this);
        resolver.registerContentObserver(Settings.System
                .getUriFor(OPPO_SMART_BLANK_SCREEN_MULTI_TOUCH_CAMERA), false,
                this);
        resolver.registerContentObserver(Settings.System
                .getUriFor(OPPO_GESTURE_SCREEN_HOVERING), false, this);

        // Registration reports only future changes, so this initial pass starts services for
        // switches that are already 1.
        updateService();
    }

    @Override
    public void onChange(boolean selfChange) {
        // selfChange is ignored, and the changed URI is not used, so every change re-checks all
        // four switches.
        updateService();
    }

    private void updateService() {
        ContentResolver resolver = mContext.getContentResolver();

        int volumeControlEnabled = Settings.System.getInt(resolver,
                OPPO_SMART_APPERCEIVE_DOUBLE_VOLUME, 0);
        // A value other than 0 or 1 updates the cache but neither starts nor stops the service.
        // For example, a cache of 1 followed by 2 leaves the service running with cache 2. A later
        // 0 then differs from the cache and stops it.
        if (mVolumeControlValue != volumeControlEnabled) {
            if (volumeControlEnabled == 1) {
                mContext.startService(new Intent(mContext,
                        OppoControlVolumeService.class));
            } else if (volumeControlEnabled == 0) {
                mContext.stopService(new Intent(mContext,
                        OppoControlVolumeService.class));
            }
            mVolumeControlValue = volumeControlEnabled;
        }
        int pointerScreenCaptureEnabled = Settings.System.getInt(resolver,
                OPPO_SMART_SCREEN_CAPTURE, 0);
        if (mPointerScreenCaptureValue != pointerScreenCaptureEnabled) {
            if (pointerScreenCaptureEnabled == 1) {
                mContext.startService(new Intent(mContext,
                        OppoThreePointersShotService.class));
            } else if (pointerScreenCaptureEnabled == 0) {
                mContext.stopService(new Intent(mContext,
                        OppoThreePointersShotService.class));
            }
            mPointerScreenCaptureValue = pointerScreenCaptureEnabled;
        }
        int pointerLaunchCameraEnabled = Settings.System.getInt(resolver,
                OPPO_SMART_BLANK_SCREEN_MULTI_TOUCH_CAMERA, 0);
        if (mPointerLaunchCameraValue != pointerLaunchCameraEnabled) {
            if (pointerLaunchCameraEnabled == 1) {
                mContext.startService(new Intent(mContext,
                        OppoStartCameraService.class));
            } else if (pointerLaunchCameraEnabled == 0) {
                mContext.stopService(new Intent(mContext,
                        OppoStartCameraService.class));
            }
            mPointerLaunchCameraValue = pointerLaunchCameraEnabled;
        }
        int dragScreenEnabled = Settings.System.getInt(resolver,
                OPPO_GESTURE_SCREEN_HOVERING, 0);
        if (mDragScreenValue != dragScreenEnabled) {
            if (dragScreenEnabled == 1) {
                mContext.startService(new Intent(mContext,
                        OppoDragWindowService.class));
            } else if (dragScreenEnabled == 0) {
                mContext.stopService(new Intent(mContext,
                        OppoDragWindowService.class));
            }
            mDragScreenValue = dragScreenEnabled;
        }
    }

    /**
     * The cached values are not reset here, so a later sync whose switch still matches its cache
     * will not restart that service.
     */
    public void stopAll() {
        mContext.stopService(new Intent(mContext, OppoControlVolumeService.class));
        mContext.stopService(new Intent(mContext, OppoThreePointersShotService.class));
        mContext.stopService(new Intent(mContext, OppoStartCameraService.class));
        mContext.stopService(new Intent(mContext, OppoDragWindowService.class));
    }
}
