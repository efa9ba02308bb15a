/*
 * Sets up the launcher home screen, which shows one of two views depending on whether AppManager
 * holds a sender email. With no email, the native layout is shown straight away. With an email, a
 * server page loads in a WebView, and that page can call back through a JavaScript bridge for
 * alerts, invite sharing, bulk credits and update prompts. The options menu offers settings and
 * logout; logout swaps the AppManager reference and returns to the native layout. A single
 * progress dialog is shared by the share flows and dismissed in onDestroy.
 */
package com.pelvobex.android.postagram.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;
import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.managers.ShareLinkManager;
import com.pelvobex.android.postagram.service.HelloService;
import com.pelvobex.android.postagram.util.AppRater;
import com.pelvobex.android.postagram.util.CacheDeleter;
import com.pelvobex.android.postagram.util.CoreUtils;

/**
 * Screen whose content is either native views or web content, chosen at runtime; both live in the
 * same layout and only their visibility changes.
 */
public class LauncherActivity extends Activity {
	// logcat tag
	private static final String TAG = "Postagram/LauncherActivity";

	// our main view
	private RelativeLayout loadingIndicator;
	/**
	 * loadingIndicator stays visible until the page finishes loading or until init decides there
	 * is no email; then either mainLayout or webView is shown in its place.
	 */
	private LinearLayout mainLayout;
	private WebView webView;

	// app manager Singleton
	private AppManager appManager;

	// dialogs
	private ProgressDialog mProgressDialog;

	// lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, because init looks up every view by id and casts it.
		setContentView(R.layout.activity_launcher);

		// setup BugSense
		BugSenseHandler.setup(this, "YOUR_BUGSENSE_API_KEY");

		// initialize this view
		init();

