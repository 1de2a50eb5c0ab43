/*
 * Static helpers around BluConService: starting it, checking whether it runs and is connected,
 * building an IntentFilter for its broadcast actions, recognising payload strings and mapping
 * device error codes to user messages.
 */
package com.ralrobex.linkblucon.helper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.service.BluConService;

public class ServiceUtils {
    public static boolean isBluConPayload(String data)
    {
        // Case-sensitive prefix test: "BLU..." passes and "blu..." does not; a null string throws.
        if(data.startsWith("BLU"))
            return true;

        return false;
    }

    public static boolean isServiceRunning(Context context)
    {
        return AppUtils.isServiceRunning(context, BluConService.class);
    }

    public static void startBluConService(Context context){

        Intent intent = new Intent(context,BluConService.class);

        context.startService(intent);
    }

    public static String getErrorMessage(Context context, int errorCode){

        Resources resources = context.getResources();

        String errorMessage = resources.getString(R.string.defaulterrormessage);

        // Code 15 and codes 3 to 9 or 17 get specific texts; any other code, e.g. 0 or 16, keeps
        // the default message.
        switch (errorCode){
            case 15:
                errorMessage = resources.getString(R.string.patchnotfound);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 17:
                errorMessage = resources.getString(R.string.patchreaderror);
                break;
        }

        return errorMessage;
    }

    public static boolean isDeviceConnected(Context context) {
        // The running check comes first, so the static connection state is read only while the
        // service runs.
        return isServiceRunning(context) && BluConService.getConnectionState() == BluConService.ConnectionState.STATE_CONNECTED;
    }

    public static IntentFilter getServiceIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        // Registers every action listed in BluConService.ACTION_NAMES, so a receiver using this
        // filter gets all of them.
        for (String action : BluConService.ACTION_NAMES) {
            filter.addAction(action);
        }
        return filter;
    }
}
