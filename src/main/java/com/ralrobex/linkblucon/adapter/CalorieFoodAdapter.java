/*
 * Backs a list view in one of two row modes chosen by the mode string: food rows when it equals
 * "getCalorieFood", brand rows otherwise. Tapping a brand row while online starts a
 * FoodRequestTask with this adapter as callback. Its JSON reply comes back through onJsonMessage,
 * which turns each food into a Sample and installs a new food-mode adapter on the shared
 * CalorieFoodDialog list. In food mode, the add button opens a quantity picker. Its Done button
 * fills the shared SensorState, stores it as a food note, closes both food dialogs and moves
 * MainActivity to another page. Clicks and errors are written to the GlucoseDatabase log.
 */
package com.ralrobex.linkblucon.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.data.Sample;
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.dialog.CalorieFoodDialog;
import com.ralrobex.linkblucon.dialog.DefaultFoodDialog;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.DataCallback;
import com.ralrobex.linkblucon.network.FoodRequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements DataCallback so the food request started from a brand row reports back to this same
 * adapter instance.
 */
public class CalorieFoodAdapter extends BaseAdapter implements DataCallback {

    /**
     * Rows in display order; the list is held by reference as passed, so changes the caller makes
     * to it show after a refresh.
     */
    private ArrayList<Sample> items;
    private Context context;
    private boolean enabled;
    /**
     * Shared entry that each Done click overwrites and saves. The same object is handed on to the
     * food-mode adapter built in onJsonMessage, so both modes write into one instance.
     */
    private SensorState logEntry;
    /**
     * Only the exact string "getCalorieFood" selects food rows; any other value, including a
     * different letter case, gives brand rows. A null value throws in getView and is logged there.
     */
    private String mode;
    private GlucoseDatabase database;

