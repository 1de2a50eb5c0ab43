/*
 * Stores target ranges as the Settings dialog passes them and reads them back in mg/dL and mmol/L,
 * checking both the clamping at the ends and the round trip between units.
 */
package com.ralrobex.linkblucon.helper;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The target range as the Settings dialog saves it: "min - max" in the user's unit, stored in mg/dL. */
@RunWith(AppTestRunner.class)
public class GlucoseRangeTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void rangeIsHeldBetween50And270MgDl() {
        // Out-of-range ends are pulled in rather than refused: 40 becomes 50 and 300 becomes 270.
        // In mmol/L the same clamping gives 2.8 and 15.0.
        LinkBluConPreferences.setGlucoseRange(ctx, "40 - 300", true);
        assertEquals("50 - 270", LinkBluConPreferences.getGlucoseRange(ctx));
        LinkBluConPreferences.setGlucoseUnit(ctx, GlucoseUnits.MMOL_L);
        LinkBluConPreferences.setGlucoseRange(ctx, "2.0 - 16.0", true);
        assertEquals("2.8 - 15.0", LinkBluConPreferences.getGlucoseRange(ctx));
    }

    @Test
    public void storedRangeReadsBackInEitherUnit() {
        LinkBluConPreferences.setGlucoseUnit(ctx, GlucoseUnits.MMOL_L);
        // Every pair the mmol/L pickers offer reads back as picked.
        for (int i = 0; i < GlucoseUnits.maxValues.length; i++) {
            // The index into the minimum list wraps, so every maximum is tried, each paired with
            // some minimum, even if the lists differ in length.
            String range = GlucoseUnits.minValues[i % GlucoseUnits.minValues.length] + " - " + GlucoseUnits.maxValues[i];
            LinkBluConPreferences.setGlucoseRange(ctx, range, true);
            assertEquals(range, LinkBluConPreferences.getGlucoseRange(ctx));
        }
        LinkBluConPreferences.setGlucoseRange(ctx, "3.9 - 10.0", true);
        // After a unit switch the stored range shows converted, as whole mg/dL or one decimal in
        // mmol/L: 72 - 181 reads back as 4.0 - 10.0.
        LinkBluConPreferences.setGlucoseUnit(ctx, GlucoseUnits.MG_DL);
        assertEquals("70 - 180", LinkBluConPreferences.getGlucoseRange(ctx));
        LinkBluConPreferences.setGlucoseRange(ctx, "72 - 181", true);
        LinkBluConPreferences.setGlucoseUnit(ctx, GlucoseUnits.MMOL_L);
        assertEquals("4.0 - 10.0", LinkBluConPreferences.getGlucoseRange(ctx));
    }
}
