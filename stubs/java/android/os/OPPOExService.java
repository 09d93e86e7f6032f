/*
 * Stand-in for the vendor input service "OPPOExService": it keeps the registered callbacks and
 * hands each input event it is given to them, as the touch screen would.
 */
package android.os;

import android.view.InputEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OPPOExService extends IOppoExService.Stub {
    private final List<IOppoExInputCallBack> mCallBacks = new CopyOnWriteArrayList<>();

    @Override
    public void registerInputEvent(IOppoExInputCallBack callBack) {
        mCallBacks.add(callBack);
    }

    @Override
    public void unregisterInputEvent(IOppoExInputCallBack callBack) {
        mCallBacks.remove(callBack);
    }

    public void dispatchInputEvent(InputEvent event) throws RemoteException {
        for (IOppoExInputCallBack callBack : mCallBacks) {
            callBack.onInputEvent(event);
        }
    }
}