    public CalorieFoodAdapter(Context context, ArrayList<Sample> items, boolean enabled, SensorState logEntry, String mode) {
        this.context = context;
        this.items = items;
        this.enabled = enabled;
        this.logEntry = logEntry;
        this.database = new GlucoseDatabase(context);
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when rows before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Any exception while building a row is logged as an error, and the method then returns
        // null instead of a view.
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView;
            if (mode.equals("getCalorieFood")) {
                rowView = inflater.inflate(R.layout.calorieking_food_list, null);
                TextView foodName = (TextView) rowView.findViewById(R.id.foodName);
                TextView brand = (TextView) rowView.findViewById(R.id.brandName);
                TextView mass = (TextView) rowView.findViewById(R.id.mass);
                Button addQuantity = (Button) rowView.findViewById(R.id.addQuantity);

                final Sample shopItem = items.get(position);
                foodName.setText(shopItem.getCode());
                // The mass text is the scale followed directly by the note, such as a gram count
                // and " grams"; the note carries its own leading space.
                mass.setText(shopItem.getScale() + shopItem.getNote());
                brand.setText(shopItem.getTitle());
                addQuantity.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Dialog dialog = AppUtils.createTitledDialog(context, R.layout.dialog_calorieking_quentity, context.getString(R.string.calorieKing_quantity));
                        dialog.show();
                        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.caloriekingPicker);
                        // The picker allows 1 to 10, so quantity and calories below are one to ten
                        // times the per-item values.
                        picker.setMinValue(1);
                        picker.setMaxValue(10);
                        dialog.findViewById(R.id.cancleCalorieking).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),
                                        "logVerbose", "addQuantity Cancel Clicked.", false, null);
                                dialog.cancel();
                            }
                        });
                        dialog.findViewById(R.id.doneCalorieking).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),
                                        "logVerbose", "addQuantity Done Clicked.", false, null);
                                dialog.cancel();

                                // Example: picker 3 and scale 30 give 3 * 30 = 90. A fractional
                                // scale is rounded first, so 2.5 becomes 3.
                                int qty = picker.getValue() * Math.round(shopItem.getScale());
                                // 4.184 joules per calorie
                                float calories = picker.getValue() * shopItem.getOffset() / 4.184F;
                                // These fields are set on the shared logEntry just before
                                // insertFoodDetailNote reads it, and each later Done click
                                // overwrites the same object.
                                logEntry.setSensorStart(System.currentTimeMillis());
                                logEntry.setNoteType(7);
                                // Example: qty 90, note " grams" and code "Apple" give "90 grams
                                // Apple".
                                logEntry.setPatchUid(qty + shopItem.getNote() + " " + shopItem.getCode());
                                logEntry.setRawValue(calories);
                                database.insertFoodDetailNote(logEntry, context);
                                // Both food dialogs are closed through their static references.
                                // The cast then requires the context to be a MainActivity, which
                                // is asked for page 8.
                                CalorieFoodDialog.foodDialog.dismiss();
                                DefaultFoodDialog.dialog.dismiss();
                                ((MainActivity) context).showPage(8);
                            }
                        });
                    }
                });
            } else {
                rowView = inflater.inflate(R.layout.calorieking_food_brand_list, null);
                TextView brand = (TextView) rowView.findViewById(R.id.brandName);
                final Sample shopItem = items.get(position);
                brand.setText(shopItem.getTitle());
                brand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),
                                "logVerbose", "Brand/Categories Clicked.", false, null);
                        // Without a connection, only a notice dialog is shown and no request is
                        // made.
                        if (!AppUtils.isNetworkConnected(context)) {
                            final Dialog dialog = AppUtils.createTitledDialog(context, R.layout.dialog_internet, context.getString(R.string.internetMsg));
                            dialog.show();
                            dialog.findViewById(R.id.cancleInternet).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            // The listener is on the brandName view itself, so view.findViewById
                            // returns that same TextView and its shown text is used.
                            String brand = ((TextView) view.findViewById(R.id.brandName)).getText().toString();
                            if (brand.contains("&")) {
                                // Only the text before the first & is sent; for example, "Fruit &
                                // Veg" becomes "Fruit " with its trailing space kept.
                                brand = brand.split("&")[0];
                            }
                            // The request type "getFoodByBrand" is passed back to onJsonMessage,
                            // which switches on it.
                            FoodRequestTask foodRequest = new FoodRequestTask(context, true, CalorieFoodAdapter.this, "getFoodByBrand", brand);
                            foodRequest.execute();
                        }
                    }
                });
            }
            return rowView;
        } catch (Exception e) {
            database.logEvent(context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),
                    "logError", "", true, e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Empty: this adapter takes no action on message-only callbacks.
     */
    @Override
    public void onMessage(Context context, String requestType) {
    }

    @Override
    public void onJsonMessage(Context context, JSONObject jsonObj, String requestType) {
        try {
            switch (requestType) {
                case "getFoodByBrand":
                    // metadata arrives as a string holding JSON, so it is parsed again. A missing
                    // or zero total leads to the no-data alert.
                    JSONObject obj = new JSONObject(jsonObj.optString("metadata"));
                    ArrayList<Sample> al = new ArrayList<Sample>();
                    if (obj.optInt("total") != 0) {
                        JSONArray foodArray = jsonObj.getJSONArray("foods");
                        if (foodArray.length() != 0) {
                            for (int i = 0; i < foodArray.length(); i++) {
                                JSONObject foodObj = foodArray.getJSONObject(i);
                                Sample pojo = new Sample();
                                pojo.setCode(foodObj.has("name") ? foodObj.getString("name") : " ");
                                pojo.reset(foodObj.has("classification") ? foodObj.getString("classification") : " ");
                                // Unit choice: a mass field gives whole grams. Otherwise the first
                                // serving's name is used with scale 1. With neither, scale is 0
                                // and the note is not set here.
                                if (foodObj.has("mass")) {
                                    pojo.setNote(" grams");
                                    pojo.setScale(foodObj.getInt("mass"));
                                } else {
                                    String str = foodObj.has("servings") ? foodObj.optString("servings") : "";
                                    if (!str.isEmpty()) {
                                        JSONArray jsonArray = new JSONArray(str);
                                        // An empty servings array throws here, which ends the
                                        // whole parse in the catch below, so no list is installed.
                                        JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                                        pojo.setNote(" " + jsonObject.getString("name"));
                                        pojo.setScale(1.0F);
                                    } else {
                                        pojo.setScale(0.0F);
                                    }
                                }
                                // brand is a nested JSON string; the title comes from its name
                                // field, or is a single space when brand is absent.
                                String str = foodObj.has("brand") ? foodObj.optString("brand") : "";
                                if (!str.isEmpty()) {
                                    JSONObject jsonObject = new JSONObject(str);
                                    pojo.setTitle(jsonObject.getString("name"));
                                } else {
                                    pojo.setTitle(" ");
                                }

                                // nutrients.energy becomes the offset that the Done click divides
                                // by 4.184. Without nutrients, the offset is not set here.
                                str = foodObj.has("nutrients") ? foodObj.optString("nutrients") : "";
                                if (!str.isEmpty()) {
                                    JSONObject jsonObject = new JSONObject(str);
                                    int energy = jsonObject.getInt("energy");
                                    pojo.setOffset(energy);
                                }
                                al.add(pojo);
                            }
                        }
                        // A new food-mode adapter replaces the one on the shared
                        // CalorieFoodDialog.foodList, so the brand list there becomes the food
                        // list. It is built from this adapter's context rather than the callback's
                        // context argument.
                        CalorieFoodAdapter adapter = new CalorieFoodAdapter(this.context, al, enabled, logEntry, "getCalorieFood");
                        CalorieFoodDialog.foodList.setAdapter(adapter);
                    } else {
                        AppUtils.showAlert(this.context, context.getResources().getString(R.string.response), context.getResources().getString(R.string.noData));
                    }
                    break;

            }
        } catch (Exception e) {
            // Parse errors are logged with this.context, the adapter's own context, not the
            // callback's argument.
            database.logEvent(this.context, AppUtils.toDateInt(System.currentTimeMillis()), AppUtils.formatClockTime(System.currentTimeMillis()),
                    "logError", "", true, e);
            e.printStackTrace();
        }
    }
}
