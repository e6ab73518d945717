package ads.identifier.ipc;

import android.os.Parcel;

/** Booleans travel as ints in the binder protocol. */
final class ParcelHelper {

    static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}
