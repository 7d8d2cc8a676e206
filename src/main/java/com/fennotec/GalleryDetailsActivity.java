/*
 * Shows the images of one album in a grid. The album's JSON text arrives as the "jGalleryDetails"
 * extra and is parsed into galleryJSON. Its "data" array sets the number of cells, and each
 * entry's "path" is the image URL for its cell. Tapping a cell commits the position under
 * "currentIndex" in the "currentIndex" preferences. It then starts PagerActivity with the whole
 * "data" array as text under the same extra key.
 */
package com.fennotec;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryDetailsActivity extends Activity {

	TextView lbl_title;

	GridView gridView;

	/**
	 * Display options with a loader stub image and memory and disk caching. They are built in
	 * onCreate before the adapter first uses them.
	 */
	private DisplayImageOptions options;

	Typeface tf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gallery_details);

		SetControlReference();

		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.loader).cacheInMemory()
				.cacheOnDisc().build();

		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});

		try {
			// If the text is not valid JSON, the exception is logged and galleryJSON stays null,
			// and getCount then returns 0.
			galleryJSON = new JSONObject(
					getIntent().getStringExtra("jGalleryDetails"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		gridView.setAdapter(new ListBaseAdapterImg());

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// commit writes synchronously, so the tapped position is stored before
				// PagerActivity is started.
				SharedPreferences indexPrefs = getSharedPreferences(
						"currentIndex",
						Activity.MODE_PRIVATE);
				SharedPreferences.Editor indexEditor = indexPrefs.edit();

				indexEditor.putInt("currentIndex", position);
				indexEditor.commit();

				Intent i = new Intent(getApplicationContext(), PagerActivity.class);
				
				try {
					// Only the album's "data" array is sent, not the whole album object. If "data"
					// is missing, the error is logged and PagerActivity still starts, without the
					// extra.
					i.putExtra("jGalleryDetails", galleryJSON.getJSONArray("data").toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				startActivity(i);
				
			}
		});
	}

	private void SetControlReference() {
		tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
		lbl_title = (TextView) findViewById(R.id.lbl_title);
		lbl_title.setTypeface(tf);
		gridView = (GridView) findViewById(R.id.gridview);
	}

	public class ListBaseAdapterImg extends BaseAdapter {

		@Override
		public int getCount() {
			try {
				// Returns the length of "data"; for example, two entries give two cells. A null
				// galleryJSON or a missing "data" key gives 0.
				return (galleryJSON != null && galleryJSON
						.getJSONArray("data").length() > 0) ? galleryJSON.getJSONArray("data").length()
						: 0;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			// Items are not exposed here; getView reads galleryJSON directly by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 // create a ViewHolder reference
	        final ViewHolder holder;
	        // check to see if the reused view is null or not, if is not null then reuse it
	        Log.d("VIEW", "VIEWx0");
	        if (convertView == null) {
	            convertView = getLayoutInflater().inflate(R.layout.grid_item_detail, parent, false);
	            // Creates a ViewHolder and store a reference to the child view
	            // we want to bind data to.
	            holder = new ViewHolder();
	            holder.imageView = (ImageView) convertView.findViewById(R.id.image);

	            convertView.setTag(holder);
	        } else {
	            // Get the ViewHolder back to get fast access to the ImageView.
	            holder = (ViewHolder) convertView.getTag();
	        }

	        // A keyed tag needs an application resource id as its key, so the gallery string id
	        // serves as the key for the position.
	        holder.imageView.setTag(R.string.gallery, position);

	        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					getApplicationContext())
					.defaultDisplayImageOptions(options).build();
	        
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.init(config);

			try {
				// Loads the entry's "path" URL with the shared options. A missing entry or path is
				// logged, and no load starts for that cell.
				imageLoader.displayImage(galleryJSON.getJSONArray("data").getJSONObject(position).getString("path"),
						holder.imageView,options, new SimpleImageLoadingListener(){
							@Override
					        public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
					            // Fades the image in once its bitmap has arrived.
					            Animation anim = AnimationUtils.loadAnimation(GalleryDetailsActivity.this, R.anim.fade_in);
					            holder.imageView.setAnimation(anim);
					            anim.start();
					        }
					    });
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The cell's background is set to white whatever the outcome of the load.
			holder.imageView.setBackgroundColor(Color.WHITE);


			return convertView;		}

		private class ViewHolder {
	        ImageView imageView;
	    }
		
	}
	
	/**
	 * Album object parsed in onCreate and read by the adapter and the click handler. It stays null
	 * if parsing failed.
	 */
	JSONObject galleryJSON;
}
