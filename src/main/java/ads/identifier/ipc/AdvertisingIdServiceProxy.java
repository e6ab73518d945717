/*
 * Client-side proxy that encodes calls to the advertising ID service into parcels and sends them
 * through the shared base class. Transaction code 1 fetches the ID string and code 2 fetches the
 * tracking-limit flag.
 */
package ads.identifier.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends IdServiceProxyBase
        implements AdvertisingIdService {

    AdvertisingIdServiceProxy(IBinder target) {
        super(target, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean queryAdTrackingLimited(boolean enabled)
            throws RemoteException {
        Parcel request = obtainRequestParcel();
        ParcelHelper.writeBoolean(request, true);
        // The base sends the request, recycles it and returns the reply, which this method must
        // recycle once the result is read.
        Parcel response = transactAndRead(2, request);
        boolean limited = ParcelHelper.readBoolean(response);
        response.recycle();
        return limited;
    }

    @Override
    public final String getAdvertisingId() throws RemoteException {
        Parcel response = transactAndRead(1,
                obtainRequestParcel());
        String id = response.readString();
        response.recycle();
        return id;
    }

}
