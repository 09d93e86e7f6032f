/* Stand-in for the window manager's magnification callback interface, gone from SDK 35. */
package android.view;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IMagnificationCallbacks extends IInterface {
    abstract class Stub extends Binder implements IMagnificationCallbacks {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
