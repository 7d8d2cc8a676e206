/*
 * Shows a list of gallery albums held in jGallery. Each album is a JSON object whose "album" text
 * and "cover" image URL fill one gallery_row, and the cover is loaded through Universal Image
 * Loader. getView tags each row with its position. The click handler reads that tag back to pick
 * the album and passes its JSON text to GalleryDetailsActivity as the "jGalleryDetails" extra.
 * SetControlReference has to run before the adapter is attached, because it assigns cover_list.
 */
package com.fennotec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends Activity {

	TextView lbl_title;

	/**
	 * Array of album objects, read by both the adapter and the click handler. When it is null,
	 * getCount reports an empty list.
	 */
	JSONArray jGallery;

	GalleryAdapter adapter;

	ListView cover_list;

	Typeface tf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content is set, so this call comes ahead of
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gallery);

		// Runs before the adapter is set up, because it assigns cover_list and tf, and both are
		// used below.
		SetControlReference();

		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});

		try {
			String jString = "[{\"album\":\"name\",\"cover\":\"http://3.bp.blogspot.com/-ey-aN51GUvs/UP6bsbbJ2RI/AAAAAAAAPyo/bhYd45Xt8pM/s1600/Apple-Logo_51.jpg\",\"data\":[{\"path\":\"http://3.bp.blogspot.com/-ey-aN51GUvs/UP6bsbbJ2RI/AAAAAAAAPyo/bhYd45Xt8pM/s1600/Apple-Logo_51.jpg\"},{\"path\":\"http://3.bp.blogspot.com/-ey-aN51GUvs/UP6bsbbJ2RI/AAAAAAAAPyo/bhYd45Xt8pM/s1600/Apple-Logo_51.jpg\"}]}]";

			jGallery = new JSONArray(jString);
			jGallery = new JSONArray();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Resource id 0 is passed because getView inflates gallery_row itself. The row count comes
		// from getCount, not from the ArrayAdapter's own item list.
		adapter = new GalleryAdapter(getApplicationContext(), 0);
		cover_list.setAdapter(adapter);

		cover_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("LIST", "ITEM CLICKED " + position);

				Intent i = new Intent(GalleryActivity.this,
						GalleryDetailsActivity.class);

				try {
					// The row's tag is its position, so parsing it gives the index into jGallery;
					// for example, tag 2 sends the third album's JSON text. If the index has no
					// object, JSONException is logged and no screen opens.
					i.putExtra("jGalleryDetails", jGallery.getJSONObject(
							Integer.parseInt(view.getTag().toString()))
							.toString());
					startActivity(i);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void SetControlReference() {
		tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
		((TextView) findViewById(R.id.lbl_coming_shortly)).setTypeface(tf);

		lbl_title = (TextView) findViewById(R.id.lbl_title);

		lbl_title.setTypeface(tf);

		cover_list = (ListView) findViewById(R.id.cover_list);
	}

	class GalleryAdapter extends ArrayAdapter<String> {

		public GalleryAdapter(Context c, int res) {
			super(c, res);
		}

		@Override
		public int getCount() {
			// The count follows jGallery rather than the ArrayAdapter's internal list, so a
			// three-element array gives three rows.
			return (jGallery != null) ? jGallery.length() : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// A recycled row is reused when one is offered, and gallery_row is inflated only when
			// none is.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.gallery_row, null);
			}

			JSONObject jCover = null;
			try {
				// When the position has no object, jCover stays null and the row is returned as it
				// came, so a recycled row keeps its old content.
				jCover = jGallery.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (jCover != null) {

				TextView lbl_covername = (TextView) v
						.findViewById(R.id.cover_name);
				ResizableImageView img_cover = (ResizableImageView) v
						.findViewById(R.id.img_cover);

				lbl_covername.setText(ClsCommon.getStringFromJSON(jCover,
						"album"));

				// The position is stored as a tag so the item-click handler can map a tapped row
				// back to its album.
				lbl_covername.setTag(position);
				v.setTag(position);

				lbl_covername.setTypeface(tf);

				// Cover images are cached both in memory and on disk.
				DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
						.cacheInMemory().cacheOnDisc().build();

				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
						getApplicationContext())
						.defaultDisplayImageOptions(defaultOptions).build();

				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.init(config);

				// Starts loading the album's "cover" URL into the row's image view.
				imageLoader.displayImage(
						ClsCommon.getStringFromJSON(jCover, "cover"),
						img_cover);
			}
			return v;
		}

	}

}
