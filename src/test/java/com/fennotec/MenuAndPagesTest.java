/*
 * Checks how the app's screens are wired: which screen each home button and slide menu item
 * starts, what changes when offline or logged in, how the menu slides, and what the web, gallery
 * and pager screens show. Most checks tap a view and then read the intent Robolectric recorded,
 * through opened or getNextStartedActivity. That read also consumes the intent, so each read sees
 * only the latest tap. Screens that finish on a tap are rebuilt through menuScreen before the next
 * one, and settle advances the main looper so the slide's scroll position can be read.
 */
package com.fennotec;

import static com.fennotec.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuAndPagesTest {

	/**
	 * The address that every web-page item of the menu passes on and that WebViewActivity then
	 * loads.
	 */
	private static final String PAGE = "http://demo.travelapp.example/bus/bus.html";

	@Before
	public void setUp() {
		TestSupport.startService();
	}

	/** The home's buttons open their screens. */
	@Test
	public void homeButtonsOpenTheirScreens() {
		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// opened consumes each recorded intent, so every assertion sees only the screen its own
		// button started.
		assertEquals(KnowConnectActivity.class.getName(), opened(home, R.id.btn_know_connect));
		assertEquals(CabBookingWithMenuActivity.class.getName(), opened(home, R.id.btn_gallery));
		assertEquals(YourConnectActivity.class.getName(), opened(home, R.id.btn_your_connect));
		assertEquals(SignUpActivity.class.getName(), opened(home, R.id.btn_new_user));
	}

	/** Know Connect offline shows the message instead; sign up does nothing while logged in. */
	@Test
	public void homeOfflineAndLoggedInBranches() {
		// Set before the home is built, so the home reads the logged-in state during setup.
		ClsCommon.isLoggedin = true;
		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// While logged in, the sign-up button is dimmed to 0.6 alpha; the tolerance absorbs float
		// rounding.
		assertEquals(0.6f, home.findViewById(R.id.btn_new_user).getAlpha(), 0.001);
		assertNull(opened(home, R.id.btn_new_user));

		// With no active network info the connectivity check reports offline, so Know Connect
		// starts nothing and shows the offline message instead.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(opened(home, R.id.btn_know_connect));
		assertEquals(ClsCommon.MSG_INTERNET_OFFLINE, TestSupport.latestDialogMessage());
	}

	/** The notifications screen opens on its content; the menu button slides the menu in and out. */
	@Test
	public void notificationsScreenSlidesItsMenu() {
		Activity menuScreen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
		menuScreen.findViewById(R.id.menu_notifications).performClick();
		// Built from the intent the menu item started, so this screen gets the menu's extras and
		// shows the Notifications title, unlike the plain menuScreen.
		Activity notifications = Robolectric.buildActivity(NotificationsActivity.class, shadowOf(menuScreen).getNextStartedActivity())
				.setup().get();
		assertEquals("Notifications", text(notifications, R.id.lbl_title));
		// The slide view is the content root's first child, and the menu is the first child of the
		// slide's first child; these casts depend on that layout nesting.
		View slide = ((ViewGroup) notifications.findViewById(android.R.id.content)).getChildAt(0);
		View menu = ((ViewGroup) ((ViewGroup) slide).getChildAt(0)).getChildAt(0);
		int contentAt = settle(slide);
		// At rest the slide is scrolled to a positive offset that shows the content, with the menu
		// hidden off to the side.
		assertTrue(contentAt > 0);
		assertEquals(View.INVISIBLE, menu.getVisibility());

		notifications.findViewById(R.id.btn_menu).performClick();
		// The first tap scrolls back to 0 and shows the menu; the second returns to exactly the
		// resting offset.
		assertEquals(0, settle(slide));
		assertEquals(View.VISIBLE, menu.getVisibility());
		notifications.findViewById(R.id.btn_menu).performClick();
		assertEquals(contentAt, settle(slide));
	}

	/** Each menu item opens its screen and closes the one it was opened on. */
	@Test
	public void menuItemsOpenTheirScreens() {
		// Each row pairs a menu view id with either the screen class it starts or, for web pages,
		// the title that WebViewActivity is given.
		Object[][] items = { { R.id.menu_book_connect, SearchFleetWithMenu.class }, { R.id.menu_notifications, NotificationsActivity.class },
				{ R.id.menu_my_trips, MyTripsActivity.class }, { R.id.menu_cab_booking, CabBookingActivity.class },
				{ R.id.menu_forgot_password, ForgotPasswordWithMenuActivity.class }, { R.id.btn_feedback, FeedbackActivity.class },
				{ R.id.menu_help, "Help" }, { R.id.menu_about_us, "About Us" }, { R.id.menu_terms_of_use, "Terms of Use" },
				{ R.id.menu_privacy_policy, "Privacy Policy" } };
		for (Object[] item : items) {
			// A fresh screen for every item, because each tap finishes the screen it was made on.
			Activity screen = menuScreen();
			screen.findViewById((Integer) item[0]).performClick();
			Intent started = shadowOf(screen).getNextStartedActivity();
			assertTrue(screen.isFinishing());
			if (item[1] instanceof Class) {
				assertEquals(((Class<?>) item[1]).getName(), started.getComponent().getClassName());
			} else {
				assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
				assertEquals(item[1], started.getStringExtra("title"));
				assertEquals(PAGE, started.getStringExtra("url"));
			}
		}
		Activity screen = menuScreen();
		screen.findViewById(R.id.menu_home).performClick();
		assertTrue(screen.isFinishing());
		// Home only closes the current screen and starts nothing.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	/** Settings needs a login; support asks before calling; share and rate us hand on to other apps. */
	@Test
	public void menuSettingsSupportShareAndRate() {
		Activity screen = menuScreen();
		screen.findViewById(R.id.menu_settings).performClick();
		assertEquals("Please login to access settings.", TestSupport.latestDialogMessage());
		assertNull(shadowOf(screen).getNextStartedActivity());
		// After logging in, a fresh screen is needed, since the login state is read when the
		// settings item is tapped on a new screen.
		TestSupport.logIn();
		assertEquals(SettingsActivity.class.getName(), opened(menuScreen(), R.id.menu_settings));

		Activity support = menuScreen();
		support.findViewById(R.id.btn_support).performClick();
		// Support asks before calling; only the positive button leads to the call.
		assertEquals("Call 055-50-10-01-00?", shadowOf(TestSupport.latestAlert()).getTitle().toString());
		TestSupport.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The call intent is started after the dialog's click handling, so the test peeks without
		// consuming until it is recorded, then takes it.
		TestSupport.idleUntil(() -> shadowOf(support).peekNextStartedActivity() != null);
		Intent call = shadowOf(support).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dashes of the shown number are dropped in the tel address.
		assertEquals("tel:05550100100", call.getDataString());

		screen = menuScreen();
		screen.findViewById(R.id.btn_share).performClick();
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.fennotec"));
		// Unlike the menu items, share leaves the screen open, so the same screen is reused for
		// rate us.
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.btn_rateus).performClick();
		Intent rate = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.fennotec", rate.getDataString());
	}

	/** Each web page loads its address; the menu's page shows its title and the loading overlay while it loads. */
	@Test
	public void webPagesLoadTheirAddresses() {
		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.btn_know_connect).performClick();
		Activity know = Robolectric.buildActivity(KnowConnectActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("http://demo.busapp.example/bus/bus.html", loaded(know));
		// The back button finishes the Know Connect screen.
		know.findViewById(R.id.btn_back).performClick();
		assertTrue(know.isFinishing());
		home.findViewById(R.id.btn_your_connect).performClick();
		Activity your = Robolectric.buildActivity(YourConnectActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("http://demo.bus-tracker.example/bus/gps.html", loaded(your));
		// The help screen loads the same address as Know Connect.
		assertEquals("http://demo.busapp.example/bus/bus.html", loaded(Robolectric.buildActivity(HelpActivity.class).setup().get()));

		Activity screen = menuScreen();
		screen.findViewById(R.id.menu_terms_of_use).performClick();
		Activity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		// The title comes from the intent extra that the menu item set.
		assertEquals("Terms of Use", text(page, R.id.lbl_title));
		assertEquals(PAGE, loaded(page));
		WebView web = page.findViewById(R.id.webview);
		View progress = page.findViewById(R.id.progress_container);
		// The client's page callbacks are called directly here: start shows the loading overlay
		// and finish hides it.
		shadowOf(web).getWebViewClient().onPageStarted(web, PAGE, null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
		assertEquals(View.GONE, progress.getVisibility());
	}

	/** The gallery is empty for now; an album's grid opens the pager at the tapped image. */
	@Test
	public void galleryGridOpensThePagerAtTheTappedImage() {
		Activity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		// The gallery's cover list is built with no albums, so the coming-shortly label shows
		// instead.
		assertEquals(0, ((ListView) gallery.findViewById(R.id.cover_list)).getAdapter().getCount());
		assertEquals("Photos are coming shortly.", text(gallery, R.id.lbl_coming_shortly));
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.lbl_coming_shortly).getVisibility());

		// An album as the details screen reads it from the jGalleryDetails extra: a cover and
		// three image paths, which give the grid three cells.
		String album = "{\"album\":\"Buses\",\"cover\":\"file:///none/0.jpg\",\"data\":[{\"path\":\"file:///none/1.jpg\"},"
				+ "{\"path\":\"file:///none/2.jpg\"},{\"path\":\"file:///none/3.jpg\"}]}";
		Activity details = Robolectric.buildActivity(GalleryDetailsActivity.class,
				new Intent(gallery, GalleryDetailsActivity.class).putExtra("jGalleryDetails", album)).setup().get();
		GridView grid = details.findViewById(R.id.gridview);
		assertEquals(3, grid.getAdapter().getCount());
		// Tapping position 2, the third image, must open the pager on that same index out of
		// three.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Activity pager = Robolectric.buildActivity(PagerActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
		android.support.v4.view.ViewPager images = pager.findViewById(R.id.pager);
		assertEquals(3, images.getAdapter().getCount());
		assertEquals(2, images.getCurrentItem());
	}

	/** A menu screen as the menu opens it (the notifications screen starts with no extras). */
	private static Activity menuScreen() {
		// Each call builds a new instance, since many menu taps finish the screen they are made
		// on.
		return Robolectric.buildActivity(NotificationsActivity.class).setup().get();
	}

	/** The class name of the screen a tap starts, or null. */
	private static String opened(Activity a, int id) {
		a.findViewById(id).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		// Null when the tap started nothing; otherwise the target's class name, which requires an
		// explicit intent.
		return started == null ? null : started.getComponent().getClassName();
	}

	private static String loaded(Activity a) {
		// The last address passed to the WebView's loadUrl, as recorded by Robolectric.
		return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	/** Lets a smooth scroll run out and draws the frame that applies it (the host draws nothing); the scroll position. */
	private static int settle(View slide) {
		// One second of main-looper time is taken to exceed the slide's scroll animation, so the
		// returned offset is the final one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		slide.computeScroll();
		return slide.getScrollX();
	}
}
