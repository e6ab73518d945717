/*
 * Shared base for binder proxies. It holds the remote binder and an interface token, builds
 * request parcels stamped with that token, and runs a transaction whose reply parcel is handed
 * back to the caller.
 */
package ads.identifier.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IdServiceProxyBase implements IInterface {

    private final IBinder mBinder;
    private final String mDescriptor;

    protected IdServiceProxyBase(IBinder remote, String descriptor) {
        mBinder = remote;
        mDescriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    @Override
    public final IBinder asBinder() {
        return mBinder;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(mDescriptor);
        return data;
    }

    protected final Parcel transactAndRead(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            mBinder.transact(code, data, reply, 0);
            // readException rethrows any exception the remote side wrote into the reply, so
            // callers read results only from calls that succeeded.
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }
}
