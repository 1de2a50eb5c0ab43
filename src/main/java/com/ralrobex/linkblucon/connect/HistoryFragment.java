/*
 * Shows the stored glucose readings and logbook notes as one sorted list, and lets the user export
 * them as a shared CSV file or pull readings from a server. loadRecords merges database readings
 * and active notes into summaries and sorts them. LoadHistoryTask runs loadRecords off the UI
 * thread and refills the adapter; it is started from onResume and from a local broadcast when a
 * new reading arrives. The export and pull buttons both require a stored email and password. A
 * pull sends one request per day from a chosen start date, and onJsonMessage imports each
 * successful reply into the database, reloading the list when the main activity's current page is
 * 2.
 */
package com.ralrobex.linkblucon.connect;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import com.ralrobex.linkblucon.CsvWriter;
import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.adapter.HistoryAdapter;
import com.ralrobex.linkblucon.data.ReadingSummary;
import com.ralrobex.linkblucon.data.Record;
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.DataCallback;
import com.ralrobex.linkblucon.helper.FilePaths;
import com.ralrobex.linkblucon.helper.GlucoseUnits;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.helper.ServiceUtils;
import com.ralrobex.linkblucon.network.ApiRequestTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own buttons through onClick and receives server replies through the DataCallback
 * methods onMessage and onJsonMessage.
 */
public class HistoryFragment extends android.support.v4.app.Fragment implements View.OnClickListener, DataCallback {

