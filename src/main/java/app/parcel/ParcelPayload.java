/*
 * Carries a string, a binder and two flags across a Parcel in the safe-parcel format.
 * writeToParcel writes them, and CREATOR, a PayloadCreator, reads them back into a new instance.
 */
package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A string, a binder and two flags, written as safe-parcel fields 1 to 4 in that order, as
 * PayloadCreator reads them.
 */
public final class ParcelPayload implements Parcelable {
    public static final Parcelable.Creator<ParcelPayload> CREATOR = new PayloadCreator();

    public final String str;
    public final IBinder iBinder;
    public final boolean firstFlag;
    public final boolean secondFlag;

    public ParcelPayload(String str, IBinder iBinder, boolean firstFlag, boolean secondFlag) {
        this.str = str;
        this.iBinder = iBinder;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // beginObjectHeader returns where the object's length slot sits. finishObjectHeader at the
        // end fills in the total size, so a reader knows where the object ends.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // With false as the last argument, a null str or iBinder writes no field at all, and the
        // reader keeps its default for it.
        SafeParcelWriter.writeString(parcel, 1, str, false);
        SafeParcelWriter.writeIBinder(parcel, 2, iBinder, false);
        SafeParcelWriter.writeBoolean(parcel, 3, firstFlag);
        SafeParcelWriter.writeBoolean(parcel, 4, secondFlag);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
