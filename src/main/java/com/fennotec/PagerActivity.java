/*
 * Parses the gallery JSON from the intent, configures the image loader with a stub and caching,
 * and gives the pager an inner adapter that builds one ImageView per array element from its
 * "path". The adapter reads jGalleryDetails and options, so both are set before setAdapter.
 */
package com.fennotec;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows an album's images one a page, from the "jGalleryDetails" array of the grid, opening at
 * the image saved as "currentIndex".
 */
public class PagerActivity extends BaseActivity {

	/**
	 * Starts empty so a missing or unparsable extra gives a pager with no pages rather than a null
	 * array.
	 */
	JSONArray jGalleryDetails = new JSONArray();
	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView; window features can't be requested once content is
		// added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pager);

		try {
			// A missing extra or bad JSON lands in the catch below and keeps the empty array.
			jGalleryDetails = new JSONArray(getIntent().getStringExtra("jGalleryDetails"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.loader).cacheInMemory().cacheOnDisc().build();
		imageLoader.init(new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(options).build());

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		// Set after setAdapter so the pager has pages to move to; with no saved index it opens at
		// the first image.
		pager.setCurrentItem(getSharedPreferences("currentIndex", MODE_PRIVATE).getInt("currentIndex", 0));

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return jGalleryDetails.length();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ImageView imageView = new ImageView(PagerActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			try {
				// If an element has no "path" the exception is logged and that page stays blank.
				imageLoader.displayImage(jGalleryDetails.getJSONObject(position).getString("path"), imageView, options);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			((ViewGroup) container).addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewGroup) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the ImageView itself, as instantiateItem returns it.
			return view == object;
		}
	}
}
