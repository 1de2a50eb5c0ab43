/*
 * Shows the help screen and swaps its content in place: a row menu, an icon page, two swipeable
 * slide shows, a dialog that queues a command on BluConService, and two exports that mail files as
 * attachments. onAttach keeps the context, and onCreateView loads the caption and description
 * arrays and opens the GlucoseDatabase. bindHelpRows then wires each row to its action. Each page
 * method removes every child of the fragment's root view and adds a freshly inflated layout. The
 * slide shows share one ViewPager field, one page-change listener and two floating button fields,
 * and all of these are reassigned on each show.
 */
package com.ralrobex.linkblucon.connect;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.content.FileProvider;

import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.data.Device;
import com.ralrobex.linkblucon.data.Sensor;
import com.ralrobex.linkblucon.data.Transmitter;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.FilePaths;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.service.BluConService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * State is filled in lifecycle order: appContext in onAttach, then the string arrays and
 * logDatabase in onCreateView. The page methods and adapters depend on both.
 */
public class HelpFragment extends Fragment {


    /**
     * Both slide shows share this listener. Page 0 gets the close icon. Every other page gets the
     * left arrow, and the right button is made visible. The page at captions.length-1 then hides
     * the right button; with 7 captions, for example, that is page 6.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // highlightPageDot leaves the colors alone when no dots have been built or the
            // position is past the last dot.
            highlightPageDot(position);
            if (position == 0) {
                closeFab.setImageResource(R.mipmap.blu_con_close);
            } else {
                closeFab.setImageResource(R.mipmap.blu_con_left_arrow);
                rightArrowFab.setVisibility(View.VISIBLE);
            }

            // This runs after the first branch, so on the last page it overrides it. A one-page
            // show therefore ends with the left arrow and no right button, even at position 0.
            if (position == captions.length-1) {
                closeFab.setImageResource(R.mipmap.blu_con_left_arrow);
                rightArrowFab.setVisibility(View.INVISIBLE);
            }

        }

        // This method and onPageScrollStateChanged are empty because the interface requires them
        // and only selection matters here.
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    /**
     * usage {@link HelpFragment#setPageDots} , {@link HelpFragment#highlightPageDot} , {@link GettingStartedAdapter}
     */
    private TextView[] pageDots;
    /**
     * captions, descriptions and watchDescriptions are read from resources in onCreateView. The
     * adapters index them by page position, so each description array must be at least as long as
     * the count that drives its pager.
     */
    private String[] captions;
    private String[] descriptions;
    private String[] watchDescriptions;
    /**
     * Set in onAttach and stays null before it. It is used for resources, preferences, the
     * database and FileProvider URIs.
     */
    private Context appContext = null;
    /**
     * One image per getting-started page, indexed by position. GettingStartedAdapter takes its
     * count from captions, so captions may hold at most these seven entries.
     */
    private static final int[] gettingStartedImages = {
            R.mipmap.blu_con_getting_started_1,
            R.mipmap.blu_con_getting_started_2,
            R.mipmap.blu_con_getting_started_3_2,
            R.mipmap.blu_con_getting_started_4_2,
            R.mipmap.blu_con_getting_started_5_2,
            R.mipmap.blu_con_getting_started_6,
            R.mipmap.blu_con_getting_started_7_2};
    /**
     * One image per connection-watch page. WatchSlidesAdapter takes its count from
     * watchDescriptions, which may therefore hold at most these seven entries.
     */
    private static final int[] watchImages = {
            R.mipmap.help_con_wat_1,
            R.mipmap.help_con_wat_2,
            R.mipmap.help_con_wat_4,
            R.mipmap.help_con_wat_5_5,
            R.mipmap.help_con_wat_6_6,
            R.mipmap.help_con_wat_7,
            R.mipmap.help_con_wat_8};
    /**
     * Points at the pager of whichever slide-show layout was inflated last. getRelativePage reads
     * it, so it only means something while a slide show is on screen.
     */
    private ViewPager viewPager;

    private LinearLayout pageDotsLayout;
    /**
     * Both are looked up again on every slide show. The shared page-change listener changes their
     * icon and visibility.
     */
    private FloatingActionButton rightArrowFab,closeFab;
    /**
     * Created in onCreateView after bindHelpRows has run. The row listeners read it only when
     * clicked, by which time it is set.
     */
    private GlucoseDatabase logDatabase;

