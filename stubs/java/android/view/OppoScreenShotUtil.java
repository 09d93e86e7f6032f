/* Stand-in for the vendor framework's switch that pauses or resumes pointer delivery to apps. */
package android.view;

public class OppoScreenShotUtil {
    private static volatile boolean sPaused = false;

    public static void pauseDeliverPointerEvent() {
        sPaused = true;
    }

    public static void resumeDeliverPointerEvent() {
        sPaused = false;
    }

    public static boolean isDeliverPointerPaused() {
        return sPaused;
    }
}
