/*
 * Lets the user narrow a search by four departure time slots and by pickup and drop points, then
 * returns those choices to the activity that started it. onCreate restores earlier choices from
 * the launch intent. Each time-slot layout toggles its own tag and icon when tapped. The pickup
 * and drop rows open child screens, and their results replace the two selection strings in
 * onActivityResult. Both the back and done buttons call RefineSearch, which sends back the strings
 * and the four tag states under the same extra keys read at launch.
 */
package com.fennotec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RefineSearchActivity extends Activity {

    Typeface tf;
    TextView lbl_reset, lbl_title, lbl_depart_from, lbl_pickup_points, lbl_drop_points;
    Button btn_done;
    // Each time slot layout keeps its selected state as a Boolean tag
    RelativeLayout rl_before_11, rl_11_5, rl_5_9, rl_after_9;
    ImageView img_before_11, img_11_5, img_5_9, img_after_9;
    /**
     * These strings are only passed between this screen and the point-picker screens and are never
     * parsed here; onCreate overwrites the empty default with whatever the launch intent carries.
     */
    String selectedPickupPoints = "";
    String selectedDropPoints = "";
    TextView lbl_amenities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, or Android throws,
        // so this comes ahead of the super call and the layout.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refine_search);
        // Runs before the extras are applied below because it assigns the layout and image fields
        // those branches write to.
        SetControlReference();
        selectedPickupPoints = getIntent().getStringExtra("SelectedPickupPoints");
        selectedDropPoints = getIntent().getStringExtra("SelectedDropPoints");
        // A slot missing from the intent reads as false and keeps the tag and off icon that the
        // layout gives it; only true turns the slot on.
        if(getIntent().getBooleanExtra("Before11",false)){
            rl_before_11.setTag(true);
            img_before_11.setImageResource(R.drawable.time_before_11_on);
        }
        if(getIntent().getBooleanExtra("Eleven5",false)){
            rl_11_5.setTag(true);
            img_11_5.setImageResource(R.drawable.time_11_5_on);
        }
        if(getIntent().getBooleanExtra("Five9",false)){
            rl_5_9.setTag(true);
            img_5_9.setImageResource(R.drawable.time_5_9_on);
        }
        if(getIntent().getBooleanExtra("After9",false)){
            rl_after_9.setTag(true);
            img_after_9.setImageResource(R.drawable.time_after_9_on);
        }
        // The back button returns a RESULT_OK result just like done, so leaving this way still
        // keeps the current selections.
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                RefineSearch();
            }
        });
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                RefineSearch();
            }
        });
        findViewById(R.id.rl_pickup_points).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(getApplicationContext(), PickupPointsActivity.class);
                // Reads the station id from this activity's own launch intent under one key and
                // forwards it to the child under a different key.
                i.putExtra("FromStationId",getIntent().getStringExtra("strFromStationId"));
                i.putExtra("SelectedPickupPoints", selectedPickupPoints);
                // The request code is matched in onActivityResult to decide which selection string
                // the child's result replaces.
                startActivityForResult(i, ClsCommon.PICKUP_POINT);
            }
        });
        findViewById(R.id.rl_drop_points).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(getApplicationContext(), DropPointsActivity.class);
                i.putExtra("ToStationId",getIntent().getStringExtra("strToStationId"));
                i.putExtra("SelectedDropPoints", selectedDropPoints);
                startActivityForResult(i, ClsCommon.DROP_POINT);
            }
        });
        lbl_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Reset changes only this screen's state and does not finish; the cleared values
                // reach the caller only through a later RefineSearch.
                selectedPickupPoints = "";
                selectedDropPoints = "";
                img_before_11.setImageResource(R.drawable.time_before_11);
                img_11_5.setImageResource(R.drawable.time_11_5);
                img_5_9.setImageResource(R.drawable.time_5_9);
                img_after_9.setImageResource(R.drawable.time_after_9);
                rl_before_11.setTag(false);
                rl_11_5.setTag(false);
                rl_5_9.setTag(false);
                rl_after_9.setTag(false);
            }
        });
    }

    private void SetControlReference() {
        // One Typeface is loaded from assets and shared by every label and the done button.
        tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
        lbl_reset = (TextView) findViewById(R.id.lbl_reset);
        lbl_reset.setTypeface(tf);
        lbl_depart_from = (TextView) findViewById(R.id.lbl_depart_from);
        lbl_depart_from.setTypeface(tf);
        lbl_title = (TextView) findViewById(R.id.lbl_title);
        lbl_title.setTypeface(tf);
        lbl_amenities = (TextView) findViewById(R.id.lbl_amenities);
        lbl_amenities.setTypeface(tf);
        lbl_pickup_points = (TextView) findViewById(R.id.lbl_pickup_points);
        lbl_pickup_points.setTypeface(tf);
        lbl_drop_points = (TextView) findViewById(R.id.lbl_drop_points);
        lbl_drop_points.setTypeface(tf);

        btn_done = (Button) findViewById(R.id.btn_done);
        btn_done.setTypeface(tf);

        rl_before_11 = (RelativeLayout) findViewById(R.id.rl_before_11);
        rl_11_5 = (RelativeLayout) findViewById(R.id.rl_11_5);
        rl_5_9 = (RelativeLayout) findViewById(R.id.rl_5_9);
        rl_after_9 = (RelativeLayout) findViewById(R.id.rl_after_9);

        img_before_11 = (ImageView) findViewById(R.id.img_before_11);
        img_11_5 = (ImageView) findViewById(R.id.img_11_5);
        img_5_9 = (ImageView) findViewById(R.id.img_5_9);
        img_after_9 = (ImageView) findViewById(R.id.img_after_9);

        rl_before_11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is turned into text and parsed, so only a tag that reads as "true" (any
                // case) counts as selected. For example, a tag of false gives "false", then the
                // else branch stores true and shows the on icon. The next tap reverses both.
                if(Boolean.parseBoolean(v.getTag().toString())){
                    v.setTag(false);
                    img_before_11.setImageResource(R.drawable.time_before_11);
                }else{
                    v.setTag(true);
                    img_before_11.setImageResource(R.drawable.time_before_11_on);
                }
            }
        });

        rl_11_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Boolean.parseBoolean(v.getTag().toString())){
                    v.setTag(false);
                    img_11_5.setImageResource(R.drawable.time_11_5);
                }else{
                    v.setTag(true);
                    img_11_5.setImageResource(R.drawable.time_11_5_on);
                }
            }
        });

        rl_5_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Boolean.parseBoolean(v.getTag().toString())){
                    v.setTag(false);
                    img_5_9.setImageResource(R.drawable.time_5_9);
                }else{
                    v.setTag(true);
                    img_5_9.setImageResource(R.drawable.time_5_9_on);
                }
            }
        });

        rl_after_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Boolean.parseBoolean(v.getTag().toString())){
                    v.setTag(false);
                    img_after_9.setImageResource(R.drawable.time_after_9);
                }else{
                    v.setTag(true);
                    img_after_9.setImageResource(R.drawable.time_after_9_on);
                }
            }
        });
    }

    /**
     * Packs the state into a result intent and closes the screen; the caller reads it back under
     * the same keys it used to launch this one.
     */
    private void RefineSearch() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("SelectedPickupPoints", selectedPickupPoints);
        returnIntent.putExtra("SelectedDropPoints", selectedDropPoints);
        // Each slot's flag comes from its layout tag rather than from the icon, so tag and icon
        // must be changed together wherever a slot is toggled or reset.
        returnIntent.putExtra("Before11", Boolean.parseBoolean(rl_before_11.getTag().toString()));
        returnIntent.putExtra("Eleven5",Boolean.parseBoolean(rl_11_5.getTag().toString()));
        returnIntent.putExtra("Five9",Boolean.parseBoolean(rl_5_9.getTag().toString()));
        returnIntent.putExtra("After9",Boolean.parseBoolean(rl_after_9.getTag().toString()));
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled child result leaves both selection strings unchanged, and a result for one
        // request code never touches the other string.
        if (resultCode == RESULT_OK) {
            if (requestCode == ClsCommon.PICKUP_POINT) {
                selectedPickupPoints = data.getStringExtra("SelectedPickupPoints");
            }else if(requestCode == ClsCommon.DROP_POINT){
                selectedDropPoints = data.getStringExtra("SelectedDropPoints");
            }
        }
        // The superclass is called after the fields are updated, whatever the request or result
        // code.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
