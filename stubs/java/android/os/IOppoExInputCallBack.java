/* Stand-in for the vendor framework's binder interface through which OPPOExService hands on input events. */
package android.os;

import android.view.InputEvent;

public interface IOppoExInputCallBack extends IInterface {
    void onInputEvent(InputEvent event) throws RemoteException;

    abstract class Stub extends Binder implements IOppoExInputCallBack {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
