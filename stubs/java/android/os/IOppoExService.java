/* Stand-in for the vendor framework's binder interface of the OPPOExService (not to be had). */
package android.os;

/**
 * asInterface returns null for remote binders, where AIDL stubs return a proxy.
 */
public interface IOppoExService extends IInterface {
    void registerInputEvent(IOppoExInputCallBack callBack) throws RemoteException;

    void unregisterInputEvent(IOppoExInputCallBack callBack) throws RemoteException;

    abstract class Stub extends Binder implements IOppoExService {
        private static final String DESCRIPTOR = "android.os.IOppoExService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOppoExService asInterface(IBinder obj) {
            return obj == null ? null : (IOppoExService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
