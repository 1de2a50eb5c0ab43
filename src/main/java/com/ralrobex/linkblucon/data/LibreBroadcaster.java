/*
 * Packages a raw sensor memory dump, its timestamp, the stored serial number and optional patch
 * UID and info bytes into an Android broadcast Intent. Each piece is logged to the GlucoseDatabase
 * event log before it is added. sendData is a static entry point: it rejects null input or input
 * shorter than 344 bytes, trims the buffer to exactly its first 344 bytes, and then sends the
 * broadcast from the application context.
 */
package com.ralrobex.linkblucon.data;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralrobex.linkblucon.LinkBluConApplication;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.HexUtils;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import java.util.Arrays;

public class LibreBroadcaster
{

    /**
     * A shared static field that every sendData call reassigns, so concurrent calls share and
     * replace the same instance.
     */
    private static GlucoseDatabase logger;

    public static void sendData(byte[] fullData, long timestamp, byte[] patchUid, byte[] patchInfo)
    {
        logger = new GlucoseDatabase(LinkBluConApplication.appContext);

        if (fullData == null)
        {
            Log.e("LibreOOPAlgorithm", "TAGGGGGGG SendData called with null data");
            return;
        }
        Log.e("TAGGGG", "TAGGGGGGG    fullData : " + AppUtils.toHexString(fullData));
        // Checked after the null test, so reading fullData.length cannot fail here; any shorter
        // buffer is dropped without sending.
        if (fullData.length < 344)
        {
            Log.e("LibreOOPAlgorithm", "TAGGGGGGG SendData called with data size too small. " + fullData.length);
            return;
        }
        Log.i("LibreOOPAlgorithm", "Sending full data to OOP Algorithm data-len = " + fullData.length);
        // Longer input is cut to exactly 344 bytes. For example, a 360-byte dump sends indices 0
        // to 343 and discards the last 16.
        byte[] dataToSend = Arrays.copyOfRange(fullData, 0, 344);
        Log.i("LibreOOPAlgorithm", "Data that will be sent is " + HexUtils.toHex(dataToSend));
        Intent intent = new Intent("com.eveningoutpost.dexdrip.LIBRE_DATA");
        Bundle bundle = new Bundle();

        logger.logEvent(LinkBluConApplication.appContext, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "fullData: " + AppUtils.toHexString(dataToSend), false, null);
        bundle.putByteArray("com.eveningoutpost.dexdrip.Extras.DATA_BUFFER", dataToSend);
        logger.logEvent(LinkBluConApplication.appContext, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "timestamp: " + timestamp, false, null);
        bundle.putLong("com.eveningoutpost.dexdrip.Extras.TIMESTAMP", timestamp);
        // The serial number comes from stored preferences rather than the arguments, so it
        // reflects whatever was last saved there.
        bundle.putString("com.eveningoutpost.dexdrip.Extras.LIBRE_SN", LinkBluConPreferences.getSerialNumber(LinkBluConApplication.appContext));
        if (patchUid != null)
        {
            logger.logEvent(LinkBluConApplication.appContext, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "patchUid: " + AppUtils.toHexString(patchUid), false, null);
            bundle.putByteArray("com.eveningoutpost.dexdrip.Extras.LIBRE_PATCH_UID_BUFFER", patchUid);
        }
        if (patchInfo != null)
        {
            logger.logEvent(LinkBluConApplication.appContext, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "patchInfo: " + AppUtils.toHexString(patchInfo), false, null);
            bundle.putByteArray("com.eveningoutpost.dexdrip.Extras.LIBRE_PATCH_INFO_BUFFER", patchInfo);
        }
        intent.putExtras(bundle);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in apps that are in the
        // stopped state, which Android excludes by default.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        logger.logEvent(LinkBluConApplication.appContext, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Send data to LibreOOPAlgorithm app", false, null);
        LinkBluConApplication.appContext.sendBroadcast(intent);
    }
}
