/*
 * Fills every public instance field of RtcClient.Config with a distinct value by reflection. Each
 * field is then compared against the result of a Parcel round trip, against clone() and against
 * the field of the same name on the EnterAppliInfo.Config from toCoreConfig(). A field left out of
 * writeToParcel, CREATOR, clone or the conversion fails with that field's name in the message.
 */
package com.evvirex.lib_sr;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.evvirex.larkcore.request.EnterAppliInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * RtcClient.Config keeps every launch setting through a Parcel, clone() and toCoreConfig().
 */
@RunWith(RobolectricTestRunner.class)
public class RtcClientConfigTest {
    @Test
    public void settingsSurviveParcelCloneAndCoreConfig() throws Exception {
        RtcClient.Config config = new RtcClient.Config();
        // n numbers the fields from 1: int fields get 100 + n, booleans get true, and every other
        // field is given a String of its name plus n, so a third field named taskId would get
        // "taskId3".
        int n = 0;
        for (Field f : fields()) {
            n++;
            f.set(config, f.getType() == int.class ? (Object) (100 + n) : f.getType() == boolean.class ? (Object) true : f.getName() + n);
        }
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0);
        RtcClient.Config unparcelled = RtcClient.Config.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        RtcClient.Config cloned = config.clone();
        EnterAppliInfo.Config core = config.toCoreConfig();
        // Pins the field count at 22, so adding a field to Config fails here until the expected
        // count is raised.
        assertEquals(22, n);
        for (Field f : fields()) {
            assertEquals(f.getName(), f.get(config), f.get(unparcelled));
            assertEquals(f.getName(), f.get(config), f.get(cloned));
            // getField throws NoSuchFieldException when the core config has no public field of the
            // same name.
            assertEquals(f.getName(), f.get(config), EnterAppliInfo.Config.class.getField(f.getName()).get(core));
        }
    }

    private static Iterable<Field> fields() {
        java.util.List<Field> list = new java.util.ArrayList<>();
        for (Field f : RtcClient.Config.class.getFields()) {
            // Static fields such as CREATOR are skipped; getFields returns public fields only,
            // inherited ones included.
            if (!Modifier.isStatic(f.getModifiers())) {
                list.add(f);
            }
        }
        return list;
    }
}
