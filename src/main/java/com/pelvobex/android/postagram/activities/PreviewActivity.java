package com.pelvobex.android.postagram.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelvobex.android.postagram.R;
import com.pelvobex.android.postagram.managers.AppManager;
import com.pelvobex.android.postagram.managers.AvatarManager;
import com.pelvobex.android.postagram.managers.OrderManager;
import com.pelvobex.android.postagram.util.SharedPrefsCompat;
import com.pelvobex.android.postagram.util.UtilityImage;

/**
 * PreviewActivity is called when an incoming intent has a shared image in it.
 * 
 * The purpose is to display the incoming image in a preview of a postcard, let the user load or choose
 * an avatar and "personalize" with text, and then continue to recipient selection.
 *
 */
public class PreviewActivity extends SYImageSelectActivity implements
		TextWatcher {
	private static final String TAG = "Postagram/PreviewActivity";

	/** max # of characters on back of postcard */
	private static final int MAX_CHARS_ALLOWED = 140;
	/**
	 * Avatar views use their list index (0..n-1) as view id; 9001 is the "no avatar" entry and
	 * 9002 the "add avatar" entry, so real indices must stay below 9000.
	 */
	private LinearLayout avatarList;
	private ImageView cardAvatar, textyAvatar;
	private TextView cardName, cardText, textyCount, textyName;
	private EditText textyText;
	private RelativeLayout texty;
	/**
	 * Kept so the text entry can be reopened after a configuration change and so BACK closes it
	 * first.
	 */
	private boolean mIsTextyVisible;
	private View mSelectedAvatarView;

	private UtilityImage mUi;
	private AppManager appManager;
	private AvatarManager am;
	private OrderManager om;

	private InputMethodManager imm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		init();
	}

	/**
	 * Sets avatar mode, binds the views and loads the shared image
	 * 
	 */
	public void init() {
		FlurryAgent.onEvent("VIEW_preview");
		setAvatarMode();
		appManager = AppManager.getAppManager(getApplicationContext());
		om = OrderManager.getOrderManager();
		am = new AvatarManager();
		((TextView) findViewById(R.id.action_bar_title))
				.setText(R.string.title_preview);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		avatarList = (LinearLayout) findViewById(R.id.preview_avatars);
		cardName = (TextView) findViewById(R.id.preview_card_avatar_name);
		cardAvatar = (ImageView) findViewById(R.id.preview_card_avatar_image);
		cardText = (TextView) findViewById(R.id.preview_card_text);

		texty = (RelativeLayout) findViewById(R.id.preview_texty);
		textyName = (TextView) findViewById(R.id.preview_texty_avatar_name);
		textyText = (EditText) findViewById(R.id.preview_texty_text);
		textyAvatar = (ImageView) findViewById(R.id.preview_texty_avatar_image);
		textyCount = (TextView) findViewById(R.id.preview_texty_count);
		mIsTextyVisible = false;

		cardText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onPersonalizeMsg(view);
			}
		});

		textyText.addTextChangedListener(this);
		// Returning true for ENTER keeps the key from reaching the EditText, so no line break is
		// typed; it closes the entry instead.
		textyText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					toggleMsg(false);
					handled = true;
				}
				return handled;
			}
		});
		textyText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					toggleMsg(false);
				}
				// Returns false so the IME's own handling of the action still runs after the entry
				// is closed.
				return false;
			}
		});

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String action = intent.getAction();
		if (Intent.ACTION_SEND.equals(action)) {
			if (bundle != null && bundle.containsKey(Intent.EXTRA_STREAM)) {
				// om.image is the copy that goes with the order; mUi only drives the on-screen
				// preview.
				om.image = new UtilityImage((Uri) bundle.getParcelable(Intent.EXTRA_STREAM));
				mUi = new UtilityImage((Uri) bundle.getParcelable(Intent.EXTRA_STREAM));
				((ImageView) findViewById(R.id.preview_image)).setImageBitmap(mUi.getBitmap());
			} else
				handleNoImageFound();
		} else {
			handleNoImageFound();
		}

		// Must run before setCardAvatar/clearCardAvatar, which look up the avatar views by id to
		// mark the selection.
		loadAvatars();
		if (am.size() > 0) {
			SharedPreferences settings = getSharedPreferences("postagram_prefs_all",
					MODE_PRIVATE);
			int pos = settings.getInt("last_avatars", 0);
			// A saved 9001 ("no avatar") or an index left over from a since-deleted avatar falls
			// through to clearCardAvatar. Example: 3 avatars, saved 5 -> cleared.
			if (pos < am.size() && pos < 9000) {
				setCardAvatar(pos);
			} else {
				clearCardAvatar();
			}
		} else {
			clearCardAvatar();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Loads the user name if it exists and displays it to the user.
	 * The name is from appManager but saved and passed to order manager.
	 * 
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Copied on every resume so a name set during login shows when the user comes back.
		if (appManager != null && appManager.senderName != null) {
			om.senderName = appManager.senderName;
			textyName.setText(appManager.senderName);
			cardName.setText(appManager.senderName);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("showTexty", mIsTextyVisible);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.getBoolean("showTexty", false)) {
			toggleMsg(true);
		}
	}

	/**
	 * Pressing the 'BACK' hardware button when "texty" or textEntry is showing
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both BACK branches return true, so the activity is not closed by the key itself.
		boolean bHandled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && mIsTextyVisible) {
			toggleMsg(false);
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& textyText.getEditableText().toString().length() > 0) {
			// prompt user
			new AlertDialog.Builder(this)
					.setTitle(R.string.confirm_discard)
					.setMessage(R.string.confirm_discard_msg)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									om.message = null;
									finish();
									Toast.makeText(getApplicationContext(),
											R.string.confirm_discard_discarded,
											Toast.LENGTH_SHORT).show();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// User clicked Cancel, do nothing
								}
							}).create().show();
		} else
			bHandled = super.onKeyDown(keyCode, event);
		return bHandled;
	}

	public void loadAvatars() {
		avatarList.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < am.size(); i++) {
			ImageView img = (ImageView) inflater.inflate(
					R.layout.list_item_avatar, avatarList, false);
			// The id is the AvatarManager index; avatarClick and avatarLongClick read it back to
			// know which avatar was touched.
			img.setId(i);
			img.setImageBitmap(am.getImageAtIndex(i));
			img.setOnClickListener(avatarClick);
			img.setOnLongClickListener(avatarLongClick);
			avatarList.addView(img);
		}
		// The "no avatar" and "add avatar" entries get no long-click listener, so only real
		// avatars can be deleted.
		ImageView noImg = (ImageView) inflater.inflate(
				R.layout.list_item_avatar, avatarList, false);
			noImg.setImageDrawable(getResources().getDrawable(R.drawable.btn_personalize_no_avatar));
			noImg.setOnClickListener(avatarClick);
			noImg.setId(9001);
			avatarList.addView(noImg);
		ImageView addImg = (ImageView) inflater.inflate(
				R.layout.list_item_avatar, avatarList, false);
		addImg.setImageDrawable(getResources().getDrawable(
				R.drawable.btn_personalize_add_avatar_sprite));
		addImg.setOnClickListener(avatarClick);
		addImg.setId(9002);
		avatarList.addView(addImg);
	}

	/**
	 * Click to set the POSTCARD avatar to one of the avatars in the list,
	 * clear it, or add a new one
	 * 
	 */
	private View.OnClickListener avatarClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() >= 0 && v.getId() < 9000)
				setCardAvatar(v.getId());
			else if (v.getId() == 9002) {
				new AlertDialog.Builder(PreviewActivity.this)
						.setTitle(R.string.select_avatar)
						.setItems(new String[] { "Gallery", "Camera" },
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										switch (which) {
										case 0:
											onSelectGallery(null);
											break;
										case 1:
											onSelectCamera(null);
											break;
										default:
											onSelectGallery(null);
											break;
										}
									}
								}).create().show();
			} else if (v.getId() == 9001)
				clearCardAvatar();
		}
	};
	/**
	 * Long click an avatar to confirm and delete it
	 * 
	 */
	private View.OnLongClickListener avatarLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			final int id = v.getId();
			new AlertDialog.Builder(PreviewActivity.this)
					.setTitle(R.string.delete_avatar_title)
					.setMessage(R.string.delete_avatar_message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Indices after id shift down, so the list is rebuilt to
									// renumber the view ids, and the selection is cleared because
									// the old index may now name another avatar.
									am.removeAvatarAtIndex(id);
									loadAvatars();
									clearCardAvatar();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// User clicked Cancel, do nothing
								}
							}).create().show();
			return true;
		}
	};

	private void setCardAvatar(int id) {
		// Same as 0 <= id < am.size(); anything else, including 9001, clears the avatar.
		if ((id + 1) <= am.size() && id >= 0) {
			Bitmap b = am.getImageAtIndex(id);
			cardAvatar.setImageBitmap(b);
			cardAvatar.setVisibility(View.VISIBLE);
			textyAvatar.setImageBitmap(b);
			textyAvatar.setVisibility(View.VISIBLE);

			// The order keeps the avatar image, not the index.
			om.avatar = am.getUtilityImageAtIndex(id);

			// save the last is so we can display it on next load
			SharedPreferences settings = getSharedPreferences("postagram_prefs_all",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Stored as an index, so it is only meaningful while the avatar list is unchanged.
			editor.putInt("last_avatars", id);
			SharedPrefsCompat.apply(editor);

			// highlight the selected
			if (mSelectedAvatarView != null)
				mSelectedAvatarView.setSelected(false);
			avatarList.findViewById(id).setSelected(true);
			mSelectedAvatarView = avatarList.findViewById(id);

		} else {
			clearCardAvatar();
		}
	}

	public void clearCardAvatar() {
		cardAvatar.setVisibility(View.GONE);
		textyAvatar.setVisibility(View.GONE);
		om.avatar = null;
		// save the last is so we can display it on next load
		SharedPreferences settings = getSharedPreferences("postagram_prefs_all",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Persists the "no avatar" sentinel; on next load it fails the pos < 9000 test and clears
		// again.
		editor.putInt("last_avatars", 9001);
		SharedPrefsCompat.apply(editor);
		
		// highlight the selected
		if (mSelectedAvatarView != null) {
			mSelectedAvatarView.setSelected(false);
		}
		// Requires loadAvatars to have added the 9001 entry first.
		avatarList.findViewById(9001).setSelected(true);
		mSelectedAvatarView = avatarList.findViewById(9001);

	}
	
	/**
	 * called when user has taken a pic with camera or selectec with gallery
	 * 
	 */
	@Override
	public void avatarReturned(final Uri uriOfAvatar) {
		super.avatarReturned(uriOfAvatar);
		am.addAvatarWithUri(uriOfAvatar);
		loadAvatars();
		// The new avatar is appended, so it is at size()-1; loadAvatars must run first so its view
		// exists for highlighting.
		setCardAvatar(am.size() - 1);
	}

	/*****************************************************************************
	 *
	 * button and menu methods
	 * 
	 *****************************************************************************/
	public void onPersonalizeMsg(View v) {
		toggleMsg(true);
	}

	public void onTextyDone(View v) {
		toggleMsg(false);
	}

	/**
	 * continue to recipient selection, logging in first if needed
	 * 
	 * @param v
	 */
	public void onContinue(View v) {
		// Goes through login when no sender email is known or the app asks for an account; request
		// 5000 resumes the flow in onActivityResult.
		if (appManager.senderEmail != null && (appManager.action == null ||  !appManager.action.equals("askforaccount"))) {
			Intent intent = new Intent(this, RecipientSelectionActivity.class);
			startActivity(intent);
		} else {
			startActivityForResult(new Intent(this, LoginActivity.class), 5000);
		}
	}

	public void onTextyAvatar(View v) {
	}

	/**
	 * Shows the text entry, or hides it and sets the text in cardText to be
	 * identical to what is typed in textyText
	 * 
	 */
	public void toggleMsg(boolean show) {
		// true shows the entry; false hides it and commits the text.
		if (show) {
			textyText.requestFocus();
			texty.setVisibility(View.VISIBLE);
			mIsTextyVisible = true;
		} else {
			imm.hideSoftInputFromWindow(textyText.getWindowToken(), 0);

			// incase user hits 'Done' instead of enter, move the focus to a button
			Button newFocusButton = (Button) findViewById(R.id.preview_continue);
			newFocusButton.requestFocus();

			texty.setVisibility(View.INVISIBLE);
			cardText.setText(textyText.getText());
			mIsTextyVisible = false;
			// The order's message is set here, when the entry is hidden, and dropped on a discard.
			om.message = textyText.getText().toString();
		}
	}
	
	/**
	 * If not image is found, show a dialog and onClick finish the activity
	 * 
	 */
	public void handleNoImageFound() {
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.error))
		.setMessage(getResources().getString(R.string.no_image))
		.setNeutralButton(
				getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int buttonId) {
						finish();
					}
				}).create().show();
	}

	/*****************************************************************************
	 *
	 * TextWatcher methods
	 * 
	 *****************************************************************************/

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Decrement the counter and change colors is warning or error conditions
	 * 
	 * @param s
	 */
	@Override
	public void afterTextChanged(Editable s) {
		int len = s.toString().length();
		// Shows characters left and is not clamped: 150 typed shows -10. Input is not truncated
		// here.
		textyCount.setText(""+(MAX_CHARS_ALLOWED - len));
		// Turns red above 125 characters, i.e. when fewer than 15 remain. Example: 130 typed shows
		// 10 in red.
		if (len > (MAX_CHARS_ALLOWED - 15)) {
			textyCount.setTextColor(getResources().getColor(R.color.red));
		} else {
			textyCount.setTextColor(getResources().getColor(R.color.white));
		}
	}
	
	/*****************************************************************************
	 *
	 * Activity Overrides
	 * 
	 *****************************************************************************/
	/**
	 * Continues to recipient selection after a successful login.
	 * 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
		// ACTIVITY - LOGIN
		case RESULT_OK:
			// Only a successful login (request 5000) continues; other results, and the fallthrough
			// into default, do nothing.
			if (requestCode == 5000) {
				Intent intent = new Intent(this, RecipientSelectionActivity.class);
				startActivity(intent);
			}
		default:
			break;
		}
	}

}