		// trim the cache
		CacheDeleter.trimCache(this);
	}

	/**
	 * Runs once per onCreate, in this order: style the action bar, get AppManager, wire the
	 * WebView and its bridge, handle a bulk_open extra, choose web or native content, start
	 * HelloService, then ask for a rating.
	 */
	public void init() {
		// log to flurry
		FlurryAgent.onEvent("VIEW_launcher");

		// setup BugSense
		BugSenseHandler.setup(this, "YOUR_BUGSENSE_API_KEY");

		// update action bar button visually
		((Button) findViewById(R.id.action_bar_button))
				.setBackgroundResource(R.drawable.btn_blk_sprite);
		((Button) findViewById(R.id.action_bar_button)).setTextColor(getResources()
				.getColor(R.color.white));
		((Button) findViewById(R.id.action_bar_button)).setText(getResources().getString(
				R.string.title_settings));
		// get app manager, set click listeners, etc
		appManager = AppManager.getAppManager(getApplicationContext());

		// Cached as fields because the WebViewClient callbacks and the logout branch toggle their
		// visibility later.
		loadingIndicator = (RelativeLayout) findViewById(R.id.launcher_loading);
		mainLayout = (LinearLayout) findViewById(R.id.launcher_container);

		// setup JS interface
		JsInterface jsInterface = new JsInterface();

		// setup webview
		webView = (WebView) findViewById(R.id.launcher_webView);
		// JavaScript must be on for the page to reach JsInterface, which is exposed as a global
		// named "sincerely", so the page calls e.g. sincerely.showAlert(title, msg).
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(jsInterface, "sincerely");
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every ACTION_MOVE stops the page from scrolling, while DOWN and UP
				// still reach the WebView, so taps on links keep working.
				if (event.getAction() == MotionEvent.ACTION_MOVE) { // disable page scroll
					return true;
				}
				return false;
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			// Set by onReceivedError, which fires before onPageFinished for the same load. It is
			// never cleared, so once a load fails, every later finished load also falls back to
			// the native layout.
			private boolean error;

			@Override
			public void onPageFinished(WebView view, String url) {
				// Either way the spinner goes away; on error, mainLayout replaces the web view
				// instead of showing a broken page.
				if (error) {
					loadingIndicator.setVisibility(View.GONE);
					webView.setVisibility(View.GONE);
					mainLayout.setVisibility(View.VISIBLE);
				} else {
					loadingIndicator.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				error = true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("market://")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					return true;
				}

				view.loadUrl(url); // proceed as if it's normal
				return false;
			}
		});

		// check for intent extras
		Bundle data = getIntent().getExtras();
		// getExtras returns null when the launch intent carries no extras. A bulk_open key opens
		// BulkActivity on top, while this screen still finishes its own setup underneath.
		if (data != null) {
			if (data.containsKey("bulk_open")) {
				// open the bulk order activity
				Intent i = new Intent(this, BulkActivity.class);
				startActivity(i);
			}
		}

		// load the dynamic page only if we have a loaded email
		if (appManager.senderEmail == null || appManager.senderEmail.equalsIgnoreCase("")) {
			// Without an email the page is never requested, so onPageFinished never runs;
			// visibility has to be set here directly.
			mainLayout.setVisibility(View.VISIBLE);
			loadingIndicator.setVisibility(View.GONE);
		} else {
			webView.loadUrl("https://www.cardapp.example/dynamic?app=postagram_android&ver=1.6&user="
					+ Uri.encode(appManager.senderEmail));
		}

		// start the hello service
		Intent helloIntent = new Intent(this, HelloService.class);
		startService(helloIntent);

		// ask a user to rate the app
		AppRater.displayAsk2Rate(this, 7, 1, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a loading dialog from a share request that is still in flight from
		// outliving this activity's window.
		hideLoadingDialog();
	}

	public void onCreatePostagram(View v) {
		goToLibrary();
	}

	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	// custom methods
	public void goToLibrary() {
		Intent i = new Intent(this, LibraryActivity.class);
		startActivity(i);
	}

	// options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_logout, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// menu_settings reuses the action bar button handler, so both open SettingsActivity.
		switch (item.getItemId()) {
		case R.id.menu_settings:
			onSelectActionBarButton(null);
			return true;
		case R.id.menu_logout:
			// remove all details
			appManager.logout(getApplicationContext());
			// After logout the field is reassigned from getAppManager, so later reads, such as the
			// email check in onPrepareOptionsMenu, use what that call now returns.
			appManager = null;

			// create a new manager
			appManager = AppManager.getAppManager(getApplicationContext());

			// display a quick toast
			Toast.makeText(getApplicationContext(), R.string.logout_msg, Toast.LENGTH_SHORT).show();

			// start the hello service
			Intent helloIntent = new Intent(this, HelloService.class);
			// HelloService is started again after logout, as it is on every init.
			startService(helloIntent);

			// re-route back in
			loadingIndicator.setVisibility(View.GONE);
			// Same switch as a failed page load: the web content is hidden and the native layout
			// is shown without reloading anything.
			webView.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// set defaults
		menu.findItem(R.id.menu_logout).setEnabled(true);

		// no email loaded; disable logout
		if (appManager.senderEmail == null || appManager.senderEmail.equalsIgnoreCase("")) {
			// onPrepareOptionsMenu runs each time the menu is about to show, so logout is
			// re-enabled or disabled against the current email every time.
			menu.findItem(R.id.menu_logout).setEnabled(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public void onSelectActionBarButton(View v) {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	// loading dialog
	public void showLoadingDialog(int msg) {
		// Created lazily and reused. Each call resets the message, so overlapping share requests
		// share one dialog, and the first hideLoadingDialog closes it for both.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getResources().getString(msg));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	public void hideLoadingDialog() {
		// The null check covers onDestroy when no share flow ever showed the dialog.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	// methods callable from the page's JavaScript
	private class JsInterface {
		/**
		 * Lets page script write to logcat under its own tag.
		 */
		public void log(String msg) {
			Log.d("Postagram/FromJS", msg);
		}

		public void showAlert(final String title, final String msg) {
			// The page calls in on its bridge thread: dialogs are made on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog alert = new AlertDialog.Builder(LauncherActivity.this).setTitle(title)
							.setMessage(msg).setCancelable(true).setPositiveButton(R.string.ok, null)
							.create();
					alert.show();
				}
			});
		}

		/**
		 * Shows the loading dialog, fetches a share link, then asks for confirmation. OK builds a
		 * plain-text ACTION_SEND chooser whose body formats appManager.shareLink into the invite
		 * text; the url passed to the callback is not used.
		 */
		public void showShareAll() {
			runOnUiThread(new Runnable() {
				public void run() {
					// show loading dialog, create share manager
					showLoadingDialog(R.string.loading_free);
					ShareLinkManager slm = new ShareLinkManager(LauncherActivity.this);

					// and go get the share link
					slm.getLink(new ShareLinkManager.ShareLinkManagerListener() {
						@Override
						public void onShareLinkManagerSuccess(String url) {
							// close loading dialog
							hideLoadingDialog();

							// ask the user whether to send an invite
							new AlertDialog.Builder(LauncherActivity.this).setTitle(R.string.invite_title)
									.setMessage(R.string.invite_message).setCancelable(true)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											// startActivity throws ActivityNotFoundException when
											// nothing can handle the intent; it is only printed,
											// so the dialog just closes.
											try {
												// build an intent
												Intent shareIntent = new Intent(Intent.ACTION_SEND);
												shareIntent.setType("text/plain");

												// add the details
												shareIntent.putExtra(
														Intent.EXTRA_SUBJECT,
														getResources().getString(
																R.string.invite_intent_title));
												shareIntent.putExtra(
														Intent.EXTRA_TEXT,
														String.format(
																getResources().getString(
																		R.string.invite_intent_body),
																appManager.shareLink));

												// show apps you can send in
												startActivity(Intent
														.createChooser(shareIntent, getResources()
																.getString(R.string.invite_via)));
											} catch (ActivityNotFoundException e) {
												e.printStackTrace();
											}
										}
									}).setNegativeButton(R.string.nothx, null).create().show();
						}

						@Override
						public void onShareLinkManagerError(String msg) {
							// close loading dialog
							hideLoadingDialog();
							// Both share flows take the same error path: the dialog is dismissed
							// first, then the message is shown through CoreUtils.
							CoreUtils.showErrorDialog(LauncherActivity.this, msg);
						}
					});
				}
			});
		}

		/**
		 * Same flow as showShareAll up to the confirmation; OK hands off to CoreUtils.shareSMS
		 * with the AppManager instead of building a chooser here.
		 */
		public void showShareSMS() {
			runOnUiThread(new Runnable() {
				public void run() {
					// show loading dialog, create share manager
					showLoadingDialog(R.string.loading_free);
					ShareLinkManager slm = new ShareLinkManager(LauncherActivity.this);

					// and go get the share link
					slm.getLink(new ShareLinkManager.ShareLinkManagerListener() {
						@Override
						public void onShareLinkManagerSuccess(String url) {
							// close loading dialog
							hideLoadingDialog();

							// ask the user whether to send an invite
							new AlertDialog.Builder(LauncherActivity.this).setTitle(R.string.invite_title)
									.setMessage(R.string.invite_message).setCancelable(true)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											CoreUtils.shareSMS(LauncherActivity.this, appManager);
										}
									}).setNegativeButton(R.string.nothx, null).create().show();
						}

						@Override
						public void onShareLinkManagerError(String msg) {
							// close loading dialog
							hideLoadingDialog();
							CoreUtils.showErrorDialog(LauncherActivity.this, msg);
						}
					});
				}
			});
		}

		/**
		 * Opens the same BulkActivity that the bulk_open launch extra opens.
		 */
		public void showBulkCredits() {
			startActivity(new Intent(LauncherActivity.this, BulkActivity.class));
		}

		/**
		 * Title and button labels here are literal strings rather than resources. Download sends
		 * an ACTION_VIEW store intent for this app's own package id.
		 */
		public void showUpdateDialog(final String msg) {
			runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(LauncherActivity.this).setTitle("Update Available")
							.setMessage(msg).setCancelable(true)
							.setPositiveButton("Download", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri
											.parse("market://details?id=com.pelvobex.android.postagram"));
									startActivity(intent);
								}
							}).setNegativeButton(R.string.cancel, null).create().show();
				}
			});
		}
	}
}