    private ListView listView;
    private HistoryAdapter adapter;
    /**
     * Holds the last result of loadRecords; LoadHistoryTask writes it on a background thread and
     * onJsonMessage writes it directly, and both then copy it into the adapter.
     */
    private List<ReadingSummary> records;
    private Button pullButton;
    /**
     * Created in onCreateView with the application context and closed in onDetach; every method
     * that uses it assumes onCreateView has already run.
     */
    private GlucoseDatabase dbHelper = null;
    /**
     * Application context, set in onCreateView, so it stays valid beyond the hosting activity.
     */
    private Context appContext = null;
    /**
     * Null until onCreateView runs; reloadHistory checks it so it does not load before the views
     * exist.
     */
    private View rootView = null;
    /**
     * Start of the next history pull in epoch milliseconds, where 0 means no date has been picked.
     * The date picker sets it, and it is reset to 0 once the requests are sent.
     */
    private long startDate = 0;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts only reach it while the
     * fragment is resumed.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_BLUCON_CONNECTED")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            if (action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_BLUCON_DISCONNECTED")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            // A new reading in the database triggers a full reload of the list.
            if (action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_READING_AVAILABLE")) {
                reloadHistory();
            }
            if (action.equalsIgnoreCase("com.ralrobex.linkblucon.ACTION_BLE_ERROR")) {
                switch (intent.getStringExtra("com.ralrobex.linkblucon.EXTRA_DATA")) {
                    case "com.ralrobex.linkblucon.ERROR_PROTOCOL":
                        break;

                    case "com.ralrobex.linkblucon.ERROR_BLE_DISABLED":
                        break;

                    case "com.ralrobex.linkblucon.ERROR_CONNECT":
                        break;

                    case "com.ralrobex.linkblucon.ERROR_BLUCON_NOT_FOUND":
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Writes a CSV file in up to three sections to FilePaths.historyCsvPath and hands it to a
     * share intent. The first section holds the source of the first stored reading under a serial
     * header. The second lists summaries with index 0 as date, time and reading text. The third
     * lists summaries with index 1 as date, time, note name and note content. On an IOException
     * the error is logged through the database and nothing is shared.
     */
    private void exportCsv() {
        List<ReadingSummary> readingSummaries = loadRecords();
        // Used only for the serial section, which is left out when the database has no readings.
        List<Record> readings = dbHelper.getAllReadings();

        File file = new File(FilePaths.historyCsvPath);
        boolean exists = file.exists();

        try {
            // The old file is removed first, and the writer below also opens with append set to
            // false, so the new export replaces it.
            if (exists) {
                file.delete();
            }
            CsvWriter writer = new CsvWriter(new FileWriter(FilePaths.historyCsvPath, false), ',');
            String header;
            if (readings.size() > 0) {
                header = "Sensor Serial #";
                writer.write(header);
                writer.endRecord();

                // The serial is taken from element 0 of the database's reading list, in whatever
                // order that list comes.
                writer.write(readings.get(0).getSource());
                writer.endRecord();
            }

            if (readingSummaries.size() > 0) {
                // Calling endRecord before any field is written closes an empty record ahead of
                // the header row.
                writer.endRecord();
                writer.write("Date");
                writer.write("Time");
                writer.write("Glucose reading");
                writer.endRecord();

                // Both sections walk the same list in the order loadRecords sorted it into;
                // getIndex alone decides which section a summary goes to.
                for (int i = 0; i < readingSummaries.size(); i++) {
                    if (readingSummaries.get(i).getIndex() == 0) {
                        String date = readingSummaries.get(i).getLabel() + "/" + readingSummaries.get(i).getMonth() + "/" + readingSummaries.get(i).getUnit();
                        writer.write(date);

                        writer.write(readingSummaries.get(i).getCode());

                        String reading = readingSummaries.get(i).getValue() + " " + readingSummaries.get(i).getNote();
                        writer.write(reading);

                        writer.endRecord();
                    }
                }
            }

            if (readingSummaries.size() > 0) {

                writer.endRecord();
                writer.write("Date");
                writer.write("Time");
                writer.write("NoteName");
                writer.write("NoteContent");
                writer.endRecord();

                for (int i = 0; i < readingSummaries.size(); i++) {
                    if (readingSummaries.get(i).getIndex() == 1) {
                        String date = readingSummaries.get(i).getLabel() + "/" + readingSummaries.get(i).getMonth() + "/" + readingSummaries.get(i).getUnit();
                        writer.write(date);

                        writer.write(readingSummaries.get(i).getCode());

                        String noteEvent = readingSummaries.get(i).getTrend();
                        writer.write(noteEvent);

                        String noteContent = readingSummaries.get(i).getSource();
                        writer.write(noteContent);

                        writer.endRecord();
                    }
                }
            }
            // The writer is closed before the file is shared, so all buffered rows reach the file
            // first.
            writer.close();

            // The authority string must match a FileProvider declared for this package, or
            // getUriForFile throws IllegalArgumentException. The content URI lets other apps read
            // the file without being given a raw file path.
            Uri emailUri = FileProvider.getUriForFile(appContext, appContext.getApplicationContext().getPackageName() + ".my.package.name.provider", new File(FilePaths.historyCsvPath));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/csv");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.last30dayshistory));
            shareIntent.putExtra(Intent.EXTRA_STREAM, emailUri);
            // Grants the receiving app read access to the content URI for this share.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, this.getResources().getString(R.string.findAttachment));
            PackageManager packageManager = appContext.getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(shareIntent, 0);

            // prefer the Gmail app when it is installed
            ResolveInfo best = null;
            // A match is a package name ending in .gm or an activity name containing gmail; when
            // several match, the last one in the query result wins.
            for (final ResolveInfo info : activities) {
                if (info.activityInfo.packageName.endsWith(".gm") ||
                        info.activityInfo.name.toLowerCase().contains("gmail"))
                    best = info;
            }

            // With no match the intent stays implicit, and the system lets the user pick an app.
            if (best != null)
                shareIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
            startActivity(shareIntent);

        } catch (IOException e) {
            // Errors from creating or writing the file are logged here as an error event stamped
            // with the current date and time.
            dbHelper.logEvent(appContext, AppUtils.formatDate(System.currentTimeMillis()), AppUtils.formatTime(System.currentTimeMillis()),
                    "logError", "", true, e);
            e.printStackTrace();
        }

    }

    /**
     * Builds the list model from one summary per active note and one per stored reading, then
     * sorts them all by a date-time key, largest first. Any exception, including a key part that
     * does not parse as a number, is logged, and the list built so far is returned, possibly
     * unsorted.
     */
    private List<ReadingSummary> loadRecords() {
        List<ReadingSummary> newRecords = new ArrayList<ReadingSummary>();
        try {
            List<Record> readings = dbHelper.getAllReadings();
            ArrayList<SensorState> snList = dbHelper.getActiveNotes();
            Locale locale = Locale.getDefault();
            // Splitting a date formatted with MMM/dd/yyyy on slashes yields three parts: the month
            // abbreviation in the default locale, the two-digit day and the four-digit year.
            SimpleDateFormat format = new SimpleDateFormat("MMM/dd/yyyy", locale);
            format.setTimeZone(TimeZone.getDefault());

            for (int i = 0; i < snList.size(); i++) {
                String dateTimeString[] = format.format(new Date(snList.get(i).getTimestamp())).split("/");

                // Notes are built with 1 as the first number and readings below with 0; exportCsv
                // separates the two kinds by getIndex 0 and 1.
                ReadingSummary sr = new ReadingSummary(appContext, 1, dateTimeString[0], dateTimeString[1],
                        dateTimeString[2], snList.get(i));

                newRecords.add(sr);
            }

            // Readings are walked from the end of the list back to the start, though the final
            // sort decides the displayed order.
            for (int i = readings.size() - 1; i >= 0; i--) {

                Record r = readings.get(i);

                // Glucose and rate are both converted using the user's display-unit setting before
                // being stored in the summary.
                float value = GlucoseUnits.toDisplayValue(r.getGlucose(), getActivity());
                String glucoseUnit = r.getLabel();
                float value1 = GlucoseUnits.toDisplayValue(r.getRate(), getActivity());

                String[] dateTime = format.format(new Date(r.getTimestamp())).split("/");
                // A missing or empty source is stored as the string "0".
                ReadingSummary hr = new ReadingSummary(0, dateTime[0], dateTime[1], dateTime[2], value, value1,
                        LinkBluConPreferences.getGlucoseUnit(getActivity()), glucoseUnit,
                        AppUtils.formatTime(r.getTimestamp()),
                        (r.getSource() == null || r.getSource().isEmpty()) ? "0" : r.getSource(),
                        readings.get(i));
                newRecords.add(hr);
            }

            // Each key joins four digit strings taken from a summary and parses them as one long.
            // The comparison returns -1 when the right key is smaller, so larger keys come first;
            // for example, a left key of 5 and a right key of 3 give -1, and the left item is
            // placed first.
            Collections.sort(newRecords, new Comparator<ReadingSummary>() {
                @Override
                public int compare(ReadingSummary lhs, ReadingSummary rhs) {
                    long leftKey = Long.parseLong(lhs.getUnit() + "" + AppUtils.getMonthNumber(lhs.getSerial()) + "" + lhs.getLabel() +
                            "" + AppUtils.timeToDigits(lhs.getCode()));
                    long rightKey = Long.parseLong(rhs.getUnit() + "" + AppUtils.getMonthNumber(rhs.getSerial()) + "" + rhs.getLabel() +
                            "" + AppUtils.timeToDigits(rhs.getCode()));
                    return rightKey < leftKey ? -1 : (rightKey == leftKey ? 0 : 1);
                }
            });
        } catch (Exception e) {
            dbHelper.logEvent(appContext, AppUtils.formatDate(System.currentTimeMillis()), AppUtils.formatTime(System.currentTimeMillis()),
                    "logError", "", true, e);
            e.printStackTrace();
        }
        return newRecords;
    }

    /**
     * Shows the spinner, runs loadRecords on a worker thread and then swaps the result into the
     * adapter on the UI thread. It passes the list through the shared records field rather than
     * returning it.
     */
    private class LoadHistoryTask extends AsyncTask<Void, Void, Void> {
        ProgressBar progressBar;
        @Override
        protected Void doInBackground(Void... param) {
            records = loadRecords();
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work; rootView is already set because
            // reloadHistory only starts this task after onCreateView.
            progressBar = (ProgressBar) rootView.findViewById(R.id.historyLoadingSpinner);
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(Void param) {

            dbHelper.getAllReadings();

            // Clear, addAll and notify replace the whole list, so no rows from the previous load
            // remain.
            adapter.clear();
            adapter.addAll(records);
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Does nothing until onCreateView has stored the root view. Each call starts a new task, so
     * reloads can overlap.
     */
    private void reloadHistory() {
        if (rootView == null) return;
        new LoadHistoryTask().execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // dbHelper is null if onCreateView never ran.
        if (dbHelper != null)
            dbHelper.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the same LocalBroadcastManager instance and receiver object as the registration in
        // onResume.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the receiver and reloads the list each time this runs. The receiver is
        // unregistered in onPause.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, ServiceUtils.getServiceIntentFilter());
        reloadHistory();
    }

    @Override
    public void onClick(View v) {
        // Both buttons first check that an email and a password are stored, and show the login
        // alert otherwise.
        switch (v.getId()) {
            case R.id.bg_export:
                if (!LinkBluConPreferences.getEmail(appContext).isEmpty() &&
                        !LinkBluConPreferences.getPassword(appContext).isEmpty()) {
                    if (adapter.getCount() > 0) {
                        // API 22 and lower grant storage access at install time, so the export
                        // runs at once. Newer versions first request WRITE_EXTERNAL_STORAGE and
                        // export from onRequestPermissionsResult.
                        if (Build.VERSION.SDK_INT <= 22) {
                            exportCsv();
                        } else {
                            // Request code that comes back in onRequestPermissionsResult.
                            int REQUEST_CODE = 0x5555;
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                        }
                    } else {
                        AppUtils.showAlert(getActivity(), "  ", getString(R.string.noHistoryToExport));
                    }
                } else {
                    AppUtils.showAlert(getActivity(), getString(R.string.alertMsg), getString(R.string.youHaveToLogin));
                }
                break;
            case R.id.btnPullHistory:
                if (!LinkBluConPreferences.getEmail(appContext).isEmpty() &&
                        !LinkBluConPreferences.getPassword(appContext).isEmpty()) {
                    // The button stays disabled until the dialog is cancelled or a server reply
                    // reaches onJsonMessage, so a second pull cannot be started from it in the
                    // meantime.
                    pullButton.setEnabled(false);

                    final Dialog pullHistoryDialog = AppUtils.createDialog(getActivity(), R.layout.dialog_pull_history);
                    pullHistoryDialog.show();

                    final TextView dateText = (TextView) pullHistoryDialog.findViewById(R.id.txtDate);
                    dateText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final Dialog hdp = AppUtils.createTitledDialog(view.getContext(), R.layout.dialog_datepicker,
                                    getString(R.string.selectDate));
                            hdp.show();
                            final DatePicker dp = (DatePicker) hdp.findViewById(R.id.dialogDatePicker);
                            // Limits the choice to the last 30 days, up to now.
                            dp.setMinDate(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30));
                            dp.setMaxDate(System.currentTimeMillis());
                            hdp.findViewById(R.id.doneDialogPicker).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    hdp.dismiss();
                                    // DatePicker months are zero-based, so one is added.
                                    int month = dp.getMonth() + 1;
                                    // Day and month are zero-padded to match the dd-MM-yyyy parser
                                    // below; day 5 of month 3 becomes 05-03- followed by the year.
                                    String selectedDate = (dp.getDayOfMonth() < 10 ? "0"
                                            + dp.getDayOfMonth() : dp.getDayOfMonth())
                                            + "-"
                                            + (month < 10 ? "0" + month : month)
                                            + "-" + dp.getYear();
                                    dateText.setText(selectedDate);

                                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                                    try {
                                        // Parsing in the default time zone gives local midnight of
                                        // the chosen day in epoch milliseconds. On a parse error,
                                        // startDate keeps its previous value.
                                        Date date = formatter.parse(selectedDate);
                                        startDate = date.getTime();

                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            hdp.findViewById(R.id.cancleDialogPicker).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    hdp.dismiss();
                                }
                            });
                        }
                    });

                    pullHistoryDialog.findViewById(R.id.cancleDialog).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pullHistoryDialog.dismiss();
                            pullButton.setEnabled(true);
                        }
                    });

                    pullHistoryDialog.findViewById(R.id.getHistory).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A startDate of 0 means no date was picked, so the user is asked to
                            // pick one.
                            if (startDate > 0) {
                                long endTime;

                                // request the readings one day at a time
                                while (startDate < System.currentTimeMillis()) {
                                    // Each request covers 24 hours starting at startDate. A date
                                    // three days back sends four requests, and the last one ends
                                    // after now.
                                    endTime = startDate + TimeUnit.HOURS.toMillis(24);

                                    FormEncodingBuilder builder = new FormEncodingBuilder();
                                    builder.add("token", LinkBluConPreferences.getLoginToken(appContext));
                                    builder.add("patient_id", LinkBluConPreferences.getUserId(appContext));
                                    builder.add("begin_date", String.valueOf(startDate));
                                    builder.add("end_date", String.valueOf(endTime));
                                    RequestBody requestBody = builder.build();

                                    // Each task runs on its own and reports back through
                                    // onJsonMessage with the action getPatientReadings; the loop
                                    // does not wait for any reply.
                                    ApiRequestTask readingTask = new ApiRequestTask(getActivity(), false, HistoryFragment.this, "getPatientReadings", requestBody);
                                    readingTask.execute();
                                    startDate = endTime;
                                }
                                // The date is used up: the next pull asks for a date again.
                                startDate = 0;
                                // The pull button stays disabled after the dialog closes, until a
                                // reply enables it again.
                                pullHistoryDialog.dismiss();
                            } else {
                                AppUtils.showAlert(getActivity(), getString(R.string.alertMsg), getString(R.string.pleaseSelectDate));
                            }
                        }
                    });
                } else {
                    AppUtils.showAlert(getActivity(), getString(R.string.alertMsg), getString(R.string.youHaveToLogin));
                }
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires both buttons to onClick, keeps the root view for reloadHistory and starts with an
        // empty adapter; onResume runs after this and fills it.
        View v = inflater.inflate(R.layout.fragment_blucon_history, container, false);
        pullButton = (Button) v.findViewById(R.id.btnPullHistory);
        pullButton.setOnClickListener(this);
        View htv = v.findViewById(R.id.bg_export);
        htv.setOnClickListener(this);
        rootView = v;

        // The application context outlives the activity and is used for the database, the
        // preferences and the broadcast manager.
        appContext = getActivity().getApplicationContext();
        dbHelper = new GlucoseDatabase(appContext);
        ArrayList<ReadingSummary> list = new ArrayList<>();
        listView = (ListView) v.findViewById(R.id.listViewHistory);
        adapter = new HistoryAdapter(appContext, R.layout.history_row_layout, list);
        listView.setAdapter(adapter);

        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 21845 is the decimal form of the 0x5555 request code used in onClick, so the export
            // runs when the answer to that permission request arrives.
            case 21845: {
                exportCsv();
                break;
            }
        }
    }

    @Override
    public void onMessage(Context context, String message) {

    }

    @Override
    public void onJsonMessage(Context context, JSONObject jsonObject, String action) {
        // A reply counts as successful only when it has a success field whose string equals true,
        // ignoring case; any other reply enables the pull button again without importing anything.
        try {
            if (jsonObject.has("success") && jsonObject.getString("success").equalsIgnoreCase("true")) {
                int switchcase = -1;
                // The action name is mapped to a number first; an unknown action leaves -1, which
                // matches no case below.
                switch (action) {
                    case "getPatientReadings":
                        switchcase = 0;
                        break;
                }

                switch (switchcase) {
                    case 0:
                        // Imports the reply's data array through a new database helper; a missing
                        // data key throws JSONException.
                        GlucoseDatabase database = new GlucoseDatabase(appContext);
                        database.importReadings(appContext, jsonObject.getJSONArray("data"));
                        // The list is rebuilt here only when the main activity's current page is
                        // 2; otherwise the imported readings appear on the next reload.
                        if (MainActivity.currentPage >= 0) {
                            if (MainActivity.currentPage == 2) {
                                // Unlike LoadHistoryTask, this reload runs loadRecords on the
                                // thread that delivered the reply.
                                records = loadRecords();
                                adapter.clear();
                                adapter.addAll(records);
                                adapter.notifyDataSetChanged();
                            }
                        }
                        pullButton.setEnabled(true);
                        break;
                }
            } else {
                pullButton.setEnabled(true);
            }
        } catch (JSONException e) {
            // On a JSON error the pull button is enabled again.
            pullButton.setEnabled(true);
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
