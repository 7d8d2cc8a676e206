/*
 * Builds the same slide-menu shell as the trips list, with the notifications layout as the content
 * view, then applies the custom font to the title.
 */
package com.fennotec;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class NotificationsActivity extends Activity {
	SlideMenuView scrollView;
	View menu;
	View app;
	ImageView btnSlide;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = LayoutInflater.from(this);
		scrollView = (SlideMenuView) inflater.inflate(R.layout.slide_menu_view, null);
		setContentView(scrollView);

		menu = inflater.inflate(R.layout.activity_main_menu, null);
		app = inflater.inflate(R.layout.activity_notifications, null);
		SearchFleetWithMenu.ClickListenerForScrolling menuClickListener = new SearchFleetWithMenu.ClickListenerForScrolling(scrollView, menu);
		ClsCommon.SetupMenu(NotificationsActivity.this, menu);

		btnSlide = (ImageView) app.findViewById(R.id.btn_menu);
		btnSlide.setOnClickListener(menuClickListener);
		View[] children = new View[] { menu, app };
		// Index 1 shows the notifications content first, with the menu at index 0 off to the side.
		int scrollToViewIdx = 1;
		scrollView.initViews(children, scrollToViewIdx,
				new SearchFleetWithMenu.SizeCallbackForMenu(btnSlide));

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
		// Looked up through the activity after initViews, the same way MyTripsActivity finds its
		// title.
		TextView lbl_title = (TextView) findViewById(R.id.lbl_title);
		lbl_title.setTypeface(tf);
	}
}
