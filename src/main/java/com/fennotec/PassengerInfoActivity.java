/*
 * Shows a screen for editing one passenger's name, age, gender and food-and-beverage choice, fills
 * it from the launching Intent's extras and hands the edits back through setResult. onCreate
 * builds one checkbox and one price label per F&B option inside rl_fnb, and gives checkbox i the
 * id ClsCommon.SEED + i. The single-choice listener and the update button both find the boxes
 * again by those ids. The name field suggests saved passenger names through PassengerAdapter,
 * which reads the shared ClsCommon.customerPassengers array. On update, the items of the checked
 * option are returned as a JSON string along with the other fields, and the activity finishes.
 */
package com.fennotec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassengerInfoActivity extends Activity {

    TextView lbl_title;
    TextView lbl_fnb_preferences;
    InstantAutoComplete txt_name;
    EditText txt_age;
    RadioButton radio_male;
    RadioButton radio_female;
    Button btn_update_details;
    RelativeLayout rl_fnb;
    Typeface tf;

    /**
     * Options on offer, parsed from the "fnb" extra. Each entry has a FoodTypeName and a FnbArray
     * of items with CategoryId, ItemId, Rate and ItemName. It stays null if parsing stops before
     * it is assigned.
     */
    JSONArray jFnbArray;
    /**
     * Items chosen earlier, parsed from the "fnbarray" extra; only their fnbitemid values are
     * read, to pre-check matching boxes.
     */
    JSONArray jSelectedFnb;
    ArrayList<String> passengerArray = new ArrayList<String>();
    /**
     * True while onCreate is still adding checkboxes, so pre-checking a box skips the uncheck
     * loop. Boxes with a higher index are not in the layout yet, and findViewById would return
     * null for them. It is set false only when at least one option row was built.
     */
    boolean initFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content. The transparent
        // background lets whatever lies behind show through the areas the layout does not paint.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_passenger_info);

        SetControlReference();

        // Only name, age and gender are locked. The F&B checkboxes and the update button stay
        // active, so a locked passenger can still change the food choice.
        if (getIntent().getBooleanExtra("isDisabled", false)) {
            txt_name.setEnabled(false);
            txt_age.setEnabled(false);
            radio_female.setEnabled(false);
            radio_male.setEnabled(false);
        }

        // The adapter reads ClsCommon.customerPassengers on every call, so suggestions follow that
        // shared array as it changes.
        txt_name.setAdapter(new PassengerAdapter(getApplicationContext(), android.R.layout.simple_list_item_1));
        lbl_title.setText(getIntent().getStringExtra("title"));

        txt_name.setText(getIntent().getStringExtra("name"));
        txt_age.setText(getIntent().getStringExtra("age"));
        // jSelectedFnb is parsed first, so a bad "fnbarray" extra skips the whole option list and
        // leaves jFnbArray null. A JSONException inside the loop stops the remaining rows from
        // being built.
        try {
            jSelectedFnb = new JSONArray(getIntent().getStringExtra("fnbarray"));
            jFnbArray = new JSONArray(getIntent().getStringExtra("fnb"));
            if (jFnbArray != null && jFnbArray.length() > 0) {
                for (int i = 0; i < jFnbArray.length(); i++) {
                    CheckBox chk = new CheckBox(getApplicationContext());
                    chk.setButtonDrawable(R.drawable.custom_radio);
                    // The fixed id lets the listener, the next row's BELOW rule and the update
                    // handler find this box again.
                    chk.setId(ClsCommon.SEED + i);
                    // Only one F&B option may be selected at a time
                    chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton chk, boolean isChecked) {
                            // Unchecking the other boxes fires this listener for them with
                            // isChecked false, which does nothing, so the calls do not cascade.
                            if (isChecked) {
                                if (!initFlag) {
                                    for (int i = 0; i < jFnbArray.length(); i++) {
                                        if (chk.getId() != ClsCommon.SEED + i) {
                                            CheckBox chk1 = (CheckBox) findViewById(ClsCommon.SEED + i);
                                            chk1.setChecked(false);
                                        }
                                    }
                                }
                            }
                        }
                    });
                    // Each option is matched by the ItemId of only the first entry in its
                    // FnbArray. The first match against a saved fnbitemid checks the box and stops
                    // the search. An option whose FnbArray is empty matches nothing.
                    for (int j = 0; j < jSelectedFnb.length() && jFnbArray.getJSONObject(i).getJSONArray("FnbArray").length() > 0; j++) {
                        Log.d("JSON1", jFnbArray.getJSONObject(i).getJSONArray("FnbArray").getJSONObject(0).toString());
                        Log.d("JSON2", jSelectedFnb.getJSONObject(j).toString());
                        if (jFnbArray.getJSONObject(i).getJSONArray("FnbArray").getJSONObject(0).getString("ItemId")
                                .equals(jSelectedFnb.getJSONObject(j).getString("fnbitemid"))) {
                            if (chk != null) {
                                chk.setChecked(true);
                            }
                            break;
                        }
                    }
                    // Each box is placed below the previous one, so rows stack in option order.
                    // The first box has no BELOW rule and gets a 10dp top margin instead.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dp(100), dp(30));
                    lp.setMargins(dp(5), dp(5), 0, 0);
                    if (i > 0) {
                        lp.addRule(RelativeLayout.BELOW, ClsCommon.SEED + i - 1);
                    }
                    else {
                        lp.setMargins(dp(5), dp(10), 0, 0);
                    }
                    chk.setLayoutParams(lp);
                    rl_fnb.addView(chk);

                    TextView tv = new TextView(getApplicationContext());
                    tv.setTextColor(Color.BLACK);
                    tv.setTextSize(14);
                    // The price shown is the sum of every item's Rate in the option. For example,
                    // items rated "50" and "25.5" give 75.5.
                    Float rate = 0f;
                    JSONArray jDetails = jFnbArray.getJSONObject(i).getJSONArray("FnbArray");
                    for (int j = 0; j < jDetails.length(); j++) {
                        rate += Float.parseFloat(jDetails.getJSONObject(j).getString("Rate"));
                    }

                    tv.setText(jFnbArray.getJSONObject(i).getString("FoodTypeName") + " ( \u20b9 " + rate + " )");
                    tv.setTypeface(tf);
                    // RelativeLayout applies ALIGN_TOP after BELOW, so the label's top follows the
                    // box's top plus 7dp and it sits on the box's row. The 40dp left margin
                    // indents it.
                    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.BELOW, ClsCommon.SEED + i);
                    lp.setMargins(dp(40), dp(7), 0, 0);
                    lp.addRule(RelativeLayout.ALIGN_TOP, ClsCommon.SEED + i);
                    tv.setLayoutParams(lp);
                    rl_fnb.addView(tv);
                }
                initFlag = false;
            }
            else {
                // With no options the heading is hidden. initFlag stays true, and no box exists
                // for the listener to act on.
                lbl_fnb_preferences.setVisibility(TextView.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Gender arrives as a string resource id. The default 0 matches neither id, which leaves
        // both radios unchecked.
        int gender = getIntent().getIntExtra("gender", 0);

        if (gender == R.string.male) {
            radio_male.setChecked(true);
        }
        else if (gender == R.string.female) {
            radio_female.setChecked(true);
        }

        btn_update_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Hides the soft keyboard from the focused view. With nothing focused there is no
                // window token, so the call is skipped.
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null) {
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                if (ValidateControls()) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("name", txt_name.getText().toString());
                    returnIntent.putExtra("age", txt_age.getText().toString());
                    // The "gender" extra is left out when neither radio is checked.
                    if (radio_male.isChecked()) {
                        returnIntent.putExtra("gender", R.string.male);
                    }
                    else if (radio_female.isChecked()) {
                        returnIntent.putExtra("gender", R.string.female);
                    }

                    // Each item in a checked option's FnbArray becomes one entry with qty "1".
                    // When no box is checked the array stays empty and "[]" is returned.
                    JSONArray fnbJSON = new JSONArray();

                    if (jFnbArray != null && jFnbArray.length() > 0) {
                        for(int i = 0; i < jFnbArray.length(); i++) {
                            CheckBox chk = (CheckBox) findViewById(ClsCommon.SEED + i);
                            boolean checked = chk.isChecked();
                            try {
                                if (checked) {
                                    JSONArray jFnbArraySub = jFnbArray.getJSONObject(i).getJSONArray("FnbArray");

                                    for(int j = 0; j < jFnbArraySub.length(); j++) {
                                        JSONObject jFnb = new JSONObject();
                                        jFnb.put("fnbcategoryid", jFnbArraySub.getJSONObject(j).getString("CategoryId"));
                                        jFnb.put("fnbitemid", jFnbArraySub.getJSONObject(j).getString("ItemId"));
                                        jFnb.put("rate", jFnbArraySub.getJSONObject(j).getString("Rate"));
                                        jFnb.put("qty", "1");
                                        jFnb.put("ItemName", jFnbArraySub.getJSONObject(j).getString("ItemName"));
                                        fnbJSON.put(jFnb);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    returnIntent.putExtra("fnbarray",fnbJSON.toString());
                    // The result code is ClsCommon.PASSENGER_INFO, so the caller has to compare
                    // against that value.
                    setResult(ClsCommon.PASSENGER_INFO, returnIntent);
                    finish();
                }
            }

            // Checks the name first and then the age, and alerts only for the first empty field.
            // It returns true when both fields hold text.
            private boolean ValidateControls() {
                boolean isValid = false;
                if (txt_name.getText().toString().length() == 0) {
                    ClsCommon.Alert(getString(R.string.error_enter_name), PassengerInfoActivity.this, true);
                }
                else if (txt_age.getText().toString().length() == 0) {
                    ClsCommon.Alert(getString(R.string.error_enter_age), PassengerInfoActivity.this, true);
                }
                else {
                    isValid = true;
                }
                return isValid;
            }
        });
    }

    /**
     * Backs the name suggestions. The list handed to super stays empty; getCount and getItem read
     * ClsCommon.customerPassengers instead.
     */
    public class PassengerAdapter extends ArrayAdapter<String> {
        public PassengerAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            // A null shared array yields no suggestions rather than an error.
            if (ClsCommon.customerPassengers == null) {
                return 0;
            }
            else {
                Log.d("CUSTOMERS","CUSTOMER PASSENGERS " + ClsCommon.customerPassengers.length());
                return ClsCommon.customerPassengers.length();
            }
        }

        @Override
        public String getItem(int index) {
            // Returns an empty string when the entry at index cannot be read as a JSON object.
            String result = "";
            try {
                result = ClsCommon.getStringFromJSON(ClsCommon.customerPassengers.getJSONObject(index), "PassengerName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Must run after setContentView, because every lookup needs the inflated layout. The typeface
     * is loaded once here and shared by all controls.
     */
    private void SetControlReference() {
        tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");

        lbl_title = (TextView) findViewById(R.id.lbl_title);
        lbl_title.setTypeface(tf);

        lbl_fnb_preferences = (TextView) findViewById(R.id.lbl_fnb_preference);
        lbl_fnb_preferences.setTypeface(tf);

        txt_name = (InstantAutoComplete) findViewById(R.id.txt_name);
        txt_name.setTypeface(tf);
        // Name input is limited by ClsCommon.charInputFilter, and age input by
        // CustomDigitsKeyListener.
        txt_name.setFilters(ClsCommon.charInputFilter);

        txt_age = (EditText) findViewById(R.id.txt_age);
        txt_age.setTypeface(tf);
        txt_age.setKeyListener(new CustomDigitsKeyListener());

        radio_male = (RadioButton) findViewById(R.id.radio_male);
        radio_male.setTypeface(tf);

        radio_female = (RadioButton) findViewById(R.id.radio_female);
        radio_female.setTypeface(tf);

        btn_update_details = (Button) findViewById(R.id.btn_update_details);
        btn_update_details.setTypeface(tf);

        rl_fnb = (RelativeLayout) findViewById(R.id.rl_fnb);
    }

    /**
     * Delegates to ClsCommon.getPixelToDp with this screen's display metrics; every size and
     * margin set in code passes through it.
     */
    protected int dp(int pixel) { return ClsCommon.getPixelToDp(pixel, getResources().getDisplayMetrics()); }
}
