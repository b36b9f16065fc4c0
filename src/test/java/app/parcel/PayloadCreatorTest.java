/*
 * Checks that PayloadCreator reads back, field by field, what ParcelPayload writes. Also checks
 * that it copes with fields it does not know and fields that are absent.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayloadCreatorTest {

    @Test
    public void payloadRoundTripsThroughAParcel() {
        Binder binder = new Binder();
        Parcel parcel = Parcel.obtain();
        new ParcelPayload("text", binder, true, false).writeToParcel(parcel, 0);
        // Reading starts at the current position, so it is reset to the start of the written data.
        parcel.setDataPosition(0);

        ParcelPayload read = ParcelPayload.CREATOR.createFromParcel(parcel);

        assertEquals("text", read.str);
        assertSame(binder, read.iBinder);
        assertTrue(read.firstFlag);
        assertFalse(read.secondFlag);
        // The read position must end exactly at the data's end, which shows the reader consumed
        // the whole object and nothing more.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }

    @Test
    public void unknownFieldIsSkipped() {
        Parcel parcel = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // Field 9 means nothing to the payload and must be skipped. Fields 1 to 3 are never
        // written, so str stays null and firstFlag false.
        SafeParcelWriter.writeString(parcel, 9, "ignored", false);
        SafeParcelWriter.writeBoolean(parcel, 4, true);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);

        ParcelPayload read = new PayloadCreator().createFromParcel(parcel);

        assertEquals(null, read.str);
        assertFalse(read.firstFlag);
        assertTrue(read.secondFlag);
    }
}
