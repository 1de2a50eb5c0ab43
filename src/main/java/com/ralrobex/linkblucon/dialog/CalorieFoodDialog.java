/*
 * Runs a full-screen food search dialog. It sends text search, brand list or category list
 * requests through FoodRequestTask and shows the JSON replies as rows in a list. The constructor
 * builds the dialog and wires its back button, the keyboard search action and three buttons to
 * onClick. Each request passes this object as the DataCallback with a method path, and
 * onJsonMessage switches on that same path to choose a parser before setting a new
 * CalorieFoodAdapter on foodList. The static fields foodDialog, foodList, allowSelect and callback
 * are shared by all instances and overwritten by each new one. A reply therefore fills whichever
 * list was assigned last.
 */
package com.ralrobex.linkblucon.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.adapter.CalorieFoodAdapter;
import com.ralrobex.linkblucon.data.Sample;
import com.ralrobex.linkblucon.data.SensorState;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.DataCallback;
import com.ralrobex.linkblucon.network.FoodRequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.ralrobex.linkblucon.helper.AppUtils.createTitledDialog;
import static com.ralrobex.linkblucon.helper.AppUtils.formatClockTime;
import static com.ralrobex.linkblucon.helper.AppUtils.hideKeyboard;
import static com.ralrobex.linkblucon.helper.AppUtils.isNetworkConnected;
import static com.ralrobex.linkblucon.helper.AppUtils.showAlert;
import static com.ralrobex.linkblucon.helper.AppUtils.toDateInt;

/**
 * this dialog will allow user to select calorieKing foods
 */

public class CalorieFoodDialog implements View.OnClickListener, DataCallback {

    private Context context;

    /**
     * Static, so it is replaced both by each new instance and by the addFood case in onClick, and
     * the back listeners dismiss whatever dialog it holds when they run.
     */
    public static Dialog foodDialog;
    private Dialog rootDialog = null;

    /**
     * Static; onJsonMessage sets its adapter on whatever list this holds when the reply arrives,
     * not necessarily the list of the dialog that sent the request.
     */
    public static ListView foodList;
    private CalorieFoodAdapter adapter;
    private EditText searchField;

    private GlucoseDatabase logger;
    /**
     * Both static and handed unchanged to every adapter built in onJsonMessage, so a later
     * constructor call changes them for replies still pending from an earlier dialog.
     */
    public static boolean allowSelect;
    public static SensorState callback;


    /**
     * Shows the dialog at once and stores allowSelect and state in the static fields, so
     * construction alone opens the screen; the caller keeps no handle other than these statics.
     */
    public CalorieFoodDialog(Activity activity, boolean allowSelect, SensorState state) {
        context = activity;
        CalorieFoodDialog.allowSelect = allowSelect;
        callback = state;

        // Any exception while building or wiring the views is logged as logError and printed; the
        // dialog may then stay on screen with only some listeners attached.
        try {

            logger = new GlucoseDatabase(context);

            foodDialog = new Dialog(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
            foodDialog.setContentView(R.layout.dialog_add_calorieking_food);
            foodDialog.show();

            foodDialog.findViewById(R.id.backToHome).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    logger.logEvent(context, toDateInt(System.currentTimeMillis()), formatClockTime(System.currentTimeMillis()), "logVerbose", "CalorieFood Note Cancel Clicked.", false, null);
                    foodDialog.dismiss();
                }
            });

