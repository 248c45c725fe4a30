/*
 * Checks PreferenceStore's typed get and put helpers against the application's preferences under
 * Robolectric. Doubles must round-trip exactly, and reading a key under the wrong type must return
 * the caller's default instead of failing.
 */
package com.cyratro.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aDoubleComesBackBitForBit() {
        // Built from a raw bit pattern, and paired with negative zero, because -0.0 == 0.0 under a
        // numeric compare. The assertions compare raw long bits so that any change in the stored
        // bits is caught.
        double value = Double.longBitsToDouble(0x7ff8000000000123L);
        assertTrue(PreferenceStore.putDouble(context, PreferenceStore.LATITUDE_KEY, value));
        assertTrue(PreferenceStore.putDouble(context, PreferenceStore.LONGITUDE_KEY, -0.0));

        assertEquals(0x7ff8000000000123L,
                Double.doubleToRawLongBits(PreferenceStore.getDouble(context, PreferenceStore.LATITUDE_KEY, 0)));
        assertEquals(Double.doubleToRawLongBits(-0.0),
                Double.doubleToRawLongBits(PreferenceStore.getDouble(context, PreferenceStore.LONGITUDE_KEY, 1)));
        // A key that was never written returns the default.
        assertEquals(2.5, PreferenceStore.getDouble(context, "missing", 2.5), 0);
    }

    @Test
    public void aKeyOfAnotherTypeGivesTheDefault() {
        PreferenceStore.putString(context, PreferenceStore.ACCURACY_KEY, "high");
        PreferenceStore.putFloat(context, PreferenceStore.LOCATION_CHANGE_KEY, 1.5f);

        // ACCURACY_KEY holds a String and LOCATION_CHANGE_KEY holds a float. Reading either as
        // double, long or String gives the supplied default, while the matching getFloat still
        // returns 1.5.
        assertEquals(7.0, PreferenceStore.getDouble(context, PreferenceStore.ACCURACY_KEY, 7.0), 0);
        assertEquals(3L, PreferenceStore.getLong(context, PreferenceStore.ACCURACY_KEY, 3L));
        assertEquals("none", PreferenceStore.getString(context, PreferenceStore.LOCATION_CHANGE_KEY, "none"));
        assertEquals(1.5f, PreferenceStore.getFloat(context, PreferenceStore.LOCATION_CHANGE_KEY, 0f), 0);
    }
}
