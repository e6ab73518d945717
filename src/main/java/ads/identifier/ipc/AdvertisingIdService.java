/*
 * Binder interface for a remote service that returns an advertising ID and a tracking-limit flag.
 */
package ads.identifier.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {

    boolean queryAdTrackingLimited(boolean enabled) throws RemoteException;

    String getAdvertisingId() throws RemoteException;
}
