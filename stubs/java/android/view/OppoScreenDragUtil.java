/* Stand-in for the vendor framework's view of the dragged screen, read from persist.sys.oppo.screendrag. */
package android.view;

import android.os.SystemProperties;

public class OppoScreenDragUtil {
    private static String[] values() {
        return SystemProperties.get("persist.sys.oppo.screendrag", "0,0,0,1").split(",");
    }

    public static int getOffsetX() {
        return Integer.parseInt(values()[1]);
    }

    public static int getOffsetY() {
        return Integer.parseInt(values()[2]);
    }

    public static float getScale() {
        return Float.parseFloat(values()[3]);
    }
}
