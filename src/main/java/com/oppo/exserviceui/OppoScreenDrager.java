/*
 * Turns the window manager's magnification transform on and off for screen dragging through an
 * IOppoWindowManagerImpl wrapper. The start and restore calls register this object as the
 * magnification callbacks, and the exit call unregisters it. All three skip that registration when
 * the accessibility display magnification setting reads 1. setTransformation sends a scale and
 * offsets as a MagnificationSpec. Every RemoteException from the wrapper is caught and ignored.
 */
package com.oppo.exserviceui;

import android.content.Context;
import android.graphics.Region;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.IMagnificationCallbacks;
import android.view.IOppoWindowManagerImpl;
import android.view.MagnificationSpec;
import android.view.WindowManager;

public class OppoScreenDrager extends IMagnificationCallbacks.Stub {
    private static final String LOG_TAG = OppoScreenDrager.class.getSimpleName();
    private Context mContext = null;
    private final IOppoWindowManagerImpl mWindowManagerService = new IOppoWindowManagerImpl();
    /**
     * Becomes true after a registration attempt even if the remote call threw.
     * setTransformationExit reads it to decide whether to unregister.
     */
    private boolean mHasSetCallbacks = false;
    private final WindowManager mWindowManager;
    private boolean mCanTransformation = false;
    private static final boolean DEBUG_VIEWPORT_WINDOW = false;

    public OppoScreenDrager(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setTransformationStart() {
        // When accessibility magnification reads 1, no registration happens, but
        // mCanTransformation is still set to true below.
        if (readDisplayMagnificationEnabledSetting() == false) {
            try {
                // A second start while already registered does not call the window manager again.
                if (mHasSetCallbacks == false) {
                    mWindowManagerService.setMagnificationCallbacks(this);
                }
            } catch ( RemoteException e ) {
            }
            mHasSetCallbacks = true;
        }
        mCanTransformation = true;
    }

    public void setTransformationRestore() {
        if (readDisplayMagnificationEnabledSetting() == false) {
            try {
                // Clearing and then setting again forces a fresh registration even when
                // mHasSetCallbacks is already true, unlike setTransformationStart.
                mWindowManagerService.setMagnificationCallbacks(null);
                mWindowManagerService.setMagnificationCallbacks(this);
            } catch ( RemoteException e ) {
            }
            mHasSetCallbacks = true;
        }
        mCanTransformation = true;
    }

    public void setTransformationExit() {
        mCanTransformation = false;
        // Unregisters only when this object was registered and accessibility magnification is off.
        if (mHasSetCallbacks == true && readDisplayMagnificationEnabledSetting() == false) {
            try {
                mWindowManagerService.setMagnificationCallbacks(null);
            } catch ( RemoteException e ) {
            }
            mHasSetCallbacks = false;
        }
    }

    private boolean readDisplayMagnificationEnabledSetting() {
        boolean open = false;
        try {
            // The third argument is the user handle, so this reads user 0's value. A missing
            // setting throws, and the result stays false.
            if (Settings.Secure.getIntForUser(mContext.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_DISPLAY_MAGNIFICATION_ENABLED,
                    0) == 1) {
                open = true;
            } else {
                open = false;
            }
        } catch ( Settings.SettingNotFoundException e ) {
            e.printStackTrace();
        }
        return open;
    }

    /**
     * The callback methods are empty, so magnification events from the window manager cause no
     * action here.
     */
    public void onRotationChanged(final int rotation) {
    }

    public void onMagnifedBoundsChanged(final Region bounds) {
    }

    public void onRectangleOnScreenRequested(final int left, final int top, final int right,
            final int bottom) {
    }

    public void onUserContextChanged() {
    }

    public void onDestroy() {
    }

    /**
     * A new spec is built for each call, holding the values as given. For example, scale 2 with
     * offsets (-100, -50) is sent exactly as those three numbers.
     */
    public void setTransformation(float offsetX, float offsetY, float scale) {
        try {
            MagnificationSpec spec = new MagnificationSpec();
            spec.scale = scale;
            spec.offsetX = offsetX;
            spec.offsetY = offsetY;
            mWindowManagerService.setMagnificationSpec(spec);
        } catch ( RemoteException e ) {
        }
    }

    public void setTransformation(MagnificationSpec spec) {
        try {
            mWindowManagerService.setMagnificationSpec(spec);
        } catch ( RemoteException e ) {
        }
    }
}
