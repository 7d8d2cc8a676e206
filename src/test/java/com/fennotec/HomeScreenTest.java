/*
 * Checks the home screen and two layouts: the home must show all six entry buttons, its
 * book-connect button must start SearchFleetWithMenu, and the search and slide menu layouts must
 * inflate with the expected view types.
 */
package com.fennotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Before
	public void setUp() {
		TestSupport.startService();
	}

	@Test
	public void homeShowsItsButtonsAndBookConnectOpensTheSearch() {
		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int id : new int[] { R.id.btn_know_connect, R.id.btn_book_connect, R.id.btn_gallery, R.id.btn_your_connect, R.id.btn_login, R.id.btn_new_user })
			assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());

		home.findViewById(R.id.btn_book_connect).performClick();
		// The intent recorded for the tap names the started screen through its component's class
		// name.
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(SearchFleetWithMenu.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void searchScreenLayoutInflates() {
		// Inflated with the application context and no parent, so no activity is started and only
		// the view tree is checked.
		View search = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_search_fleet, null);
		assertTrue(search.findViewById(R.id.txt_from) instanceof AutoCompleteTextView);
		assertTrue(search.findViewById(R.id.txt_to) instanceof AutoCompleteTextView);
		assertNotNull(search.findViewById(R.id.btn_menu));
		// The slide menu layout's root view must itself be a SlideMenuView.
		assertTrue(LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.slide_menu_view, null) instanceof SlideMenuView);
	}
}
