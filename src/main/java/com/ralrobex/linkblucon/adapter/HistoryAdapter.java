/*
 * Binds each history entry to a row of history_row_layout, showing either a logged note or a
 * glucose reading, and marks where the sensor serial changes. getView reuses recycled rows through
 * a ViewHolder kept in the row's tag. It fills the date and time text, then picks the icon and
 * value text by entry kind, calibration flag and the preferred glucose unit. The serial header
 * depends on the neighbouring items in the same list, so the list order decides where headers
 * appear. Any failure while binding a row is written to the database event log.
 */
package com.ralrobex.linkblucon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.data.ReadingSummary;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.GlucoseUnits;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<ReadingSummary>{

    private Context context;
    /**
     * Same list handed to the ArrayAdapter constructor; getView reads the item and its neighbours
     * from it by position.
     */
    private List<ReadingSummary> items;
    /**
     * In the shown code this is used only to write the event log when binding a row fails.
     */
    private GlucoseDatabase repository;

    public HistoryAdapter(Context context, int textViewResourceId,List<ReadingSummary> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        repository = new GlucoseDatabase(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Row views are looked up once per inflated row and kept in its tag, so a recycled
        // convertView skips the findViewById calls.
        ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(getContext());

        try {
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.history_row_layout, null);
                holder.month                    = (TextView) convertView.findViewById(R.id.textViewHistoryMonth);
                holder.day                      = (TextView) convertView.findViewById(R.id.textViewHistoryDay);
                holder.year                     = (TextView) convertView.findViewById(R.id.textViewHistoryYear);
                holder.time                     = (TextView) convertView.findViewById(R.id.textViewHistoryTime);
                holder.glucoseValue             = (TextView) convertView.findViewById(R.id.textViewHistoryGlucoseValue);
                holder.glucoseValueXdrip        = (TextView) convertView.findViewById(R.id.textViewHistoryGlucoseValueXDRIP);
                holder.glucoseMeasurement       = (TextView) convertView.findViewById(R.id.textViewHistoryGlucoseMeasurement);
                holder.icon                     = (ImageView) convertView.findViewById(R.id.historyIcon);
                holder.patchName                = (TextView) convertView.findViewById(R.id.patchNameTxt);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ReadingSummary value = items.get(position);
            holder.month.setText(value.getSerial());
            holder.day.setText(value.getLabel());
            holder.year.setText(value.getUnit());
            holder.time.setText(value.getCode());
            // Every row starts in the ordinary size and color; only calibrated values change them.
            holder.glucoseValue.setTextSize(16);
            holder.glucoseValue.setTextColor(convertView.getResources().getColor(R.color.black));

            // Index 1 takes the note path; any other index is treated as a glucose reading.
            if (value.getIndex() == 1) {
                // note entry: icon by note type
                holder.icon.setImageResource(AppUtils.getNoteIconRes(value.getLevel()));
                // For notes the value text is the trend string and the second field holds the
                // source, and the measurement field is emptied so a recycled reading row shows no
                // leftover text.
                holder.glucoseValue.setText(value.getTrend());
                holder.glucoseValueXdrip.setText(value.getSource());
                holder.glucoseMeasurement.setText("");
            } else {
                // Resource id 0 clears any note icon left on a recycled row.
                holder.icon.setImageResource(0);
                float val = value.getValue();

            // A title equal to "true" in any letter case marks a calibrated reading; a null or any
            // other title takes the plain branch below. Calibrated values in range are drawn
            // smaller, in magenta and with the calibratedBG prefix, while HI and LO keep the
            // default style.
            if (value.getTitle() != null && value.getTitle().equalsIgnoreCase("true")) {
                if (LinkBluConPreferences.getGlucoseUnit(context).equalsIgnoreCase(GlucoseUnits.MG_DL)) {
                    // In mg/dL, 400 and above shows HI and 40 and below shows LO, both bounds
                    // inclusive; 120, for example, is formatted and followed by two spaces and the
                    // note.
                    if (val >= 400) {
                        holder.glucoseValue.setText(context.getResources().getString(R.string.HI));
                    } else if (val <= 40) {
                        holder.glucoseValue.setText(context.getResources().getString(R.string.LO));
                    } else {
                        holder.glucoseValue.setTextSize(12);
                        holder.glucoseValue.setTextColor(convertView.getResources().getColor(R.color.magenta));
                        holder.glucoseValue.setText(context.getResources().getString(R.string.calibratedBG)+GlucoseUnits.formatValue(context, value.getValue())+"  "  + value.getNote());
                    }
                } else if (LinkBluConPreferences.getGlucoseUnit(context).equalsIgnoreCase(GlucoseUnits.MMOL_L)) {
                    // The mmol/L bounds are 22.2 and 2.22, again inclusive; 5.5 falls between them
                    // and is shown as a value.
                    if (val >= 22.2) {
                        holder.glucoseValue.setText(context.getResources().getString(R.string.HI));
                    } else if (val <= 2.22) {
                        holder.glucoseValue.setText(context.getResources().getString(R.string.LO));
                    } else {
                        holder.glucoseValue.setTextSize(12);
                        holder.glucoseValue.setTextColor(convertView.getResources().getColor(R.color.magenta));
                        holder.glucoseValue.setText(context.getResources().getString(R.string.calibratedBG)+GlucoseUnits.formatValue(context, value.getValue())+"  "  + value.getNote());
                    }
                }
            } else {
                if (LinkBluConPreferences.getGlucoseUnit(context).equalsIgnoreCase(GlucoseUnits.MG_DL)) {
                    if (val >= 400) {
                        holder.glucoseValue.setText(context.getResources().getString(R.string.HI));
                    } else if (val <= 40) {
                        holder.glucoseValue.setText(context.getResources().getString(R.string.LO));
                    } else {
                        holder.glucoseValue.setText(GlucoseUnits.formatValue(context, value.getValue())+"  " + value.getNote());
                    }
                } else if (LinkBluConPreferences.getGlucoseUnit(context).equalsIgnoreCase(GlucoseUnits.MMOL_L)) {
                    if (val >= 22.2) {
                        holder.glucoseValue.setText(context.getResources().getString(R.string.HI));
                    } else if (val <= 2.22) {
                        holder.glucoseValue.setText(context.getResources().getString(R.string.LO));
                    } else {
                        holder.glucoseValue.setText(GlucoseUnits.formatValue(context, value.getValue())+"  " + value.getNote());
                    }
                }
              }
                // Readings never use the second value field, so it is emptied for rows recycled
                // from notes.
                holder.glucoseValueXdrip.setText("");
            }
            // The serial header appears on the first row and wherever a row's status differs,
            // ignoring case, from the previous row's. For statuses A, A, B the header shows on
            // rows 0 and 2. A middle row also needs non-null statuses on both neighbours before it
            // is compared.
            boolean showSerial = false;
            if(position != 0) {
                if(items.size() > 0 && position != items.size()-1) {
                    if (items.get(position + 1).getStatus() != null && items.get(position-1).getStatus() != null && !value.getStatus().equalsIgnoreCase(items.get(position-1).getStatus())) {
                        showSerial = true;
                    }
                } else {
                    if (!value.getStatus().equalsIgnoreCase(items.get(position - 1).getStatus())) {
                        showSerial = true;
                    }
                }
            }else{
                showSerial = true;
            }

            if(showSerial) {
                String serial = value.getStatus();
                // A serial whose first character is 0 and third is H has that first 0 turned into
                // 1 before display; other serials are shown as stored.
                if(serial.startsWith("H", 2)&& serial.startsWith("0")) {
                    serial = serial.replaceFirst("0", "1");
                }
                holder.patchName.setText(context.getResources().getString(R.string.sensorSerial)+serial);
                holder.patchName.setVisibility(View.VISIBLE);
            }else {
                holder.patchName.setText("");
                holder.patchName.setVisibility(View.GONE);
            }
            return convertView;

        } catch (Exception ex) {
            // Failures are logged with their exception, and the method then returns the row as far
            // as it was bound, since the list cannot lay out a null row.
            repository.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()),AppUtils.formatClockTime(System.currentTimeMillis()), "logError", "", true, ex);
            ex.printStackTrace();
        }
        return convertView;
    }

    /**
     * Holds one row's views; the fields are package-private and set only in getView.
     */
    public static class ViewHolder {
        TextView month, day, year, time, glucoseValue,glucoseValueXdrip,glucoseMeasurement, patchName;
        ImageView icon;
    }
}
