/*
 * Stand-in for the vendor window manager: whether the input method shows or a window is full
 * screen, and the magnification callbacks and spec that the window manager keeps for the display.
 */
package android.view;

import android.os.RemoteException;

public class IOppoWindowManagerImpl {
    public static boolean sInputShow = false;
    public static boolean sFullScreen = false;
    public static IMagnificationCallbacks sCallbacks = null;
    public static final MagnificationSpec sSpec = new MagnificationSpec();

    public boolean isInputShow() throws RemoteException {
        return sInputShow;
    }

    public boolean isFullScreen() throws RemoteException {
        return sFullScreen;
    }

    public void setMagnificationCallbacks(IMagnificationCallbacks callbacks) throws RemoteException {
        sCallbacks = callbacks;
    }

    public void setMagnificationSpec(MagnificationSpec spec) throws RemoteException {
        sSpec.setTo(spec);
    }
}
