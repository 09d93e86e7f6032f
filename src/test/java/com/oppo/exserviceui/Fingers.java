/*
 * Drives OPPOExService.dispatchInputEvent with the event order a touch screen produces.
 * Coordinates are flat x, y arrays, one pair per finger. down adds the fingers one by one, move
 * sends evenly spaced moves and returns the final positions, and lift removes fingers from the
 * last one back. swipe chains the three and then calls idle, which drains the other loopers before
 * the main looper. waitFor polls a condition, and countCalls installs a proxy system service that
 * counts calls to one named method.
 */
package com.oppo.exserviceui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.OPPOExService;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import android.os.IInterface;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

/** Test helper: touches as the touch screen hands them to OPPOExService. */
class Fingers {
    /**
     * Pointer ids equal their index. Down time and event time are the same instant, so a policy
     * comparing them sees 0 ms elapsed. SOURCE_TOUCHSCREEN includes the pointer class bit that the
     * volume service filters on.
     */
    static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Copies the first pointers pairs, shifted by dx, dy; for example {100,300,200,300} with one
     * pointer and no shift gives {100,300}.
     */
    static float[] moved(float[] xy, float dx, float dy, int pointers) {
        float[] to = new float[pointers * 2];
        for (int i = 0; i < to.length; i += 2) {
            to[i] = xy[i] + dx;
            to[i + 1] = xy[i + 1] + dy;
        }
        return to;
    }

    /** Fingers at xy put down one after the other; kept down for moves and lift(). */
    static void down(OPPOExService ex, float... xy) throws Exception {
        ex.dispatchInputEvent(event(MotionEvent.ACTION_DOWN, moved(xy, 0, 0, 1)));
        for (int n = 2; n <= xy.length / 2; n++) {
            // The nth finger has index n-1, placed in the action's pointer-index bits by the
            // shift, which binds before the or.
            ex.dispatchInputEvent(event(MotionEvent.ACTION_POINTER_DOWN | (n - 1) << 8,
                    moved(xy, 0, 0, n)));
        }
    }

    /** The fingers at xy move by dx, dy in the given number of steps. */
    static float[] move(OPPOExService ex, float dx, float dy, int steps, float... xy)
            throws Exception {
        for (int s = 1; s <= steps; s++) {
            // Each step moves a further fraction of the total; for example, dy -50 over 5 steps
            // gives -10, -20, ... -50.
            ex.dispatchInputEvent(event(MotionEvent.ACTION_MOVE,
                    moved(xy, dx * s / steps, dy * s / steps, xy.length / 2)));
        }
        return moved(xy, dx, dy, xy.length / 2);
    }

    static void lift(OPPOExService ex, float... xy) throws Exception {
        // Lifts from the highest index down, ending with ACTION_UP for the single finger left.
        for (int n = xy.length / 2; n > 1; n--) {
            ex.dispatchInputEvent(event(MotionEvent.ACTION_POINTER_UP | (n - 1) << 8,
                    moved(xy, 0, 0, n)));
        }
        ex.dispatchInputEvent(event(MotionEvent.ACTION_UP, moved(xy, 0, 0, 1)));
    }

    static void swipe(OPPOExService ex, float dx, float dy, int steps, float... xy)
            throws Exception {
        down(ex, xy);
        lift(ex, move(ex, dx, dy, steps, xy));
        idle();
    }

    /** Lets the services' input threads and then the main thread handle what they were sent. */
    static void idle() {
        // Input threads go first, so the messages they send to the main looper are already queued
        // when it is idled.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits a while for what another thread does. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 checks 10 ms apart, about two seconds, then one last check decides.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** Puts a system service in place that counts the calls of one of its methods. */
    static <T extends IInterface> AtomicInteger countCalls(String name, Class<T> type, String method) {
        AtomicInteger calls = new AtomicInteger();
        ShadowServiceManager.addBinderService(name, type, type.cast(Proxy.newProxyInstance(
                type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
                    // Every method call returns null; only calls whose name matches are counted.
                    calls.addAndGet(m.getName().equals(method) ? 1 : 0);
                    return null;
                })));
        return calls;
    }
}