    public HelpFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_blucon_help, container, false);
        // The rows are bound on this first layout. showHelpMenu binds them again on every
        // re-inflated menu.
        bindHelpRows(view);
        setHasOptionsMenu(true);

        // appContext is usable here because onAttach always runs before onCreateView.
        logDatabase = new GlucoseDatabase(appContext);
        captions = appContext.getResources().getStringArray(R.array.mGettingStartedCaptions);
        descriptions = appContext.getResources().getStringArray(R.array.mGettingStartedDescription);
        watchDescriptions = appContext.getResources().getStringArray(R.array.mConnectionWatchDescription);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        // This runs before onCreateView, so the context is ready when the arrays and database are
        // created.
        super.onAttach(context);
        this.appContext = context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Looks up the title TextView inside the host activity's toolbar. The fragment must be
     * attached, because getActivity() is dereferenced without a check.
     */
    private void setToolbarTitle(String title) {
        TextView toolbarTitle = (TextView) ((Toolbar) getActivity().findViewById(R.id.tool_bar_main_page))
                .findViewById(R.id.main_page_toolbar_title);
        toolbarTitle.setText(title);
    }

    /**
     * Each call first deletes every file in the log and raw data directories, so no export from an
     * earlier visit is left behind. It then attaches one click listener per help row. An exception
     * anywhere in this work is recorded as a logError event instead of being thrown out of view
     * creation.
     */
    private void bindHelpRows(View rootView) {
        try {
            // File.list() returns null for a missing or unreadable directory, and the null check
            // covers that. Paths are joined by plain concatenation, so the directory constants
            // must end with a separator.
            String[] tmpFiles = new File(FilePaths.logDirectory).list();

            if (tmpFiles != null && tmpFiles.length > 0) {
                // delete log files from the sdCard
                for (int i1 = 0; i1 < tmpFiles.length; i1++) {
                    // The result of delete() is ignored, so a file that cannot be removed stays in
                    // place.
                    new File(FilePaths.logDirectory + tmpFiles[i1]).delete();
                }
            }

            tmpFiles = new File(FilePaths.rawDataDirectory).list();

            if (tmpFiles != null && tmpFiles.length > 0) {
                //delete raw data files from the sdCard
                for (int i1 = 0; i1 < tmpFiles.length; i1++) {
                    new File(FilePaths.rawDataDirectory + tmpFiles[i1]).delete();
                }
            }

            // event click listeners
            rootView.findViewById(R.id.help_layout_row_blucon_icons_status).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each row click first writes a logVerbose event stamped with today's date and
                    // clock time from the current millis, then opens its page.
                    logDatabase.logEvent(appContext, AppUtils.formatDate(System.currentTimeMillis()),
                            AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Icon and Status Clicked.", false, null);

                    showHelpIconPage();
                }
            });

            rootView.findViewById(R.id.help_layout_row_blucon_getting_started).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logDatabase.logEvent(appContext, AppUtils.formatDate(System.currentTimeMillis()),
                            AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Getting Started Clicked.", false, null);

                    showGettingStarted();
                }
            });

            rootView.findViewById(R.id.help_layout_row_connection_watch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logDatabase.logEvent(appContext, AppUtils.formatDate(System.currentTimeMillis()),
                            AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Steps of Connection on Watch Clicked.", false, null);

                    showConnectionSteps();
                }
            });

            rootView.findViewById(R.id.help_layout_row_export_raw_data).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logDatabase.logEvent(appContext, AppUtils.formatDate(System.currentTimeMillis()),
                            AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Export Raw Data Clicked.", false, null);

                    // An earlier export's files are removed first, as on showing the menu, so the
                    // data is written once.
                    String[] oldFiles = new File(FilePaths.rawDataDirectory).list();
                    for (int i1 = 0; oldFiles != null && i1 < oldFiles.length; i1++) {
                        new File(FilePaths.rawDataDirectory + oldFiles[i1]).delete();
                    }

                    // The section headings and records are appended through appendRawDataLog. If
                    // that leaves no file in the raw data directory, the listing below is empty
                    // and no mail is sent.
                    AppUtils.appendRawDataLog(appContext, "   FINGER PRICK INFORMATION  " + "\n");

                    // When the list is empty, only the heading is written.
                    ArrayList<Sensor> fingerPrickList = logDatabase.getFingerPricks();

                    if (fingerPrickList.size() > 0) {
                        for (int i1 = 0; i1 < fingerPrickList.size(); i1++) {
                            // Each finger-prick line prints getSensorId, then getStatus and
                            // getLabel after "Date :", then getGain after "FingerPrick Value :".
                            AppUtils.appendRawDataLog(appContext, fingerPrickList.get(i1).getSensorId() + " Date : " + fingerPrickList.get(i1).getStatus() + " " +
                                    fingerPrickList.get(i1).getLabel() + "  FingerPrick Value : " + fingerPrickList.get(i1).getGain());
                        }
                    }

                    AppUtils.appendRawDataLog(appContext, "\n\n   RAW DATA INFORMATION  " + "\n");

                    // Raw-data lines are numbered from 1 (i1 + 1), not from the list index.
                    ArrayList<Device> rawDataList = logDatabase.getRawData(appContext);

                    if (rawDataList.size() > 0) {
                        for (int i1 = 0; i1 < rawDataList.size(); i1++) {
                            // Each line prints getBattery and getVersion after "Date :",
                            // getAddress after "Glucose :" and getDeviceName after "RAW DATA :".
                            AppUtils.appendRawDataLog(appContext, (i1 + 1) + " Date : " + rawDataList.get(i1).getBattery() + " " +
                                    rawDataList.get(i1).getVersion() + "  Glucose : " + rawDataList.get(i1).getAddress() + "  RAW DATA : " + rawDataList.get(i1).getDeviceName());
                        }
                    }

                    // The directory is listed after writing, so the fresh log is included. Names
                    // are turned into full paths in place before being handed to zipFiles.
                    String[] files = new File(FilePaths.rawDataDirectory).list();

                    if (files != null && files.length > 0) {

                        for (int i1 = 0; i1 < files.length; i1++) {
                            files[i1] = FilePaths.rawDataDirectory + files[i1];
                        }

                        // setup a zip file
                        AppUtils.zipFiles(files, FilePaths.rawDataDirectory + "Linkblucon_Export_Summary.zip");
                        // The zip lands in the directory it was built from. The deletion at the
                        // start of this click removes it before the next listing, so an old zip is
                        // never packed into a new one. The FileProvider authority is the package
                        // name plus a fixed suffix. It must match a provider the app declares, or
                        // getUriForFile throws IllegalArgumentException.
                        File zipFile = new File(FilePaths.rawDataDirectory + "Linkblucon_Export_Summary.zip");
                        //Content URI
                        Uri attachmentUri = FileProvider.getUriForFile(appContext, appContext.getApplicationContext()
                                .getPackageName() + ".my.package.name.provider", zipFile);

                        // Send files for mail application
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("application/zip");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                                "support@vendor.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources()
                                .getString(R.string.exportRawData));
                        emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                        // The receiving mail app can open the content URI only because of this
                        // read grant.
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.findAttachment));
                        // Prefer Gmail to handle the intent if it is installed.
                        final PackageManager pm = appContext.getPackageManager();
                        final List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
                        // The loop keeps the last match, not the first. With no match, the intent
                        // stays implicit and the system chooses the handler.
                        ResolveInfo best = null;
                        for (final ResolveInfo info : matches)
                            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                                best = info;
                        if (best != null)
                            emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);

                        v.getContext().startActivity(emailIntent);
                    }
                }
            });

            //send log report by e-mail
            rootView.findViewById(R.id.help_layout_row_report_issue).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a text header of device, user and setting details and deletes old
                    // error-log rows. It renders the remaining rows into an encrypted PDF, then
                    // mails the file after a five-second wait. Unlike the other rows, this click
                    // writes no logVerbose event.
                    String sensorType = "None";

                    try {
                        // print deviceName and deviceOs
                        StringBuffer buffer = new StringBuffer();
                        // The header text becomes the PDF's first paragraph. It is only used when
                        // there is at least one log entry.
                        buffer.append("\nLINKBLUCON LOGS & ERRORS, Generated On: " + AppUtils.formatDate(System.currentTimeMillis())
                                + " " + AppUtils.formatClockTime(System.currentTimeMillis()) + "\n\n");
                        buffer.append("Device Name" + " : " + Build.MODEL + "\n");
                        // SDK_INT is the numeric API level, not a release name.
                        buffer.append("Device OS" + " : " + Build.VERSION.SDK_INT + "\n");
                        buffer.append("Linkblucon Version" + " : " + "3.0.3" + "\n");
                        // Java string concatenation prints a null preference as the text "null".
                        buffer.append("User First Name : " + LinkBluConPreferences.getFirstName(appContext) + "\n");
                        buffer.append("User Last Name : " + LinkBluConPreferences.getLastName(appContext) + "\n");
                        buffer.append("User Country Name : " + LinkBluConPreferences.getCountry(appContext) + "\n");
                        buffer.append("User Email Id : " + LinkBluConPreferences.getEmail(appContext) + "\n");

                        // print serial number : realtime transmitter sensor id
                        buffer.append("Sensor Name" + " : " + LinkBluConPreferences.getSerialNumber(appContext) + "\n");

                        // A stored sensor type other than "None" (case-insensitive) is reported as Libre
                        // or Libre Pro H, depending on isPro. A stored "None" is reported
                        // as "None".
                        if (!LinkBluConPreferences.getSensorType(getActivity()).equalsIgnoreCase("None")) {
                            sensorType = LinkBluConPreferences.isPro(getActivity()) ? "Libre Pro H" : "Libre";
                        } else {
                            sensorType = "None";
                        }

                        buffer.append("Sensor Type" + " " + sensorType + "\n");
                        buffer.append("Connection status : " + AppUtils.describeConnectionState(BluConService.getConnectionState()) + "\n");
                        buffer.append("Blucon Device Name : " + LinkBluConPreferences.getBleDeviceName(appContext) + "\n");
                        buffer.append("Blucon Battery Status : " + AppUtils.getBatteryStatus() + "\n\n");
                        // user settings
                        buffer.append("User Settings " + "\n");
                        buffer.append("Target Range : " + LinkBluConPreferences.getGlucoseRangeText(appContext) + "\n");
                        buffer.append("Speech Alert : " + LinkBluConPreferences.isVoiceAlert(appContext) + "\n");
                        buffer.append("Repeat Speech Alert : " + LinkBluConPreferences.isRepeatVoice(appContext)
                                + " ~ Seconds : " + LinkBluConPreferences.getSecondValue(appContext) + "\n");
                        buffer.append("Snooze Speech Alert : " + LinkBluConPreferences.getSnoozeTime(appContext)
                                + " ~ Remaining Soonze Time : " + LinkBluConPreferences.getRemainingSnoozeTime(appContext) + "\n");
                        buffer.append("Out of Range Notification Alert : " + LinkBluConPreferences.isOutRangeNotification(appContext)
                                + " ~ 20 min Reading Alert : " + LinkBluConPreferences.isReadingNotification(appContext) + "\n");
                        buffer.append("Connectivity Options : " + LinkBluConPreferences.getScanningOption(appContext) + "\n\n");

                        buffer.append("Log Summary Clicked.");

                        // delete 5 day data from log tables
                        int todayDate = AppUtils.formatDate(System.currentTimeMillis());
                        // The cutoff is AppUtils.shiftDate applied to today's formatDate value
                        // with 5. errorsLogs rows are deleted against it before the logs are read,
                        // so the PDF holds only the rows that survive.
                        int backUpDate = AppUtils.shiftDate(todayDate, 5);
                        logDatabase.deleteOlderThan("errorsLogs", backUpDate);

                        // create the log directory if needed
                        File logDirectory = new File(Environment.getExternalStorageDirectory(), "LinkBlucon");
                        // mkdirs also creates any missing parent folders. Its boolean result is
                        // not checked.
                        if (!logDirectory.exists()) {
                            logDirectory.mkdirs();
                        }

                        // The file name is fixed, so each report overwrites the previous PDF.
                        final File file = new File(FilePaths.logDirectory + "LinkBluconLog.pdf");

                        // get all log entries from the database
                        final ArrayList<Transmitter> logValue = logDatabase.getErrorLogs(appContext);

                        // With no entries, no PDF is written now. Whether a mail follows then
                        // depends only on what the log directory already holds.
                        if (logValue.size() > 0) {

                            // write into pdf document
                            FileOutputStream os = new FileOutputStream(file);
                            final Document document = new Document();
                            PdfWriter writer = PdfWriter.getInstance(document, os);
                            // iText needs setEncryption before document.open(). It sets a user and
                            // an owner password, allows copying only, and uses iText's 40-bit
                            // standard encryption.
                            writer.setEncryption("<pdf-user-password>".getBytes(), "<pdf-owner-password>".getBytes(), PdfWriter.ALLOW_COPY, PdfWriter.STANDARD_ENCRYPTION_40);
                            writer.createXmpMetadata();
                            document.open();
                            // One 10-point Times Roman font is used for the header and for every
                            // entry.
                            Font font = new Font(Font.FontFamily.TIMES_ROMAN, 10.0f, Font.NORMAL);

                            document.add(new Paragraph(buffer.toString(), font));

                            for (int i1 = 0; i1 < logValue.size(); i1++) {
                                // An entry whose getModel equals "logError", ignoring case, gets
                                // four extra lines with the exception details. Every other entry
                                // prints on one line.
                                boolean error = logValue.get(i1).getModel().equalsIgnoreCase("logError");
                                String alias = logValue.get(i1).getAlias();
                                // An index of 0 prints as a blank. For example, index 3, version
                                // "v" and alias "a" give "3 v   a", while index 0 gives "  v   a".
                                alias = (logValue.get(i1).getIndex() == 0 ? " " : logValue.get(i1).getIndex()) + " "
                                        + logValue.get(i1).getVersion() + "   " + alias;

                                if (error) {
                                    alias = "\n" + alias + "\nException : " + logValue.get(i1).getToken() + "\nException Class Name : " +
                                            logValue.get(i1).getFamily() + "\nException Method Name : " + logValue.get(i1).getRegion() +
                                            "\nException Line Number : " + logValue.get(i1).getCount() + "\n\n";
                                }
                                document.add(new Paragraph(alias, font));
                            }
                            // close() finishes the PDF. The file is complete only after this call.
                            document.close();

                        }

                        // The directory is listed again, so the mail step needs at least one file
                        // in the log directory. Otherwise a not-found alert is shown.
                        String[] logFiles = new File(FilePaths.logDirectory).list();

                        if (logFiles != null && logFiles.length > 0) {

                            //show loader
                            final ProgressDialog pDialog = new ProgressDialog(getActivity());
                            pDialog.setMessage(getActivity().getResources().getString(R.string.pleaseWait));
                            // Touching outside the dialog does not dismiss it during the wait.
                            pDialog.setCanceledOnTouchOutside(false);
                            pDialog.show();

                            //countDown timer for 5sec
                            new CountDownTimer(5000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    // nothing to do on tick
                                }

                                public void onFinish() {
                                    // The dialog is cancelled before the isAdded check, so it
                                    // closes even when nothing is sent.
                                    pDialog.cancel();
                                    // The user left the help screen during the wait: nothing
                                    // is sent.
                                    if (!isAdded()) return;
                                    //Content URI
                                    Uri attachmentUri = FileProvider.getUriForFile(appContext, appContext.getApplicationContext()
                                            .getPackageName() + ".my.package.name.provider", file);

                                    // Send files for mail application
                                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    emailIntent.setType("application/pdf");
                                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                                            "support@vendor.example"});
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources()
                                            .getString(R.string.linkbluconReports));
                                    emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.findAttachment));
                                    // Prefer Gmail to handle the intent if it is installed.
                                    final PackageManager pm = appContext.getPackageManager();
                                    final List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
                                    ResolveInfo best = null;
                                    for (final ResolveInfo info : matches)
                                        if (info.activityInfo.packageName.endsWith(".gm")
                                                || info.activityInfo.name.toLowerCase().contains("gmail"))
                                            best = info;
                                    if (best != null)
                                        emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
                                    // getActivity() is non-null here because isAdded() was true
                                    // above.
                                    getActivity().startActivity(emailIntent);
                                }
                            }.start();
                        } else
                            AppUtils.showAlert(v.getContext(), getResources().getString(R.string.fileNotfound),
                                    getResources().getString(R.string.filenotinstorage));
                    } catch (Exception e) {
                        // A failure while building, writing or preparing the report shows a
                        // generic alert. The stack trace goes only to standard error.
                        AppUtils.showAlert(v.getContext(), getResources().getString(R.string.errorOccurred),
                                getResources().getString(R.string.somethingWentWrong));
                        e.printStackTrace();
                    }
                }
            });

            // set Second Param
            rootView.findViewById(R.id.help_layout_row_set_second_param).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logDatabase.logEvent(appContext, AppUtils.formatDate(System.currentTimeMillis()),
                            AppUtils.formatClockTime(System.currentTimeMillis()), "logVerbose", "Second Param Clicked.", false, null);

                    showSecondParamDialog();
                }
            });
        } catch (Exception e) {
            // A failure while binding rows is stored as a logError event carrying the exception.
            logDatabase.logEvent(appContext, AppUtils
                            .formatDate(System.currentTimeMillis()),
                    AppUtils.formatClockTime(System.currentTimeMillis()),
                    "logError", "", true, e);
            e.printStackTrace();
        }
    }

    /**
     * Returns to the row menu by inflating a fresh copy and swapping it into the root. It then
     * restores the toolbar title and rebinds the rows, which again deletes the log and raw data
     * files.
     */
    private void showHelpMenu() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_blucon_help, null);
        // getView() is the root returned by onCreateView. When it is null the new layout is never
        // attached, but the rows are still bound.
        ViewGroup linearLayout = (ViewGroup) getView();
        //remove all views in the linear layout
        if (linearLayout != null) {
            linearLayout.removeAllViews();
            linearLayout.addView(view);
        }

        setToolbarTitle(getResources().getString(R.string.nav_help));

        bindHelpRows(view);
    }

    /**
     * A static page: it swaps in the icon layout and retitles the toolbar, and wires no buttons.
     */
    private void showHelpIconPage() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.help_icon_detail_layout, null);
        ViewGroup linearLayout = (ViewGroup) getView();
        //remove all views in the linear layout
        if (linearLayout != null) {
            linearLayout.removeAllViews();
            linearLayout.addView(view);
        }

        setToolbarTitle(getResources().getString(R.string.help_icon));
    }

    /**
     * Swaps in the getting-started slide show. It rebinds viewPager, pageDotsLayout, closeFab and
     * rightArrowFab to this layout and adds the shared listener.
     */
    private void showGettingStarted() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.help_blucon_getting_started, null);
        ViewGroup linearLayout = (ViewGroup) getView();
        //remove all views in the linear layout
        if (linearLayout != null) {
            linearLayout.removeAllViews();
            linearLayout.addView(view);
        }

        setToolbarTitle(getResources().getString(R.string.help_getting_started));

        // Getting the view pager and dots linear layout
        viewPager = (ViewPager) view.findViewById(R.id.viewPagerHelp);
        // pageDotsLayout must be found before setPageDots, which clears and refills it.
        pageDotsLayout = (LinearLayout) view.findViewById(R.id.linearLayoutHelpPageDots);
        // Keeps two pages on each side of the current one alive, so instantiateItem runs ahead of
        // the swipe.
        viewPager.setOffscreenPageLimit(2);

        // adding bottom dots
        setPageDots(0);


        setTransparentStatusBar();
        GettingStartedAdapter gettingStartedAdapter = new GettingStartedAdapter();
        viewPager.setAdapter(gettingStartedAdapter);
        // The listener reads closeFab and rightArrowFab only when a page is selected. By then the
        // lines below have pointed them at this layout's buttons.
        viewPager.addOnPageChangeListener(pageChangeListener);

        // prev button
        closeFab = (FloatingActionButton) view.findViewById(R.id.fabClose);
        closeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From page 0 this gives -1, which leaves the show. From page 4 it gives 3.
                int prevPage = getRelativePage(-1);
                if (prevPage == -1) {
                    //on the first page the button returns to the help menu
                    showHelpMenu();
                } else {
                    //otherwise go to the previous page
                    viewPager.setCurrentItem(prevPage);
                }
            }
        });
        // Right button
        rightArrowFab = (FloatingActionButton) view.findViewById(R.id.fabRightArrow);
        rightArrowFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current page plus one; for example, page 2 moves to page 3.
                int nextPage = getRelativePage(1);
                viewPager.setCurrentItem(nextPage);
            }
        });

    }

    /**
     * Same flow as showGettingStarted, but with the watch layout and WatchSlidesAdapter. No page
     * dots are built here.
     */
    private void showConnectionSteps() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.help_connection_watch, null);
        ViewGroup linearLayout = (ViewGroup) getView();
        //remove all views in the linear layout
        if (linearLayout != null) {
            linearLayout.removeAllViews();
            linearLayout.addView(view);
        }

        setToolbarTitle(getResources().getString(R.string.help_connection_steps));

        // Getting the view pager
        viewPager = (ViewPager) view.findViewById(R.id.viewPagerHelp);
        viewPager.setOffscreenPageLimit(2);

        setTransparentStatusBar();
        WatchSlidesAdapter watchSlidesAdapter = new WatchSlidesAdapter();
        viewPager.setAdapter(watchSlidesAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // prev button
        closeFab = (FloatingActionButton) view.findViewById(R.id.fabClose);
        closeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int prevPage = getRelativePage(-1);
                if (prevPage == -1) {
                    //on the first page the button returns to the help menu
                    showHelpMenu();
                } else {
                    //otherwise go to the previous page
                    viewPager.setCurrentItem(prevPage);
                }
            }
        });
        // Right button
        rightArrowFab = (FloatingActionButton) view.findViewById(R.id.fabRightArrow);
        rightArrowFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int nextPage = getRelativePage(1);
                viewPager.setCurrentItem(nextPage);
            }
        });

    }

    /**
     * Only on LOLLIPOP_MR1 (API 22) and later. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for
     * setStatusBarColor to take effect. The change applies to the host activity's window.
     */
    private void setTransparentStatusBar() {

        // Tinting the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Rebuilds one gray bullet TextView per caption, then marks the given position dark gray. The
     * position must be below captions.length, or the last line throws
     * ArrayIndexOutOfBoundsException.
     */
    private void setPageDots(int position) {
        pageDots = new TextView[captions.length];
        pageDotsLayout.removeAllViews();

        for (int i = 0; i < pageDots.length; i++) {
            pageDots[i] = new TextView(getContext());
            //U+2022 is the bullet character (•)
            pageDots[i].setText(Html.fromHtml("&#8226;"));
            pageDots[i].setTextSize(35);
            pageDots[i].setTextColor(Color.GRAY);
            pageDotsLayout.addView(pageDots[i]);
        }

        pageDots[position].setTextColor(Color.DKGRAY);
    }

    private void highlightPageDot(int position) {

        // For example, with 7 dots and position 3, all seven turn gray and then the fourth turns
        // dark gray. Position 7 or a null array leaves the colors untouched.
        if (pageDots != null && pageDots.length > position) {
            //Reset all dots to gray
            for (TextView pageDot : pageDots) {
                pageDot.setTextColor(Color.GRAY);
            }

            //Set the selected dot to dark gray
            pageDots[position].setTextColor(Color.DKGRAY);
        }
    }


    /**
     * Finding the next relative page position in the view pager
     * Previous = -1, Next = +1
     */
    private int getRelativePage(int relativePosition) {
        // No bounds check is done: 0 + (-1) returns -1, and the close button reads that as leaving
        // the show.
        return viewPager.getCurrentItem() + relativePosition;
    }

    /**
     * Shows the dialog for choosing the second parameter (Just Works or MITM) and sends the
     * chosen value to the BluCon service.
     */
    private void showSecondParamDialog() {

        // create dialog
        final Dialog dialog = AppUtils.createTitledDialog(appContext, R.layout.dialog_skip_btn, getString(R.string.help_set_second_param));

        //show dialog
        dialog.show();

        // hide a tv_skip button
        final TextView dialogSkip = (TextView) dialog.findViewById(R.id.dialogSkipbtn);
        // The dialog is shown before its views are looked up and relabeled. The skip control is
        // hidden, so only the two choices remain.
        dialogSkip.setVisibility(View.GONE);
        // One 4-byte buffer is shared by both buttons and refilled before each send. The two
        // commands differ only in the last byte: 0x00 for the first button, 0x01 for the second.
        final byte[] secondParam = new byte[4];

        // The layout's cancel and continue buttons are reused as the two choices.
        final Button justWorksBtn = (Button) dialog.findViewById(R.id.cancleDialog);
        justWorksBtn.setText(getString(R.string.help_just_works));

        final Button mitmBtn = (Button) dialog.findViewById(R.id.continueDialog);
        mitmBtn.setText(getString(R.string.help_mitm));

        // BluConService is started when isServiceRunning reports it stopped. The buttons below
        // send through its static instance field.
        if(!AppUtils.isServiceRunning(appContext, BluConService.class)) {
            Intent bluConService = new Intent(appContext, BluConService.class);
            appContext.startService(bluConService);
        }

        justWorksBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both choices store true in the same preference. Only the command bytes tell
                // which choice was made.
                LinkBluConPreferences.setSecondParam(appContext, true);
                secondParam[0] = 0x00;
                secondParam[1] = 0x0c;
                secondParam[2] = 0x01;
                secondParam[3] = 0x00;
                // The command is queued on the service, and then the dialog closes.
                BluConService.instance.queueCommand(secondParam);

                dialog.dismiss();
            }
        });

        mitmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LinkBluConPreferences.setSecondParam(appContext, true);
                secondParam[0] = 0x00;
                secondParam[1] = 0x0c;
                secondParam[2] = 0x01;
                secondParam[3] = 0x01;
                // send to the device
                BluConService.instance.queueCommand(secondParam);

                dialog.dismiss();
            }
        });

    }

    /**
     * Getting started page view pager adapter
     */
    private class GettingStartedAdapter extends PagerAdapter {

        /**
         * Reassigned on every instantiateItem from the fragment's activity.
         */
        private LayoutInflater inflater;

        @Override
        public int getCount() {
            // The page count comes from captions, which also sets the dot count and the last-page
            // check.
            return captions.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Each page object is the inflated view itself, so reference equality is enough.
            return view == obj;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Uses the fragment's activity, so pages can only be built while the fragment is
            // attached.
            inflater = (LayoutInflater) HelpFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.help_blucon_getting_started_slides, container, false);

            // PagerAdapter leaves adding the view to instantiateItem. destroyItem removes the same
            // view again.
            container.addView(view);

            TextView watchDemo = (TextView) view.findViewById(R.id.getting_started_watch_demo);
            // LinkMovementMethod makes the links in the demo text respond to clicks.
            watchDemo.setMovementMethod(LinkMovementMethod.getInstance());

            TextView caption = (TextView) view.findViewById(R.id.getting_started_caption);
            TextView description = (TextView) view.findViewById(R.id.getting_started_description);
            ImageView iconImage = (ImageView) view.findViewById(R.id.getting_started_image_view);
            // The same position indexes captions, descriptions and gettingStartedImages, so all
            // three must cover every page.
            caption.setText(captions[position]);
            description.setText(descriptions[position]);
            iconImage.setImageResource(gettingStartedImages[position]);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Removes exactly the view that instantiateItem added and returned.
            container.removeView(view);
        }
    }

    /**
     * Connection watch page view pager adapter
     */
    private class WatchSlidesAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        @Override
        public int getCount() {
            // The page count comes from watchDescriptions, and watchImages must have an entry for
            // each page.
            return watchDescriptions.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The inflater is fetched from the fragment's activity on each call, so attachment is
            // required here too.
            inflater = (LayoutInflater) HelpFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.help_connection_watch_slides, container, false);

            container.addView(view);

            // The watch slide layout reuses the getting-started view ids for its description and
            // image.
            TextView description = (TextView) view.findViewById(R.id.getting_started_description);
            ImageView iconImage = (ImageView) view.findViewById(R.id.getting_started_image_view);

            description.setText(watchDescriptions[position]);
            // The position indexes watchImages directly, so a position past its seven entries
            // throws.
            iconImage.setImageResource(watchImages[position]);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            View view = (View) object;
            // Removes the page view that instantiateItem added to the container.
            container.removeView(view);
        }
    }

}
