/*
 * Shows each ModelPromocode in the list as one ViewPager page. Each page is a row layout whose
 * four text fields are filled from the model. The inflated view is also the page key, so
 * isViewFromObject compares by identity and destroyItem removes that same view. Tapping the code
 * field copies its current text to the clipboard and confirms with a toast.
 */
package com.fennotec;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class AdapterPromocode extends PagerAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Held by reference, and getCount reads its size on every call, so the pager must be told of
	 * any change made to this list.
	 */
	ArrayList<ModelPromocode> arrModel;
	
	public AdapterPromocode(Context context,
			ArrayList<ModelPromocode> arrModel) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.arrModel=arrModel;
	}

	@Override
	public int getCount() {
		return arrModel.size();
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		View view = (View) object;
		((ViewPager) container).removeView(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ModelPromocode model=arrModel.get(position);

		// Inflated with no parent, so the view is attached only by the addView call below.
		View view = inflater.inflate(R.layout.row_promocode, null);
		TextView txtCampaignName = (TextView) view.findViewById(R.id.rowpromo_txtCampaignName);
		TextView txtWebpromo = (TextView) view.findViewById(R.id.rowpromo_txtWebpromo);
		final EditText txtPromoCode = (EditText) view.findViewById(R.id.rowpromo_txtPromoCode);
		TextView txtExpired = (TextView)view.findViewById(R.id.rowpromo_txtExpired);

		txtCampaignName.setText(model.CampaignName);
		txtWebpromo.setText(model.WebsitePromoTitle);
		txtPromoCode.setText(model.PromoCode);
		txtExpired.setText(model.ExpiredInDays);
			
		// Tapping the promo code copies it to the clipboard
		txtPromoCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);  
				// Reads the field's current text rather than model.PromoCode, so any edit made in
				// the EditText is what gets copied.
				String promocode = txtPromoCode.getText().toString();
				clipboard.setText(promocode);
				Toast.makeText(context, promocode+" copied to clipboard.", Toast.LENGTH_LONG).show();
			}
		});

		// The view must be added here and returned unchanged, because isViewFromObject matches
		// pages by reference to this exact object.
		container.addView(view);

		return view;

	}

}
