/*
 * Rebuilds a ParcelPayload from a Parcel in the SafeParcelable layout, where a header gives the
 * object's end and tagged fields follow until that end. Field ids 1 to 4 fill a string, a binder
 * and two booleans. Any other id is skipped, and absent fields stay null or false.
 */
package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class PayloadCreator implements Parcelable.Creator<ParcelPayload> {
    @Override
    public final ParcelPayload createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        IBinder iBinder = null;
        boolean firstFlag = false;
        boolean secondFlag = false;
        // A repeated field id overwrites the earlier value. ensureAtEnd then checks that reading
        // stopped exactly at end.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                str = SafeParcelReader.createString(parcel, header);
            } else if (fieldId == 2) {
                iBinder = SafeParcelReader.readIBinder(parcel, header);
            } else if (fieldId == 3) {
                firstFlag = SafeParcelReader.readBoolean(parcel, header);
            } else if (fieldId != 4) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                secondFlag = SafeParcelReader.readBoolean(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ParcelPayload(str, iBinder, firstFlag, secondFlag);
    }

    @Override
    public final ParcelPayload[] newArray(int size) {
        return new ParcelPayload[size];
    }
}