            foodList = foodDialog.findViewById(R.id.listCaloriekingFood);
            searchField = foodDialog.findViewById(R.id.edtFoodSearch);
            searchField.setOnEditorActionListener(new EditText.OnEditorActionListener() {

                // Only the keyboard's search action is handled and consumed by returning true; any
                // other action returns false so the default editor handling still runs.
                public boolean onEditorAction(TextView view, int action, KeyEvent keyEvent) {
                    if (action == EditorInfo.IME_ACTION_SEARCH) {
                        // With no connection, a titled internet-message dialog is shown instead of
                        // a request, and its cancel button only dismisses that message.
                        if (!isNetworkConnected(context)) {

                            final Dialog dialog = createTitledDialog(context, R.layout.dialog_internet, context.getString(R.string.internetMsg));
                            dialog.show();
                            dialog.findViewById(R.id.cancleInternet).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();

                                }
                            });

                        } else {
                            // The text is sent as typed, including empty text, and the
                            // "getCalorieFood" path routes the reply to the first case of
                            // onJsonMessage.
                            new FoodRequestTask(context, true, CalorieFoodDialog.this, "getCalorieFood", view.getText().toString()).execute();
                        }
                        // Runs after both branches, so the keyboard is hidden whether or not a
                        // request was started.
                        hideKeyboard(context, searchField);
                        return true;
                    }
                    return false;
                }
            });
            // These three buttons share onClick, which tells them apart by view id; the back
            // button keeps its own listener set above.
            foodDialog.findViewById(R.id.search).setOnClickListener(this);
            foodDialog.findViewById(R.id.foodBrands).setOnClickListener(this);
            foodDialog.findViewById(R.id.foodCategories).setOnClickListener(this);

        } catch (Exception e) {
            logger.logEvent(context, toDateInt(System.currentTimeMillis()), formatClockTime(System.currentTimeMillis()), "logError",
                    "", true, e);
            e.printStackTrace();
        }

    }

    /**
     * Hides the keyboard before every action, then dispatches on the clicked view's id; any
     * exception in a case is logged as logError and printed rather than thrown.
     */
    @Override
    public void onClick(View view) {


        try {
            hideKeyboard(context, searchField);

            switch (view.getId()) {

                // Opens a second dialog with the same layout and replaces the static foodDialog
                // and foodList with its views, so later replies fill this new list.
                case R.id.addFood:

                    logger.logEvent(context, toDateInt(System.currentTimeMillis()), formatClockTime(System.currentTimeMillis()), "logVerbose", "CalorieFood Note Add Food Clicked.", false, null);
                    foodDialog = new Dialog(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
                    foodDialog.setContentView(R.layout.dialog_add_calorieking_food);
                    foodDialog.show();

                    foodDialog.findViewById(R.id.backToHome).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            foodDialog.dismiss();
                        }
                    });

                    foodList = foodDialog.findViewById(R.id.listCaloriekingFood);
                    // Held only in a local, so searchField still points at the first dialog's
                    // field; the search action below starts a request but does not hide the
                    // keyboard.
                    EditText edtName = foodDialog.findViewById(R.id.edtFoodSearch);
                    edtName.setOnEditorActionListener(new EditText.OnEditorActionListener() {

                        public boolean onEditorAction(TextView view, int action, KeyEvent keyEvent) {
                            if (action == EditorInfo.IME_ACTION_SEARCH) {
                                if (!isNetworkConnected(context)) {

                                    final Dialog dialog = createTitledDialog(context, R.layout.dialog_internet, context.getString(R.string.internetMsg));
                                    dialog.show();
                                    dialog.findViewById(R.id.cancleInternet).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();

                                        }
                                    });

                                } else {
                                    new FoodRequestTask(context, true, CalorieFoodDialog.this, "getCalorieFood", view.getText().toString()).execute();
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                    // Only the brand and category buttons of the new dialog are routed back to
                    // onClick.
                    foodDialog.findViewById(R.id.foodBrands).setOnClickListener(this);
                    foodDialog.findViewById(R.id.foodCategories).setOnClickListener(this);

                    break;
                case R.id.search:
                    logger.logEvent(context, toDateInt(System.currentTimeMillis()), formatClockTime(System.currentTimeMillis()), "logVerbose", "CalorieFood Note Search Clicked.", false, null);
                    // A request is sent only when the field has text; an empty search just logs
                    // the click.
                    if (!searchField.getText().toString().isEmpty()) {

                        if (!isNetworkConnected(context)) {

                            final Dialog dialog = createTitledDialog(context, R.layout.dialog_internet, context.getString(R.string.internetMsg));
                            dialog.show();
                            dialog.findViewById(R.id.cancleInternet).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();

                                }
                            });

                        } else {
                            new FoodRequestTask(context, true, CalorieFoodDialog.this, "getCalorieFood", searchField.getText().toString()).execute();

                        }
                    }
                    break;

                case R.id.foodBrands:
                    logger.logEvent(context, toDateInt(System.currentTimeMillis()), formatClockTime(System.currentTimeMillis()), "logVerbose", "CalorieFood Note FoodByBrand Clicked.", false, null);

                    if (!isNetworkConnected(context)) {

                        final Dialog dialog = createTitledDialog(context, R.layout.dialog_internet, context.getString(R.string.internetMsg));
                        dialog.show();
                        dialog.findViewById(R.id.cancleInternet).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();

                            }
                        });

                    } else {
                        // Uses the "getFoodByFields" path, and the second string names the fields
                        // wanted, here brand name and id; the reply is parsed into a list of
                        // distinct brand names.
                        new FoodRequestTask(context, true, CalorieFoodDialog.this, "getFoodByFields", "brand(name,id)").execute();
                    }
                    break;
                case R.id.foodCategories:

                    logger.logEvent(context, toDateInt(System.currentTimeMillis()), formatClockTime(System.currentTimeMillis()), "logVerbose", "CalorieFood Note FoodByCategories Clicked.", false, null);

                    if (!isNetworkConnected(context)) {

                        final Dialog dialog = createTitledDialog(context, R.layout.dialog_internet, context.getString(R.string.internetMsg));
                        dialog.show();
                        dialog.findViewById(R.id.cancleInternet).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();

                            }
                        });

                    } else {
                        // Same path as the brand request, but asks for category name and
                        // hierarchy, so the reply items carry a category object, which the parser
                        // reads.
                        new FoodRequestTask(context, true, CalorieFoodDialog.this, "getFoodByFields", "category(name,hierarchy)").execute();
                    }
                    break;
                case R.id.backToHome:
                    logger.logEvent(context, toDateInt(System.currentTimeMillis()), formatClockTime(System.currentTimeMillis()), "logVerbose", "CalorieFood Note Back Clicked.", false, null);
                    rootDialog.dismiss();
                    break;
            }
        } catch (Exception e) {

            logger.logEvent(context, toDateInt(System.currentTimeMillis()), formatClockTime(System.currentTimeMillis()), "logError",
                    "", true, e);
            e.printStackTrace();
        }


    }

    @Override
    public void onMessage(Context context, String message) {

    }

    /**
     * The methodPath is the same string given to FoodRequestTask, so each request type gets its
     * own parser; an unknown path does nothing.
     */
    @Override
    public void onJsonMessage(Context sourceContext, JSONObject jsonObject, String methodPath) {
        try {

            switch (methodPath) {
                case "getCalorieFood":
                    // The metadata is read as a string and parsed again; if it is absent,
                    // optString yields an empty string, the parse throws JSONException, and the
                    // catch below logs it.
                    JSONObject metadata = new JSONObject(jsonObject.optString("metadata"));
                    ArrayList<Sample> list = new ArrayList<>();
                    // A total of zero only shows the no-data alert and leaves the list's current
                    // adapter in place.
                    if (metadata.optInt("total") == 0) {
                        showAlert(context,context.getResources().getString(R.string.response)
                                ,context.getResources().getString(R.string.noData));
                    }
                    else {
                        JSONArray jsonFoodArray = jsonObject.getJSONArray("foods");
                        if (jsonFoodArray.length() != 0) {
                            for (int i = 0; i < jsonFoodArray.length(); i++) {
                                JSONObject object = jsonFoodArray.getJSONObject(i);
                                Sample sample = new Sample();
                                // A missing name or classification becomes a single space, so
                                // every row gets a value.
                                sample.setCode(object.has("name") ? object.getString("name") : " ");
                                sample.reset(object.has("classification") ? object.getString("classification") : " ");

                                // Mass wins over servings: mass 150 gives scale 150 and note "
                                // grams", and a mass of 28.5 is truncated by getInt to 28.
                                if (object.has("mass")) {
                                    sample.setNote(" grams");
                                    sample.setScale(object.getInt("mass"));
                                } else {
                                    String serv = object.has("servings") ? object.optString("servings") : "";
                                    if (!serv.isEmpty()) {

                                        // Only the first serving is used, with scale 1 and its
                                        // name as the note; an empty servings array makes get(0)
                                        // throw JSONException, which ends the whole parse.
                                        JSONArray jsonArray = new JSONArray(serv);
                                        JSONObject servingOJ = (JSONObject) jsonArray.get(0);
                                        sample.setNote(" "+servingOJ.getString("name"));
                                        sample.setScale(1);
                                    } else {
                                        // Without mass or servings the scale is 0 and no note is
                                        // set.
                                        sample.setScale(0);
                                    }
                                }
                                String brandJson = object.has("brand") ? object.optString("brand") : "";
                                if (!brandJson.isEmpty()) {
                                    JSONObject brand = new JSONObject(brandJson);
                                    sample.setTitle(brand.getString("name"));
                                } else {
                                    sample.setTitle(" ");
                                }

                                String nutrients = object.has("nutrients") ? object.optString("nutrients") : "";
                                if (!nutrients.isEmpty()) {
                                    JSONObject nutrient = new JSONObject(nutrients);
                                    // Energy is stored as the offset; with no nutrients the offset
                                    // stays at whatever Sample starts with.
                                    sample.setOffset(nutrient.getInt("energy"));
                                }
                                list.add(sample);
                            }
                        }


                        // Built even when the foods array is empty, so the list is then cleared to
                        // no rows.
                        adapter = new CalorieFoodAdapter(context, list, allowSelect, callback,"getCalorieFood");
                        foodList.setAdapter(adapter);
                    }
                    break;

                case "getFoodByFields":
                    JSONObject fieldsMetadata = new JSONObject(jsonObject.optString("metadata"));
                    ArrayList<Sample> brandList = new ArrayList<>();
                    if (fieldsMetadata.optInt("total") == 0) {
                        showAlert(context,context.getResources().getString(R.string.response)
                                ,context.getResources().getString(R.string.noData));
                    } else {
                        JSONArray jsonFoodArray = jsonObject.getJSONArray("foods");

                        if (jsonFoodArray.length() != 0) {

                            ArrayList<String> saveBrand = new ArrayList<>();

                            // Each food with a brand contributes its brand name, and otherwise its
                            // category name; names containing "- Average All Brands -" are
                            // skipped, and foods with neither add nothing.
                            for (int i = 0; i < jsonFoodArray.length(); i++) {
                                JSONObject object = jsonFoodArray.getJSONObject(i);

                                Sample sample = new Sample();
                                if (object.has("brand")) {
                                    String brand = object.has("brand") ? object.optString("brand") : " ";
                                    if (!brand.isEmpty()) {
                                        JSONObject brandObject = new JSONObject(brand);
                                        String brandName = brandObject.getString("name");
                                        if (!brandList.contains(brandName) && !brandName.contains("- Average All Brands -")) {
                                            sample.setTitle(brandName);
                                            brandList.add(sample);
                                        }
                                    }
                                } else if (object.has("category")){

                                    String category = object.has("category") ? object.optString("category") : " ";
                                    if (!category.isEmpty()) {
                                        JSONObject brandCategory = new JSONObject(category);
                                        String name = brandCategory.getString("name");
                                        if (!name.contains("- Average All Brands -")) {
                                            sample.setTitle(name);
                                            brandList.add(sample);
                                        }
                                    }

                                }

                            }

                            // Drops repeated titles while keeping first-seen order; titles A, B, A
                            // give saveBrand A, B.
                            for (int j = 0; j < brandList.size(); j++) {

                                try {
                                    if (saveBrand.isEmpty()) {
                                        saveBrand.add(brandList.get(j).getTitle());
                                    } else if (!saveBrand.contains(brandList.get(j).getTitle())) {
                                        saveBrand.add(brandList.get(j).getTitle());

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The list is cleared only when there are titles to rebuild it from.
                            // It is then refilled with fresh Samples that carry a title and
                            // nothing else.
                            if (!saveBrand.isEmpty()) {
                                brandList.clear();
                            }
                            for (int i = 0; i < saveBrand.size(); i++) {
                                try {
                                    Sample sample = new Sample();
                                    sample.setTitle(saveBrand.get(i));
                                    brandList.add(sample);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                    // Outside the total check, so a zero total shows the no-data alert and also
                    // sets an adapter over an empty list.
                    adapter = new CalorieFoodAdapter(context, brandList, allowSelect, callback ,"getFoodByFields");
                    foodList.setAdapter(adapter);

                    break;
            }

        } catch (JSONException e) {
            logger.logEvent(context, toDateInt(System.currentTimeMillis()), formatClockTime(System.currentTimeMillis()), "logError",
                    "", true, e);
            e.printStackTrace();
        }

    }
}
