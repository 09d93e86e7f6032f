/*
 * Drives OppoDragWindowService through the fake OPPOExService mEx, which Fingers feeds with
 * touches. Each test reads the outcome from three places: the broadcasts the app sent, the
 * persist.sys.oppo.* properties, and the static magnification state of the IOppoWindowManagerImpl
 * stub. start() turns on SWITCHES[3] before runServices, and mService comes from the map that
 * runServices fills. animate() follows each gesture so that delayed main-looper work lands before
 * the asserts.
 */
package com.oppo.exserviceui;

import static com.oppo.exserviceui.ExServiceExample.SWITCHES;
import static com.oppo.exserviceui.ExServiceExample.host;
import static com.oppo.exserviceui.ExServiceExample.runServices;
import static com.oppo.exserviceui.ExServiceExample.setSwitch;
import static com.oppo.exserviceui.Fingers.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IOppoExInputCallBack;
import android.os.IOppoExService;
import android.os.Looper;
import android.os.OPPOExService;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.IOppoWindowManagerImpl;

import com.android.internal.statusbar.IStatusBarService;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OppoDragWindowServiceTest {
    // the screen is 320 x 470: the small window sits 0.3 x 470 from the top
    private static final int Y_OFFSET = (int) (470 * (1.0f - 0.7f));
    private final Application mApp = RuntimeEnvironment.getApplication();
    private OPPOExService mEx;
    private Service mService;

    @Before
    public void start() throws Exception {
        // These stub fields are static and can carry a dragged state over from an earlier test;
        // clearing them makes assertDragged(false) true before any gesture.
        IOppoWindowManagerImpl.sCallbacks = null;
        IOppoWindowManagerImpl.sSpec.scale = 1;
        mEx = host();
        setSwitch(SWITCHES[3], 1);
        Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
        runServices(running);
        mService = running.get(OppoDragWindowService.class).get();
    }

    private static void animate() {
        // Runs the main-looper messages due within the next second, so delayed steps have finished
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private int sent(String action) {
        // Counts every matching broadcast since the test began, not only new ones; calling equals
        // on action keeps intents without an action from matching.
        return (int) shadowOf(mApp).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).count();
    }

    /** A swipe up and to the right from the bottom-left corner. */
    private void enterDrag() throws Exception {
        swipe(mEx, 100, -200, 30, 10, 460);
        animate();
    }

    private void assertDragged(boolean dragged) {
        assertEquals(dragged ? "2" : "0", SystemProperties.get("persist.sys.oppo.dragstate"));
        assertEquals(dragged ? 0.7f : 1f, IOppoWindowManagerImpl.sSpec.scale, 0.001f);
        // instanceof is false for null, so the undragged case also accepts cleared callbacks.
        assertEquals(dragged, IOppoWindowManagerImpl.sCallbacks instanceof OppoScreenDrager);
    }

    @Test
    public void cornerSwipeShrinksTheScreenAndBackButtonRestoresIt() throws Exception {
        enterDrag();
        assertEquals(1, sent(OppoDragWindowPolicy.START_DRAG_WINDOW));
        // As OppoScreenDragUtil reads it, fields 1 to 3 are offset x 0, offset y 141 and scale
        // 0.7.
        assertEquals("2,0," + Y_OFFSET + ",0.7", SystemProperties.get("persist.sys.oppo.screendrag"));
        assertDragged(true);
        // A one-step touch at (40, 101), 40 pixels above the shrunk window's top, is expected to
        // end the drag.
        swipe(mEx, 0, 0, 1, 40, Y_OFFSET - 40);
        animate();
        assertEquals(1, sent(OppoDragWindowPolicy.EXIT_DRAG_WINDOW));
        assertNull(IOppoWindowManagerImpl.sCallbacks);
        assertDragged(false);
    }

    @Test
    public void noDragFromTheMiddleWithTwoFingersInFullScreenOrWithTheButton() throws Exception {
        // None of the four attempts before the button is turned off may send START_DRAG_WINDOW: a
        // start at x 160, a second pointer at (300, 300), full screen, and ss_s_btn_enabled, which
        // shows the hint toast instead.
        swipe(mEx, 0, -200, 30, 160, 460);
        swipe(mEx, 100, -200, 30, 10, 460, 300, 300);
        IOppoWindowManagerImpl.sFullScreen = true;
        enterDrag();
        IOppoWindowManagerImpl.sFullScreen = false;
        Settings.System.putInt(mApp.getContentResolver(), "ss_s_btn_enabled", 1);
        enterDrag();
        assertEquals(mApp.getString(R.string.oppo_screen_toast_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent(OppoDragWindowPolicy.START_DRAG_WINDOW));
        Settings.System.putInt(mApp.getContentResolver(), "ss_s_btn_enabled", 0);
        enterDrag();
        assertDragged(true);
    }

    @Test
    public void keyExitScreenOffAndLandscapeEndTheDrag() throws Exception {
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        String[] exits = {"com.oppo.intent.action.KEY_EXIT_DRAG_WINDOW", Intent.ACTION_SCREEN_OFF, null};
        // A null entry stands for turning to landscape; because sent counts from the test's start,
        // the expected exit count grows by one per round.
        for (int i = 0; i < exits.length; i++) {
            enterDrag();
            assertDragged(true);
            if (exits[i] != null) {
                mApp.sendBroadcast(new Intent(exits[i]));
            } else {
                mService.onConfigurationChanged(landscape);
            }
            animate();
            assertEquals(i + 1, sent(OppoDragWindowPolicy.EXIT_DRAG_WINDOW));
            assertDragged(false);
        }
    }

    @Test
    public void restartedServiceRestoresTheDrag() {
        // These are the properties a dragged session leaves behind; the new service must read them
        // back and apply the drag without any gesture.
        SystemProperties.set("persist.sys.oppo.dragstate", "2");
        SystemProperties.set("persist.sys.oppo.screendrag", "2,0," + Y_OFFSET + ",0.7");
        Robolectric.buildService(OppoDragWindowService.class).create();
        animate();
        assertDragged(true);
    }

    @Test
    public void touchArrivingAsTheServiceRegistersIsHandled() {
        // This fake delivers a down event before registerInputEvent returns, and the test passes
        // if create() throws nothing; the override declares no checked exception, so
        // RemoteException is rethrown as AssertionError.
        OPPOExService touching = new OPPOExService() {
            @Override
            public void registerInputEvent(IOppoExInputCallBack callBack) {
                super.registerInputEvent(callBack);
                try {
                    dispatchInputEvent(Fingers.event(MotionEvent.ACTION_DOWN, 10, 460));
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }
        };
        ShadowServiceManager.addBinderService("OPPOExService", IOppoExService.class, touching);
        Robolectric.buildService(OppoDragWindowService.class).create();
    }

    @Test
    public void swipeOnTheTopEdgeExpandsTheNotifications() throws Exception {
        AtomicInteger expanded = Fingers.countCalls(Context.STATUS_BAR_SERVICE,
                IStatusBarService.class, "expandNotificationsPanel");
        enterDrag();
        // A swipe starting at y 141, the top edge of the shrunk window, should open the
        // notification panel while the drag stays on.
        swipe(mEx, 100, 0, 5, 40, Y_OFFSET);
        assertTrue(expanded.get() > 0);
        assertDragged(true);
    }
}
