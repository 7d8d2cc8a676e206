package com.fennotec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import net.simonvt.numberpicker.NumberPicker;

public class SelectTravellersActivity extends Activity{

	//Local variables
	NumberPicker num_adults;
	NumberPicker num_infants;
	Button btn_done;
	Button btn_cancel;
	
	int max = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_travellers);

        // Read before SetControlReference, which uses it as the upper bound of both pickers. It
        // defaults to 0 when absent.
        max = getIntent().getIntExtra("Max", 0);
        SetControlReference(); 
        
        int adults = getIntent().getIntExtra("Adults", 0);
        // Only positive values are applied; otherwise the pickers keep their initial values.
        if(adults > 0)
        	num_adults.setValue(adults);
        
        int infants = getIntent().getIntExtra("Infants", 0);
        if(infants > 0)
        	num_infants.setValue(infants);
        
        //Cancel button
        btn_cancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
        	
        });
        
        //Done button
        btn_done.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				Intent returnIntent = new Intent();
				// Returned under the same keys this activity reads on start, so the caller can
				// pass them back to preselect.
				returnIntent.putExtra("Adults",num_adults.getValue());
				returnIntent.putExtra("Infants",num_infants.getValue());
				setResult(RESULT_OK,returnIntent);
				finish();
			}
		});
    
    }
	
	private void SetControlReference()
	{
		btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_done = (Button)findViewById(R.id.btn_done);
		num_adults = (NumberPicker)findViewById(R.id.spinner_adults);
		num_infants = (NumberPicker)findViewById(R.id.spinner_infants);
		
		num_adults.setMaxValue(max);
		// At least one adult is required, while infants may be 0.
		num_adults.setMinValue(1);
		num_adults.setFocusable(true);
		num_adults.setFocusableInTouchMode(true);
        
		num_infants.setMaxValue(max);
		num_infants.setMinValue(0);
		num_infants.setFocusable(true);
		num_infants.setFocusableInTouchMode(true);
        
	}
	
}
