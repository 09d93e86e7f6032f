/*
 * Tests OppoThreePointersShotService against a fake SystemUI screenshot service bound through
 * Robolectric. Three fingers down pause pointer delivery and show the tips view. A long enough
 * move then sends one screenshot request, after which the service unbinds, hides the tips and
 * resumes delivery.
 */
package com.oppo.exserviceui;

import static com.oppo.exserviceui.ExServiceExample.SWITCHES;
import static com.oppo.exserviceui.ExServiceExample.host;
import static com.oppo.exserviceui.ExServiceExample.runServices;
import static com.oppo.exserviceui.ExServiceExample.setSwitch;
import static com.oppo.exserviceui.Fingers.idle;
import static com.oppo.exserviceui.Fingers.swipe;
import static com.oppo.exserviceui.Fingers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.OPPOExService;
import android.os.RemoteException;
import android.view.OppoScreenShotUtil;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OppoThreePointersShotServiceTest {
    /**
     * Three pointers in a row at y 100.
     */
    private static final float[] THREE = {80, 100, 160, 100, 240, 100};
    private final Application mApp = RuntimeEnvironment.getApplication();
    private OPPOExService mEx;
    private View mTips;
    /**
     * Counted on the main looper by the fake SystemUI handler, one per request.
     */
    private int mShots = 0;

    @Before
    public void start() throws Exception {
        mEx = host();
        // SystemUI's screenshot service: counts the requests and answers each
        Handler systemUi = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mShots++;
                try {
                    // The reply through replyTo lets the service finish the request; a message
                    // without replyTo would fail here with NullPointerException.
                    msg.replyTo.send(Message.obtain());
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }
        };
        // Makes bindService to SystemUI's TakeScreenshotService connect to the messenger, so
        // requests reach the handler above.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName("com.android.systemui",
                "com.android.systemui.screenshot.TakeScreenshotService"), new Messenger(systemUi).getBinder());
        setSwitch(SWITCHES[1], 1);
        Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
        runServices(running);
        // mTipsView is private, so it is read by reflection.
        mTips = ReflectionHelpers.getField(running.get(OppoThreePointersShotService.class).get(), "mTipsView");
    }

    @Test
    public void threeFingersDownTakeOneScreenshot() throws Exception {
        Fingers.down(mEx, THREE);
        idle();
        // The flag lives in the OppoScreenShotUtil stub; waitFor gives it time to be set.
        assertTrue(waitFor(OppoScreenShotUtil::isDeliverPointerPaused));
        assertEquals(View.VISIBLE, mTips.getVisibility());
        // The three pointers move 150 in y over 5 steps before lifting; a move of 50, as in the
        // other test, is too short.
        Fingers.lift(mEx, Fingers.move(mEx, 0, 150, 5, THREE));
        idle();
        assertEquals(1, mShots);
        // One unbound connection shows the service let go of SystemUI after the reply.
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
        assertEquals(View.INVISIBLE, mTips.getVisibility());
        assertTrue(waitFor(() -> !OppoScreenShotUtil.isDeliverPointerPaused()));
    }

    private void broadcast(String action, String extra, int value) {
        // idle() lets the receiver take the mode change before the next swipe.
        mApp.sendBroadcast(new Intent(action).putExtra(extra, value));
        idle();
    }

    @Test
    public void noScreenshotOffInCameraOrGuideModeOrWithTwoFingersOrShortSwipe() throws Exception {
        // Five swipes must send nothing: switch off, camera mode, gesture guide mode, two pointers
        // and a 50 move. The final 150 swipe then proves the same setup does take a screenshot.
        setSwitch(SWITCHES[1], 0);
        swipe(mEx, 0, 150, 5, THREE);
        setSwitch(SWITCHES[1], 1);
        broadcast("android.intent.action.CAMERA_MODE_CHANGE", "iscameramode", 1);
        swipe(mEx, 0, 150, 5, THREE);
        broadcast("android.intent.action.CAMERA_MODE_CHANGE", "iscameramode", 0);
        broadcast("oppo.intent.action.GESTUREGUIDE_MODE_CHANGE", "isInGestureGuideMode", 1);
        swipe(mEx, 0, 150, 5, THREE);
        broadcast("oppo.intent.action.GESTUREGUIDE_MODE_CHANGE", "isInGestureGuideMode", 0);
        swipe(mEx, 0, 150, 5, 80, 100, 160, 100);
        swipe(mEx, 0, 50, 5, THREE);
        assertEquals(0, mShots);
        swipe(mEx, 0, 150, 5, THREE);
        assertEquals(1, mShots);
    }
}
