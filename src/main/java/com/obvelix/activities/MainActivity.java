/*
 * Hosts the app's main screen: a toolbar plus a navigation drawer whose entries come from a string
 * array, with the chosen screen shown in content_frame. onCreate sets up the toolbar first,
 * because the drawer toggle and the left and right buttons are taken from the toolbar field it
 * assigns. Each drawer tap goes through displayView. That method either swaps in a fragment,
 * starts a dial or browser intent, or opens a dialog. The radius and notification dialogs write to
 * the shared ObvelixSession and post the new value to a web service, while log out clears the
 * session but keeps the device token.
 */
package com.obvelix.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obvelix.R;
import com.obvelix.adapter.NavDrawerListAdapter;
import com.obvelix.fragments.FragIntro;
import com.obvelix.fragments.FragMap;
import com.obvelix.fragments.FragWebCall;
import com.obvelix.others.Internet;
import com.obvelix.others.NavDrawerItem;
import com.obvelix.utils.ObvelixSession;
import com.obvelix.utils.TopExceptionHandler;
import com.obvelix.utils.Utils;
import com.obvelix.utils.WebService;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private ImageButton mLeftImage;
	private ImageButton mRightImage;
	private String[] navMenuTitles;
	private Toolbar toolbar;
	private TextView toolbarTitle;

	private BackgroundService bService;

	private NotificationManager mNotificationManager;
	private int notificationID = 100;
	private int numMessages = 0;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Phones are locked to portrait, while tablets may rotate; onConfigurationChanged passes
		// any rotation on to the drawer toggle.
		if (!Utils.isTablet(MainActivity.this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The instanceof check installs the crash handler only once per process, so a recreated
		// activity does not wrap or replace the one already set.
		if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof TopExceptionHandler)){
			Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(
					"/sdcard/test.txt",
					"http://api.example/crash.php", this));
		}

		// Must run before the drawer setup below, since it assigns toolbar, which the toggle and
		// the two image buttons depend on.
		setToolbarOnActionBar();

		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {

			}
		});


		setListItems();

		mDrawerLayout = findViewById(R.id.drawer_layout);
		// Below Lollipop this lookup is skipped, so toolbar keeps the value setToolbarOnActionBar
		// already assigned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			toolbar = findViewById(R.id.toolbar);
		}
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				toolbar, 0, 0);

		mLeftImage = toolbar.findViewById(R.id.imageButtonLeft);
		mRightImage = toolbar.findViewById(R.id.imageButtonRight);


		mRightImage.setVisibility(View.VISIBLE);
		mRightImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Toast.makeText(MainActivity.this,"Onclick sample", Toast.LENGTH_SHORT).show();

			}
		});
		// Only a fresh start shows Open Calls; on recreation the fragment manager restores
		// whatever fragment was showing.
		if (savedInstanceState == null) {
			displayView(1);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the drawer has restored its open or closed state, so the indicator matches
		// it; the custom icon then replaces the default hamburger.
		mDrawerToggle.syncState();
		getSupportActionBar().setHomeAsUpIndicator(
				R.mipmap.ic_drawer);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	private void setToolbarOnActionBar() {
		toolbar = findViewById(R.id.toolbar);
		toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			// The built-in title is hidden so that toolbarTitle, which displayView sets, is the
			// only title shown.
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void setListItems() {

		// The array must hold at least 14 entries or the indexing below throws; their order fixes
		// the positions that displayView switches on.
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items); // load
		// titles
		// from
		// resources

		ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<>();

		navDrawerItems.add(new NavDrawerItem(navMenuTitles[0])); // call
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[1])); // open calls
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[2])); // radius
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[3])); // map
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[4]));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[5])); // notification
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[6])); // location
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[7])); // online
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[8]));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[9])); // introduction
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[10])); // when to calls
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[11])); // tips
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[12])); // contact us
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[13])); // log out




		final NavDrawerListAdapter navDawerAdapter = new NavDrawerListAdapter(
				getApplicationContext(), navDrawerItems);

		mDrawerList = findViewById(R.id.list_slidermenu);
		mDrawerList.setAdapter(navDawerAdapter);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
									View itemView, int pos, long id) {
				// The list position is passed straight through, so drawer order and the switch
				// cases must stay aligned.
				displayView(pos);
			}
		});

	}

	/**
	 * Maps a drawer position to an action. Only cases that build a fragment replace content_frame,
	 * mark the drawer item and close the drawer; dialog, intent and empty cases leave fragment
	 * null and reach the log branch. For example, position 10 gives FragIntro with Type
	 * "whenToCall" and the title "When to Calls".
	 */
	public void displayView(int position) {

		// Clears any pushed fragments first, so the new screen is never stacked on top of an old
		// detail view.
		removeAllStack();

		Fragment fragment = null;

		Bundle jsBundle = new Bundle();

		switch (position) {
			case 0:

				// With telephony the dialer opens and break leaves fragment null, so the drawer
				// stays open.
				boolean hasTelephony = getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_TELEPHONY);
				if (hasTelephony) {
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent
							.setData(Uri.parse("tel:5550100000"));
					startActivity(callIntent);
					break;
				}
				Toast.makeText(MainActivity.this,
						"Call facility not available on Your Device",
						Toast.LENGTH_SHORT).show();
				// without telephony, continue to the open calls screen
				position = 1;
			case 1:
				toolbarTitle.setText("Open Calls");
				fragment = new FragWebCall();
				jsBundle.putString("Type",
						"calls");
				fragment.setArguments(jsBundle);
				break;
			case 2:
				showRadiusAlert();
				break;
			case 3:
				toolbarTitle.setText("Map");
				fragment = new FragMap();
				break;
			// Positions 4 and 8 have no action yet; they only reach the log branch.
			case 4:
				break;
			case 5:
				showNotificationAlert();
				break;
			case 6:
				showLocationAlert();
				break;
			case 7:

				startActivity(new Intent(Intent.ACTION_VIEW, Uri

						.parse("http://roadside.example/")));
				break;
			case 8:
				break;
			case 9:
				toolbarTitle.setText("Intro");
				fragment = new FragIntro();
				jsBundle.putString("Type", "intro");
				fragment.setArguments(jsBundle);
				break;
			case 10:
				toolbarTitle.setText("When to Calls");
				fragment = new FragIntro();
				jsBundle.putString("Type", "whenToCall");
				fragment.setArguments(jsBundle);
				break;
			case 11:
				toolbarTitle.setText("Tips");
				fragment = new FragIntro();
				jsBundle.putString("Type", "tips");
				fragment.setArguments(jsBundle);
				break;
			case 12:
				toolbarTitle.setText("Contact Us");
				fragment = new FragIntro();
				jsBundle.putString("Type", "contactUs");
				fragment.setArguments(jsBundle);
				break;


			case 13:

				showLogOutAlert();
				break;

			default:
				break;
		}

		if (fragment != null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, fragment).commit();

			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);

			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			Log.e("MainActivity", "error in creating fragment");
		}

	}

	public void removeAllStack() {
		FragmentManager fm = getSupportFragmentManager();
		// popBackStack only queues a pop, so the count read on each pass does not drop and one pop
		// is queued per existing entry.
		for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
			fm.popBackStack();
		}
		// Restores the hamburger indicator, which a pushed fragment may have switched off.
		mDrawerToggle.setDrawerIndicatorEnabled(true);
	}

	private void showRadiusAlert() {

		final ObvelixSession session = ObvelixSession
				.getInstance(MainActivity.this);

		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

		// Setting Dialog Title
		alert.setTitle("Obvelix");

		// Setting Dialog Message
		alert.setMessage("Please Enter Radius in Feet" + " \n 1 mile = 5280 feet" + " \n");

		final EditText input = new EditText(MainActivity.this);

		LinearLayout layout = new LinearLayout(MainActivity.this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Decimal and signed flags let the keyboard accept values such as 2640.5 or -10; the text
		// is sent to the server as typed.
		input.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		layout.addView(input);

		alert.setView(layout);

		// Prefills the dialog with the stored radius, so pressing Ok unchanged re-sends the
		// current value.
		input.setText(session.getRadius());

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before the dialog closes, so it does not stay on screen over
				// the activity.
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

				final String radius = input.getText().toString();
				if (radius != null && radius.length() > 0) {

					String username = session.getUserName();
					String typ = session.getType();

					if (Internet.getInstance()
							.internetConnectivity(MainActivity.this)) {
						// Only the username is URL-encoded; type and radius are appended raw, so
						// both must already be safe in a query string.
						String params = "username=" + Uri.encode(username) + "&type="
								+ typ + "&radius=" + radius;

						WebService webService = new WebService(
								"http://api.example/updateuserradius_android.php", params,
								1);
						webService
								.result(new WebService.WebServiceInterface<String, String>() {

									@Override
									public void success(String response) {

										try {
											JSONObject jsonObject = new JSONObject(
													response);
											// optString returns an empty string when the key is
											// absent, so a missing flag falls to the Error toast
											// rather than throwing.
											String success = jsonObject.optString(
													"success");

											if (success.equals("1")) {

												// The new radius is saved locally only after the
												// server answers "1", which keeps the session in
												// step with the server.
												session.setRadius(radius);

											} else {
												Toast.makeText(
														MainActivity.this,
														"Error",
														Toast.LENGTH_SHORT)
														.show();
											}

										} catch (JSONException e) {
											e.printStackTrace();
											Toast.makeText(MainActivity.this, "Error",
													Toast.LENGTH_SHORT).show();
										}

									}

									@Override
									public void error(String error) {
										Toast.makeText(MainActivity.this,
												"Error", Toast.LENGTH_SHORT)
												.show();
									}
								});
						webService.execute();

					} else {
						Toast.makeText(MainActivity.this,
								R.string.Internet_Error, Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(MainActivity.this,
							"Please enter the radius value", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		alert.show();

	}

	private void showLocationAlert() {

		// store a reference to the background task
		if (bService != null) {
			bService = null;
		}
		// Each tap makes a new BackgroundService and drops the earlier reference before
		// refreshing.
		bService = new BackgroundService(this);

		bService.refresh();

	}

	private void showLogOutAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

		// Setting Dialog Title
		alert.setTitle("Confirm");

		// Setting Dialog Message
		alert.setMessage("Are you sure you want to log out?");

		// On pressing Log Out button
		alert.setPositiveButton("Log Out",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						ObvelixSession session = ObvelixSession
								.getInstance(MainActivity.this);
						// The device token is read before clear and written back after it, so it
						// survives log out while every other session value is wiped.
						String deviceToken = session.getDeviceToken();
						session.setDefaultMap("");
						session.clear();
						session.setDeviceToken(deviceToken);

						Intent i = new Intent(getApplicationContext(),
								LoginActivity.class);
						// Clearing the task means Back from the login screen cannot return to this
						// activity.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
						finish();

					}
				});

		alert.setNegativeButton("Cancel", null);

		alert.show();
	}

	private void showNotificationAlert() {

		final ObvelixSession session = ObvelixSession
				.getInstance(MainActivity.this);
		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
		
		TextView txt = new TextView(MainActivity.this);
		TextView txt2 = new TextView(MainActivity.this);

		final CheckBox cBox1 = new CheckBox(MainActivity.this);
		final CheckBox cBox2 = new CheckBox(MainActivity.this);
		// Type "0" means one notification per call and any other value means all requests. The
		// boxes are preset before listeners are attached, so opening the dialog sends nothing.
		if (session.getType().equals("0")) {
			cBox1.setChecked(true);
		} else {
			cBox2.setChecked(true);
		}

		txt.setText("Receive only one notification per call");
		txt2.setText("Received all requests on calls            ");

		LinearLayout layout = new LinearLayout(MainActivity.this);
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout l1 = new LinearLayout(MainActivity.this);
		l1.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout l2 = new LinearLayout(MainActivity.this);
		l2.setOrientation(LinearLayout.HORIZONTAL);

		layout.setPadding(10, 10, 10, 10);
		l1.addView(txt);
		l1.addView(cBox1);
		l2.addView(txt2);
		l2.addView(cBox2);
		layout.addView(l1);
		layout.addView(l2);

		alert.setView(layout);
		alert.setCancelable(true);

		// Listeners are attached after show so they can dismiss the dialog they belong to.
		final AlertDialog dialog = alert.show();
		cBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {

				if (cBox1.isChecked()) {
					session.setType("0");
					// Unchecking cBox2 fires its own listener. Because cBox1 is now checked, that
					// listener changes nothing in the session, but it still sends the request and
					// dismisses before this one does.
					cBox2.setChecked(false);
				} else {
					if (cBox2.isChecked()) {

					} else {
						// Unchecking the only checked box re-checks it, so one option always stays
						// selected; that call re-enters this listener with the box checked.
						cBox1.setChecked(true);
					}
				}

				// Reads the type from the session, so it must run after setType above.
				sendNotificationTypeRequest();

				dialog.dismiss();

			}
		});

		cBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {

				if (cBox2.isChecked()) {
					session.setType("1");
					cBox1.setChecked(false);
				} else {
					if (cBox1.isChecked()) {

					} else {
						cBox2.setChecked(true);
					}
				}

				sendNotificationTypeRequest();

				dialog.dismiss();

			}
		});

	}

	/**
	 * Posts the stored notification type for the current user. An answer of "1" is silent, while
	 * any other answer, bad JSON or a request error shows an Error toast.
	 */
	private void sendNotificationTypeRequest() {

		if (Internet.getInstance().internetConnectivity(MainActivity.this)) {
			final ObvelixSession session = ObvelixSession
					.getInstance(MainActivity.this);
			String username = session.getUserName();
			String typ = session.getType();

			String params = "username=" + Uri.encode(username) + "&type=" + typ;

			WebService webService = new WebService(
					"http://api.example/updateusertype_android.php", params,
					1);
			webService
					.result(new WebService.WebServiceInterface<String, String>() {
						@Override
						public void success(String response) {

							try {
								JSONObject jsonObject = new JSONObject(response);
								String success = jsonObject.optString("success");

								if (success.equals("1")) {

								} else {
									Toast.makeText(MainActivity.this, "Error",
											Toast.LENGTH_SHORT).show();
								}

							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(MainActivity.this, "Error",
										Toast.LENGTH_SHORT).show();
							}

						}

						@Override
						public void error(String error) {
							Toast.makeText(MainActivity.this, "Error",
									Toast.LENGTH_SHORT).show();

						}
					});
			webService.execute();

		} else {
			Toast.makeText(MainActivity.this, R.string.Internet_Error,
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Clears the background, applies the given visibility and returns the button, so a caller can
	 * set its icon or click handler. setRightBarImage does the same for the right button.
	 */
	public ImageButton setLeftBarImage(int visibility) {
		mLeftImage.setBackgroundResource(0);
		mLeftImage.setVisibility(visibility);
		return mLeftImage;
	}

	public ImageButton setRightBarImage(int visibility) {
		mRightImage.setBackgroundResource(0);
		mRightImage.setVisibility(visibility);
		return mRightImage;
	}

}
