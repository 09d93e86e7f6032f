/*
 * Tests OppoStartCameraService by counting IPowerManager.wakeUp calls and the activities the app
 * starts. Setup turns the screen off and the camera switch on. Each test then changes one
 * condition at a time before sending touches to mEx.
 */
package com.oppo.exserviceui;

import static com.oppo.exserviceui.ExServiceExample.SWITCHES;
import static com.oppo.exserviceui.ExServiceExample.host;
import static com.oppo.exserviceui.ExServiceExample.runServices;
import static com.oppo.exserviceui.ExServiceExample.setSwitch;
import static com.oppo.exserviceui.Fingers.idle;
import static com.oppo.exserviceui.Fingers.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.IPowerManager;
import android.os.OPPOExService;
import android.os.PowerManager;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OppoStartCameraServiceTest {
    /**
     * Two pointers, at (100, 300) and (200, 300).
     */
    private static final float[] TWO = {100, 300, 200, 300};
    private final Application mApp = RuntimeEnvironment.getApplication();
    private OPPOExService mEx;
    private AtomicInteger mWakeUps;

    @Before
    public void start() throws Exception {
        mEx = host();
        mWakeUps = Fingers.countCalls(Context.POWER_SERVICE, IPowerManager.class, "wakeUp");
        shadowOf(mApp.getSystemService(PowerManager.class)).setIsInteractive(false);
        setSwitch(SWITCHES[2], 1);
        runServices(new HashMap<>());
    }

    /**
     * Takes at most one started activity and fails if a second one was queued, so a doubled camera
     * start shows up here; null means none started.
     */
    private String camera() {
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertNull(shadowOf(mApp).getNextStartedActivity());
        return started == null ? null : started.getAction();
    }

    @Test
    public void twoFingersOnTheBlankScreenWakeItAndStartTheCameraOnce() throws Exception {
        // Three pointer positions go down and lift, yet exactly one wake-up and one camera start
        // are expected.
        Fingers.down(mEx, 100, 300, 200, 300, 300, 300);
        Fingers.lift(mEx, 100, 300, 200, 300, 300, 300);
        idle();
        assertEquals(1, mWakeUps.get());
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, camera());
    }

    @Test
    public void nothingWithScreenOnOneFingerSwitchOffOrInCamera() throws Exception {
        // All four swipes below must leave no activity and no wake-up: one finger, screen on,
        // switch off, and camera mode reported by broadcast.
        swipe(mEx, 0, 0, 1, 100, 300);
        shadowOf(mApp.getSystemService(PowerManager.class)).setIsInteractive(true);
        swipe(mEx, 0, 0, 1, TWO);
        shadowOf(mApp.getSystemService(PowerManager.class)).setIsInteractive(false);
        setSwitch(SWITCHES[2], 0);
        swipe(mEx, 0, 0, 1, TWO);
        setSwitch(SWITCHES[2], 1);
        mApp.sendBroadcast(new Intent("android.intent.action.CAMERA_MODE_CHANGE").putExtra("iscameramode", 1));
        // Lets the broadcast reach its receiver before the next swipe.
        idle();
        swipe(mEx, 0, 0, 1, TWO);
        assertNull(camera());
        assertEquals(0, mWakeUps.get());
    }

    @Test
    public void lockedKeyguardGetsTheSecureCamera() throws Exception {
        // A locked keyguard should switch the action to the secure still-image camera.
        shadowOf(mApp.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        swipe(mEx, 0, 0, 1, TWO);
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE, camera());
    }
}
