/*
 * Builds fixed storage locations from the external storage root: two export directories, a history
 * CSV and six PDF report paths, five of which are built from the log directory.
 */
package com.ralrobex.linkblucon.helper;

import android.os.Environment;

public class FilePaths {
    /**
     * Every path here is a static final computed once, when the class is first loaded, so a later
     * change to the external storage root is not reflected.
     */
    public static final String logDirectory = Environment.getExternalStorageDirectory().getPath()+"/LinkBlucon/";

    public static final String rawDataDirectory = Environment.getExternalStorageDirectory().getPath()+"/LinkBluconExportRawData/";

    public static final String historyCsvPath = Environment.getExternalStorageDirectory().getPath()+"/Linkblucon_History.csv";

    private static final String graphFilePath = Environment.getExternalStorageDirectory().getPath() + "/Graph_File.pdf/";
    public static final String dailyGraphPath = logDirectory + "/Daily_Graph.pdf/";
    public static final String dailyPatternPath = logDirectory + "/Daily_Pattern.pdf/";
    private static final String estimatedA1cPath = logDirectory + "/Estimated_A1c.pdf/";
    public static final String lowGlucoseEventPath = logDirectory + "/Low_Glucose_Event.pdf/";
    public static final String timeInTargetPath = logDirectory + "/Time_In_Target.pdf/";
}
