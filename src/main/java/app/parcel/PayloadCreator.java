package app.parcel;

import a2.b_2;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class PayloadCreator implements Parcelable.Creator<ParcelPayload> {
    @Override
    public final ParcelPayload createFromParcel(Parcel parcel) {
        // Reads fields until the data position reaches end; ids 1 to 4 fill the constructor, and
        // any field absent from the parcel stays null or false.
        int end = b_2.u(parcel);
        String str = null;
        IBinder iBinder = null;
        boolean firstFlag = false;
        boolean secondFlag = false;
        while (parcel.dataPosition() < end) {
            int header = b_2.n(parcel);
            int fieldId = b_2.h(header);
            if (fieldId == 1) {
                str = b_2.c(parcel, header);
            } else if (fieldId == 2) {
                iBinder = b_2.o(parcel, header);
            } else if (fieldId == 3) {
                firstFlag = b_2.i(parcel, header);
            } else if (fieldId != 4) {
                b_2.t(parcel, header);
            } else {
                secondFlag = b_2.i(parcel, header);
            }
        }
        b_2.g(parcel, end);
        return new ParcelPayload(str, iBinder, firstFlag, secondFlag);
    }

    @Override
    public final ParcelPayload[] newArray(int i) {
        return new ParcelPayload[i];
    }
}
