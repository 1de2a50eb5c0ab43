/*
 * Supplies short-text complications that show the stored glucose text with a configurable icon and
 * open MainActivity on tap. Other code calls requestUpdate after new readings are saved, and the
 * system then calls onComplicationUpdate for each active complication of this provider. That
 * method reads the current values from Preferences when it runs, so it shows whatever was stored
 * last.
 */
package com.ralrobex.linkblucon.service;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;
import android.support.wearable.complications.ComplicationText;
import android.support.wearable.complications.ProviderUpdateRequester;
import android.util.Log;

import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.adapter.Preferences;
import com.ralrobex.linkblucon.adapter.ServiceUtils;

/**
 * A complication provider for the watch face.
 */
public class CustomComplicationProviderService extends ComplicationProviderService {

    /**
     * Static so callers with only a Context can trigger a refresh; the ComponentName names this
     * class so the system refreshes this provider.
     */
    public static void requestUpdate(Context context) {

        ComponentName componentName = new ComponentName(context, CustomComplicationProviderService.class);
        new ProviderUpdateRequester(context, componentName).requestUpdateAll();

    }

    @Override
    public void onComplicationUpdate(final int complicationId, final int type, final ComplicationManager complicationManager) {

        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across updates instead
        // of creating a distinct one each time.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        ComplicationData complicationData = null;
        // Only TYPE_SHORT_TEXT builds data; any other type leaves complicationData null.
        switch (type) {
            case ComplicationData.TYPE_SHORT_TEXT:
                ComplicationData.Builder complicationDataBuilder =
                        new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT);

                complicationDataBuilder.setShortText(ComplicationText.plainText(Preferences.getGlucoseText(getApplicationContext())));

                // The stored icon preference is mapped to a drawable resource id by ServiceUtils.
                complicationDataBuilder.setIcon(Icon.createWithResource(this, ServiceUtils.getIconResource(Preferences.getComplicationIcon(getApplicationContext()))));
                complicationDataBuilder.setTapAction(resultPendingIntent);

                complicationData = complicationDataBuilder.build();
                break;
            default:
                if (Log.isLoggable("ComplicationProvider", Log.WARN)) {
                    Log.w("ComplicationProvider", "Unexpected complication type " + type);
                }
        }

        // The manager gets an answer either way: new data, or noUpdateRequired when no supported
        // type was built.
        if (complicationData != null) {
            complicationManager.updateComplicationData(complicationId, complicationData);
        } else {
            complicationManager.noUpdateRequired(complicationId);
        }

    }

    @Override
    public void onComplicationActivated(int complicationId, int dataType, ComplicationManager manager) {

    }

    @Override
    public void onComplicationDeactivated(int complicationId) {

    }

}
