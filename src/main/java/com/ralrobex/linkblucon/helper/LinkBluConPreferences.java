/*
 * Persists the user's account, profile, alert, sensor and connection settings as key-value pairs
 * in one private SharedPreferences file named "LinkBluCon". Static setters and getters each open
 * that file by name and touch a single key. Setters write with apply(), which updates the
 * in-memory store at once and saves to disk in the background, so a getter called right after a
 * setter already sees the new value. Most profile and alert setters also raise the shared
 * "setting_change" flag, which isSettingChange reports and which setGlucoseRange and resetUserData
 * set explicitly. Glucose limits are kept as rounded ints and pass through GlucoseUnits on the way
 * in and on the way out.
 */
package com.ralrobex.linkblucon.helper;

import android.content.Context;

/**
 * Each setter and its getter must use the same key string and the same value type:
 * SharedPreferences throws ClassCastException when a key written with one type is read with
 * another. Changing a put type therefore means changing the getter too, and values already on the
 * device still carry the old type.
 */
public class LinkBluConPreferences {

    //setters
    public static void setUserId(Context context, String userId) {
        // The flag goes in its own edit right after the value, so the value and the flag are two
        // writes rather than one atomic change.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("user_id", userId).apply();
        setSettingChange(context, true);
    }

    public static void setUserType(Context context, String userType) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("user_type", userType).apply();
        setSettingChange(context, true);
    }

    public static void setLoginToken(Context context, String loginToken) {
        // The login token raises setting_change, while the validate token below is stored without
        // touching the flag.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("login_token", loginToken).apply();
        setSettingChange(context, true);
    }

    public static void setValidateToken(Context context, String validateToken) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("validateToken", validateToken).apply();
    }

    /**
     * Not counted as a setting change; getSingleCalibration reads this back with false as the
     * default.
     */
    public static void setSingleCalibration(Context context, boolean isSingleCalibration) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putBoolean("isSingleCalibration", isSingleCalibration).apply();
    }

    /**
     * The boxed Boolean is unboxed for putBoolean, so passing null throws NullPointerException
     * before anything is written; the same holds for every other Boolean setter here.
     */
    public static void setSettingChange(Context context, Boolean settingChange) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putBoolean("setting_change", settingChange).apply();
    }

    public static void setAvatar(Context context, String avatar) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("avatar", avatar).apply();
        setSettingChange(context, true);
    }

    public static void setFirstName(Context context, String firstName) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("first_name", firstName).apply();
        setSettingChange(context, true);
    }

    public static void setLastName(Context context, String lastName) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("last_name", lastName).apply();
        setSettingChange(context, true);
    }

    public static void setEmail(Context context, String email) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("email", email).apply();
        setSettingChange(context, true);
    }

    /** Keeps only the md5 digest that the backend takes, never the password itself; "" clears it. */
    public static void setPassword(Context context, String password) {
        // isEmpty() runs first, so a null argument throws NullPointerException. Unlike the profile
        // setters around it, this one does not raise setting_change, and getPassword returns the
        // digest exactly as stored.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("password", password.isEmpty() ? "" : AppUtils.md5(password)).apply();
    }

    public static void setGender(Context context, Boolean gender) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putBoolean("gender", gender).apply();
        setSettingChange(context, true);
    }

    public static void setDob(Context context, String dob) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("dob", dob).apply();
        setSettingChange(context, true);
    }

    public static void setAddress(Context context, String address) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("address", address).apply();
        setSettingChange(context, true);
    }

    public static void setPhone1(Context context, String phone1) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("phone1", phone1).apply();
        setSettingChange(context, true);
    }

    public static void setCaregiverFirstName(Context context, String fName) {
        // Caregiver fields are stored without raising setting_change, unlike the user's own name
        // and email fields.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("caregiver_f_name", fName).apply();
    }

    public static void setCaregiverLastName(Context context, String lName) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("caregiver_l_name", lName).apply();
    }

    public static void setCaregiverEmail(Context context, String email) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("caregiver_email", email).apply();
    }

    public static void setDeviceId(Context context, String deviceId) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("device_id", deviceId).apply();
        setSettingChange(context, true);
    }

    public static void setRemainingSnoozeTime(Context context, int time) {
        // Snooze values are plain ints with no unit conversion; when unset, getRemainingSnoozeTime
        // returns 0 and getSnoozeTime returns 15.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putInt("remainingSnoozeTime", time).apply();
    }

    public static void setSnoozeTime(Context context, int time) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putInt("snoozeTime", time).apply();
    }

    public static void setLastCalTime(Context context, long time) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putLong("lastCalTime", time).apply();
    }

    public static void setLibre14SendByteId(Context context, int libreSendId) {
        // getLibre14SendByteId returns -1 until this has been called, so an unset id reads
        // differently from a stored id of 0.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putInt("libre14SendByteID", libreSendId).apply();
    }

    public static void setCountry(Context context, String country) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("country", country).apply();
        setSettingChange(context, true);
    }

    public static void setCity(Context context, String city) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("city", city).apply();
        setSettingChange(context, true);
    }

    public static void setZipCode(Context context, String zipCode) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("zip_code", zipCode).apply();
        setSettingChange(context, true);
    }

    public static void setGlucoseUnit(Context context, String glucoseUnit) {
        // An empty unit is ignored and the previous unit stays, yet setting_change is still
        // raised; a null unit throws at isEmpty().
        if (!glucoseUnit.isEmpty()) {
            context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("glucose_unit", glucoseUnit).apply();
        }
        setSettingChange(context, true);
    }

    public static void setCarbohydrateUnit(Context context, String carbohydrateUnit) {
        // Same rule as setGlucoseUnit: an empty string keeps the old carbohydrate unit but still
        // raises setting_change.
        if (!carbohydrateUnit.isEmpty()) {
            context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("carbohydrate_unit", carbohydrateUnit).apply();
        }
        setSettingChange(context, true);
    }

    public static void setGlucoseMax(Context context, float glucoseMax) {
        // Zero counts as "no value" and leaves the stored limit untouched, so a limit of 0 can
        // never be saved. Otherwise the value goes through GlucoseUnits.toStoredValue and
        // Math.round keeps the nearest int: a converted 119.4 is stored as 119, and 119.5 or 119.6
        // as 120. No setting_change is raised here; setGlucoseRange sets the flag itself.
        if (glucoseMax != 0) {
            context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putInt("glucose_max", Math.round(GlucoseUnits.toStoredValue(context, glucoseMax))).apply();
        }
    }

    public static void setGlucoseMin(Context context, float glucoseMin) {
        // Same zero skip, conversion and rounding as setGlucoseMax. The two limits are written
        // independently, so nothing here keeps min below max.
        if (glucoseMin != 0) {
            context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putInt("glucose_min", Math.round(GlucoseUnits.toStoredValue(context, glucoseMin))).apply();
        }
    }

    public static void setSecondParam(Context context, Boolean secondParam) {
        // Not a setting change; isSecondParam reads it back with false as the default.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putBoolean("secondParam", secondParam).apply();
    }

    public static void setServings(Context context, float servings) {
        // Raises setting_change; getServings falls back to 1 when the key was never written.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putFloat("servings", servings).apply();
        setSettingChange(context, true);
    }

    public static void setAlarmOn(Context context, long alarmTime) {
        // Kept under "isAlarmOn" as a long. getAlarmOn reads the same key with getLong and a
        // default of 0, and the two types must stay matched.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putLong("isAlarmOn", alarmTime).apply();
    }

    public static void setInsulinDose(Context context, float insulinDose) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putFloat("insulin_dose", insulinDose).apply();
        setSettingChange(context, true);
    }

    public static void setLogOut(Context context, Boolean isLogout) {
        // Not a setting change. isLoggedOut defaults to true, so a store with no such key counts
        // as logged out until this is called with false.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putBoolean("isLogOut", isLogout).apply();
    }


    public static void setOutRangeNotification(Context context, Boolean outRangeNotification) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putBoolean("outRange_notification", outRangeNotification).apply();
        setSettingChange(context, true);
    }

    public static void setReadingNotification(Context context, Boolean readingNotification) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putBoolean("reading_notification", readingNotification).apply();
        setSettingChange(context, true);
    }


    public static void setRepeatVoice(Context context, boolean repeatVoice) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putBoolean("repeat_voice", repeatVoice).apply();
        setSettingChange(context, true);
    }


    public static void setReadingAlertReceiver(Context context, Boolean isReadingReceiver) {
        // Stored without raising setting_change; isReadingAlertReceiver defaults to false.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putBoolean("isReadingAlertReceiver", isReadingReceiver).apply();
    }

    public static void setHealthKitAccess(Context context, Boolean healthKitAccess) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putBoolean("healthkit_access", healthKitAccess).apply();
        setSettingChange(context, true);
    }

    public static void setScanningOption(Context context, String scanningOpt) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("scanningOption", scanningOpt).apply();
        setSettingChange(context, true);
    }

    public static void setVoiceAlert(Context context, boolean voiceAlert) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putBoolean("voice_alert", voiceAlert).apply();
        setSettingChange(context, true);
    }

    public static void setSensorType(Context context, String sensorType) {
        // The sensor, calibration and connection keys from here on are written without touching
        // setting_change.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("sensorType", sensorType).apply();
    }

    public static void setSerialNumber(Context context, String serialNumber) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("serialNumber", serialNumber).apply();
    }

    public static void setDisconnectNotif(Context context, Boolean disconnectNotif) {
        // Reads back as false when unset.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putBoolean("disconnect_notif", disconnectNotif).apply();
    }

    public static void setSecondValue(Context context, long secondValue) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putLong("second_value", secondValue).apply();
    }

    public static void setDiffCalculatedOn(Context context, int diffCalculatedOn) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putInt("diff_calculated_on", diffCalculatedOn).apply();
    }

    public static void setDifference(Context context, int difference) {
        // difference and calibration_value are plain ints that read back as 0 when unset.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putInt("difference", difference).apply();
    }

    public static void setCalibrationValue(Context context, int calibrationValue) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putInt("calibration_value", calibrationValue).apply();
    }

    public static void setCurrentGlucose(Context context, float currentGlucose) {
        // getCurrentGlucose returns -1 when this key was never written.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putFloat("current_glucose", currentGlucose).apply();
    }
    public static void setBleDeviceName(Context context, String bleDeviceName) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("ble_device_name", bleDeviceName).apply();
    }

    public static void setDisconnectPostApiCall(Context context, boolean disconnectPostApiCall) {
        // These connection flags all read back as false when unset.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putBoolean("disconnect_post_api_call", disconnectPostApiCall).apply();
    }
    public static void setBluconConnectionState(Context context, boolean connectionState) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putBoolean("blucon_connection_state", connectionState).apply();
    }

    public static void setFourteenDays(Context context, boolean fourteenDays) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putBoolean("14Days", fourteenDays).apply();
    }


    public static void setDisconnectClicked(Context context, boolean disconnectClicked) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putBoolean("isDisconnectClicked", disconnectClicked).apply();
    }


    public static void setPatchInfo(Context context, String patchInfo) {
        // Patch fields are plain strings that read back as "" when unset.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("patchInfo", patchInfo).apply();
    }

    public static void setPatchStatus(Context context, String patchStatus) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("patchStatus", patchStatus).apply();
    }

    public static void setPatchUid(Context context, String patchUid) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("patchUid", patchUid).apply();
    }

    public static void setPatchName(Context context, String patchName) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("patchName", patchName).apply();
    }
    public static void setActivationTime(Context context, long activationTime) {
        // Kept as a long; getActivationTime returns 0 when unset.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putLong("activationTime", activationTime).apply();
    }
    public static void setActivationPatchName(Context context, String activationPatchName) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("activationPatchName", activationPatchName).apply();
    }
    public static void setPro(Context context, boolean isPro) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putBoolean("isPro", isPro).apply();
    }

    public static void setWearScan(Context context, int numberOfScan) {
        // getWearScan returns 0 until a count has been stored.
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putInt("wearScan", numberOfScan).apply();
    }


    //getters
    public static String getUserId(Context context) {
        // Most string getters here return "" when the key is missing, so an absent value and an
        // empty one look the same to callers; resetUserData relies on this when it writes "" to
        // clear a field.
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("user_id", "");
    }

    public static String getUserType(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("user_type", "");
    }

    public static String getLoginToken(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("login_token", "");
    }

    public static String getValidateToken(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("validateToken", "");
    }

    public static Boolean getSingleCalibration(Context context) {
        // The primitive result of getBoolean is auto-boxed, so this Boolean is never null.
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getBoolean("isSingleCalibration", false);
    }

    public static boolean isSettingChange(Context context) {
        // True after most profile or alert setters, false after resetUserData, and whatever
        // isChecked was after setGlucoseRange; false on a fresh store.
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getBoolean("setting_change", false);
    }

    public static String getAvatar(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("avatar", "");
    }

    public static String getFirstName(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("first_name", "");
    }

    public static String getLastName(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("last_name", "");
    }

    public static String getEmail(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("email", "");
    }

    public static String getPassword(Context context) {
        // Returns the digest stored by setPassword, or "" when it was cleared or never set.
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("password", "");
    }

    public static boolean getGender(Context context) {
        // Returns false when no gender has been stored.
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getBoolean("gender", false);
    }

    public static String getDob(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("dob", "");
    }

    public static String getAddress(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("address", "");
    }

    public static String getZipCode(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("zip_code", "");
    }

    public static String getCity(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("city", "");
    }

    public static String getCountry(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("country", "");
    }

    public static String getPhone1(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("phone1", "");
    }

    public static String getCaregiverFirstName(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("caregiver_f_name", "");
    }

    public static String getCaregiverLastName(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("caregiver_l_name", "");
    }

    public static String getCaregiverEmail(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("caregiver_email", "");
    }

    public static String getDeviceId(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("device_id", "");
    }

    public static String getGlucoseUnit(Context context) {
        try {
            // Reads the raw string with MG_DL as the default and compares it to
            // GlucoseUnits.MMOL_L ignoring case. Any other stored text falls back to MG_DL, and
            // the result is always one of the two constants, never the stored spelling.
            if (context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("glucose_unit", GlucoseUnits.MG_DL).equalsIgnoreCase(GlucoseUnits.MMOL_L)) {
                return GlucoseUnits.MMOL_L;
            } else {
                return GlucoseUnits.MG_DL;
            }
        } catch (Exception ex) {
            // Any failure during the read, such as ClassCastException from a non-string value
            // under this key, is logged and answered with MG_DL.
            ex.printStackTrace();
            return GlucoseUnits.MG_DL;
        }
    }

    public static String getCarbohydrateUnit(Context context) {
        // Defaults to "grams". Unlike the glucose unit, whatever string was stored is returned
        // unchanged.
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("carbohydrate_unit", "grams");
    }

    public static float getGlucoseMax(Context context) {
        // The stored int (120 when unset) goes through GlucoseUnits.toDisplayValue. Because
        // setGlucoseMax rounds to an int, reading back a value just written can differ from the
        // input.
        return GlucoseUnits.toDisplayValue(context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getInt("glucose_max", 120), context);
    }

    public static float getGlucoseMin(Context context) {

        // Same as getGlucoseMax, with 70 as the default stored int.
        return GlucoseUnits.toDisplayValue(context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getInt("glucose_min", 70), context);
    }

    public static String getGlucoseRange(Context context) {
        // Checks the raw unit string the same way getGlucoseUnit does. In the mmol/L branch the
        // floats are joined with Float.toString, so 4.0 shows as "4.0"; the other branch formats
        // each limit with GlucoseUnits.formatValue. Both put " - " between min and max.
        if (context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("glucose_unit", GlucoseUnits.MG_DL).equalsIgnoreCase(GlucoseUnits.MMOL_L)) {
            return getGlucoseMin(context) + " - " + getGlucoseMax(context);
        } else {
            return GlucoseUnits.formatValue(context, getGlucoseMin(context)) + " - " + GlucoseUnits.formatValue(context, getGlucoseMax(context));
        }
    }

    public static String getGlucoseRangeText(Context context) {
        // Same test and output as getGlucoseRange.
        if (context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("glucose_unit", GlucoseUnits.MG_DL).equalsIgnoreCase(GlucoseUnits.MMOL_L)) {
            return getGlucoseMin(context) + " - " + getGlucoseMax(context);
        } else {
            return GlucoseUnits.formatValue(context, getGlucoseMin(context)) + " - " + GlucoseUnits.formatValue(context, getGlucoseMax(context));
        }
    }

    /**
     * Parses a "min - max" text, clamps it to 50..270 in stored units and saves both limits; the
     * settings flag is then set to isChecked rather than forced to true.
     */
    public static void setGlucoseRange(Context context, String range, boolean isChecked) {
        // Text with no dash is ignored entirely: no limit is stored and the flag is left
        // untouched.
        if (range.contains("-")) {
            // Only elements 0 and 1 are used. In "3-5-7" the 7 is dropped, and a leading dash, as
            // in "-3-5", leaves element 0 empty, so parseFloat throws NumberFormatException.
            final String[] values = range.split("-");
            String minRange = values[0];
            String maxRange = values[1];
            // Only the max part may carry a unit. If it contains an "m" in either case, it is
            // trimmed and cut at the first space, so " 180 mg/dL" becomes "180". The min part is
            // parsed as it is, so "70 mg/dL - 180" throws NumberFormatException.
            if (maxRange.toLowerCase().contains("m")) {
                maxRange = maxRange.trim().split(" ")[0];
            }
            // The bounds are compared in stored units. A min whose stored value is under 50 is
            // replaced by the display form of 50, which setGlucoseMin converts back below.
            if (GlucoseUnits.toStoredValue(context, Float.parseFloat(minRange.trim())) < 50) {
                minRange =String.valueOf(GlucoseUnits.toDisplayValue(50f, context));
            }
            // Likewise, a max above 270 stored is replaced by the display form of 270. Values
            // inside the bounds pass through unchanged, and min above max is not checked.
            if (GlucoseUnits.toStoredValue(context, Float.parseFloat(maxRange.trim())) > 270) {
                maxRange = String.valueOf(GlucoseUnits.toDisplayValue(270f, context));
            }
            setGlucoseMin(context, Float.parseFloat(minRange.trim()));
            setGlucoseMax(context, Float.parseFloat(maxRange.trim()));
            // Written after both limits, so the flag can end up false even though the limits just
            // changed.
            setSettingChange(context, isChecked);
        }
    }

    public static boolean isSecondParam(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getBoolean("secondParam", false);
    }

    public static float getServings(Context context) {
        // Both this default of 1 and the insulin dose default of 0.1 match what resetUserData
        // writes back.
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getFloat("servings", 1);
    }

    public static float getInsulinDose(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getFloat("insulin_dose", 0.1f);
    }

    public static String getState(Context context) {
        // State is kept with the profile fields and raises setting_change when set; resetUserData
        // leaves it as it is.
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("state", "");
    }

    public static void setState(Context context, String state) {
        context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).edit().putString("state", state).apply();
        setSettingChange(context, true);
    }

    public static boolean isOutRangeNotification(Context context) {
        // Out-of-range alerts default to on, while reading alerts below default to off.
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getBoolean("outRange_notification", true);
    }

    public static boolean isReadingNotification(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getBoolean("reading_notification", false);
    }

    public static boolean isLoggedOut(Context context) {
        // A store that has never been written reads as logged out.
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getBoolean("isLogOut", true);
    }

    public static boolean isReadingAlertReceiver(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getBoolean("isReadingAlertReceiver", false);
    }

    public static boolean isHealthKitAccess(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getBoolean("healthkit_access", false);
    }

    public static String getScanningOption(Context context) {
        // Defaults to "Mobile" when no scanning option was stored.
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("scanningOption", "Mobile");
    }

    public static boolean isVoiceAlert(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getBoolean("voice_alert", false);
    }

    public static boolean isRepeatVoice(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getBoolean("repeat_voice", false);
    }

    public static String getSensorType(Context context) {
        // Defaults to "None" rather than "", unlike most string getters here.
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("sensorType", "None");
    }

    public static String getSerialNumber(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("serialNumber", "");
    }

    public static boolean isDisconnectNotif(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getBoolean("disconnect_notif", false);
    }

    public static long getSecondValue(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getLong("second_value", 0);
    }

    public static int getDifference(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getInt("difference", 0);
    }

    public static int getCalibrationValue(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getInt("calibration_value", 0);
    }

    public static float getCurrentGlucose(Context context) {
        // Returns -1 when no reading has been stored, which callers can tell apart from a stored
        // 0.
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getFloat("current_glucose", -1f);
    }

    public static String getBleDeviceName(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("ble_device_name", "");
    }

    public static boolean isBluconConnectionState(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getBoolean("blucon_connection_state", false);
    }

    public static boolean isDisconnectClicked(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getBoolean("isDisconnectClicked", false);
    }

    public static boolean isDisconnectPostApiCall(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getBoolean("disconnect_post_api_call", false);
    }
    public static String getPatchInfo(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("patchInfo", "");
    }

    public static String getPatchStatus(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("patchStatus", "");
    }

    public static String getPatchUid(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("patchUid", "");
    }
    public static String getPatchName(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("patchName", "");
    }
    public static Long getAlarmOn(Context context) {
        // The getLong result is auto-boxed, so this Long is never null.
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getLong("isAlarmOn", 0l);
    }

    public static long getActivationTime(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getLong("activationTime", 0l);
    }
    public static String getActivationPatchName(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getString("activationPatchName", "");
    }
    public static  boolean isPro(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getBoolean("isPro", false);
    }
    public static int getWearScan(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getInt("wearScan", 0);
    }

    public static int getRemainingSnoozeTime(Context context) {
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getInt("remainingSnoozeTime", 0);
    }

    public static int getSnoozeTime(Context context) {
        // Snooze length defaults to 15, while the remaining snooze above defaults to 0.
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getInt("snoozeTime", 15);
    }

    public static int getLibre14SendByteId(Context context) {
        // -1 means no id has been stored.
        return context.getSharedPreferences("LinkBluCon", Context.MODE_PRIVATE).getInt("libre14SendByteID", -1);
    }

    // Resets the account and settings values to their defaults
    public static void resetUserData(Context context) {
        // Each setter applies its own edit, so the reset is a series of separate writes. Avatar,
        // gender, address, city, zip code, phone, device id, state, the logout flag and the alert,
        // sensor and connection keys not listed below keep their values.
        setUserId(context, "");
        setUserType(context, "");
        setLoginToken(context, "");
        setValidateToken(context, "");
        setDisconnectPostApiCall(context, false);
        setFirstName(context, "");
        setLastName(context, "");
        setEmail(context, "");
        // Takes setPassword's empty-string branch, so no digest is computed.
        setPassword(context, "");
        setDob(context, "");
        setCountry(context, "");
        // The unit is reset before the limits, and apply() makes it readable at once, so anything
        // toStoredValue reads from this store while converting 120 and 70 already sees mg/dL.
        setGlucoseUnit(context, GlucoseUnits.MG_DL);
        // These match the getters' unset defaults, and being non-zero they pass the setters' zero
        // check.
        setGlucoseMax(context, 120f);
        setGlucoseMin(context, 70f);
        setCarbohydrateUnit(context, "grams");
        setServings(context, 1f);
        setInsulinDose(context, 0.1f);
        setVoiceAlert(context, false);
        setRepeatVoice(context, false);
        // setSecondValue takes a long, hence 0L.
        setSecondValue(context, 0L);
        setCaregiverFirstName(context, "");
        setCaregiverLastName(context, "");
        setCaregiverEmail(context, "");
        // Last, since the setters above mark the settings as changed.
        setSettingChange(context, false);
    }

}
