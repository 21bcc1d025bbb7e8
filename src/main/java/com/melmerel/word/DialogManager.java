/*
 * Builds and shows the game's modal dialogs from the shared message_dlg layout, with separate
 * layouts for challenges and round types, and keeps each dialog in its own static field. Most show
 * methods build a dialog only while its field is null and otherwise re-show the stored instance.
 * Button handlers dismiss the dialog and clear the field, so the next call builds it again with
 * fresh arguments. Results go back through the calling MainActivity: names and scores to the
 * profile and high-score manager, multiplayer choices to the multiplayer service, and debug
 * commands to the ad manager. Round-type choices are written into the caller's list, and
 * showConfirmDialog alone rebuilds on every call.
 */
package com.melmerel.word;

import app.hiscore.PlayerProfile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.core.UriFactory;

import app.game.Achievement;

import app.game.GameMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class with static methods for creating dialogs in a consistent manner.
 */
public abstract class DialogManager {

	/**
	 * There is one slot per dialog kind, and null means none is built. While a slot is set, its
	 * show method ignores new arguments and re-shows the stored dialog. A cancelable dialog closed
	 * other than through its own button handlers, such as by the back key, stays in its slot.
	 */
	private static Dialog messageDialog;
	private static Dialog roundTypeDialog;
	private static Dialog nameDialog;
	private static Dialog debugDialog;
	private static Dialog scoreDialog;
	private static Dialog achievementDialog;
	private static Dialog confirmDialog;
	private static Dialog challengeDialog;
	private static Dialog expiredDialog;

	/**
	 * Builds a name-entry dialog for a finished score. submitMode 0 titles it "Score <score>
	 * (<mode>)". submitMode 1 instead uses score as an index into PlayComputerView.PLAYER_NAMES:
	 * score 2 gives "Score <mode>  " followed by PLAYER_NAMES[2], and "?" is shown when score is
	 * not below the array length. Any other submitMode keeps the layout's own title text.
	 */
	public static void showScoreSubmitDialog(final MainActivity mainActivity, final int score, final int level, final String mode, final int submitMode) {
		if (scoreDialog == null) {
			LayoutInflater layoutInflater = mainActivity.getLayoutInflater();
			View layout = layoutInflater.inflate(R.layout.message_dlg, null);
			TextView titleText = (TextView) layout.findViewById(R.id.dialog_title);
			if (submitMode == 0) {
				String title = "Score " + score + "  (" + mode + ")";
				titleText.setText(title);
			} else if (submitMode == 1) {
				String title = "Score " + mode + "  " + ((score < PlayComputerView.PLAYER_NAMES.length) ?
						PlayComputerView.PLAYER_NAMES[score] : "?");
				titleText.setText(title);
			}
			LinearLayout contentLayout = (LinearLayout) layout.findViewById(R.id.dialog_content);
			final EditText input = new EditText(mainActivity);
			input.setSingleLine(true);
			// Input is capped at 16 characters, and the keyboard capitalises each word.
			input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});
			input.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			contentLayout.addView(input, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			final PlayerProfile profile = mainActivity.getPlayerProfile();
			// An existing profile name is filled in with the cursor at its end, so the player can
			// keep it or edit it directly.
			if (profile.hasName()) {
				input.setText(profile.getName());
				input.setSelection(profile.getName().length());
			}
			Button localOnlyButton = (Button) layout.findViewById(R.id.dialog_button1);
			localOnlyButton.setText(R.string.save_local_only);
			localOnlyButton.setVisibility(View.VISIBLE);
			localOnlyButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The null check makes a tap arriving after dismissal do nothing, so the score
					// is saved at most once per dialog. The typed name is stored on the profile
					// before saveScore receives that profile.
					if (scoreDialog != null) {
						scoreDialog.dismiss();
						scoreDialog = null;
						String name = input.getText().toString();
						profile.setName(name, true);
						// The final false keeps the score local; the submit button below passes
						// true instead.
						mainActivity.getHiScoreManager().saveScore(profile, score, level, mode, submitMode,false);
					}
				}
			});
			Button submitButton = (Button) layout.findViewById(R.id.dialog_button2);
			submitButton.setText(R.string.submit_score);
			submitButton.setVisibility(View.VISIBLE);
			submitButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (scoreDialog != null) {
						scoreDialog.dismiss();
						scoreDialog = null;
						String name = input.getText().toString();
						profile.setName(name, true);
						mainActivity.getHiScoreManager().saveScore(profile, score, level, mode, submitMode, true);
					}
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setView(layout);
			scoreDialog = builder.create();
			scoreDialog.setCanceledOnTouchOutside(false);
			// The no-title feature is requested after create() but before show(), while the
			// AlertDialog has not yet installed its content.
			scoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		scoreDialog.show();
	}

	/**
	 * Returns numStrings empty strings, and 0 gives an empty array. The name dialog uses this as
	 * spinner adapter data, so the spinner has one item per face icon.
	 */
	public static String[] emptyStrings(int numStrings) {
		String[] array = new String[numStrings];
		for (int count = 0; count < numStrings; count++) {
			array[count] = "";
		}
		return array;
	}

	/**
	 * Shows an achievement's image beside its label and optional details. The image is the
	 * drawable resource named by the achievement's key. getIdentifier returns 0 when no such
	 * resource exists, and the text column then appears alone.
	 */
	public static void showAchievementDialog(final MainActivity mainActivity, final Achievement achievement, boolean newUnlock, final String details) {
		if (achievementDialog == null) {
			Resources resources = mainActivity.getResources();
			LayoutInflater layoutInflater = mainActivity.getLayoutInflater();
			View layout = layoutInflater.inflate(R.layout.message_dlg, null);
			TextView titleText = (TextView) layout.findViewById(R.id.dialog_title);
			// newUnlock only picks the title string; the content is the same either way.
			titleText.setText((newUnlock) ? R.string.new_achievement : R.string.achievement);
			LinearLayout contentLayout = (LinearLayout) layout.findViewById(R.id.dialog_content);
			contentLayout.setOrientation(LinearLayout.HORIZONTAL);
			int imageResId = resources.getIdentifier(achievement.getKey(), "drawable", mainActivity.getPackageName());
			if (imageResId > 0) {
				ImageView imageView = new ImageView(mainActivity);
				// Converts 3 dp to pixels; at density 2.0 this gives 6 px of padding on each side.
				int padding = (int) (3 * mainActivity.getResources().getDisplayMetrics().density);
				imageView.setPadding(padding, padding, padding, padding);
				imageView.setImageDrawable(resources.getDrawable(imageResId));
				contentLayout.addView(imageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			LinearLayout textLayout = new LinearLayout(mainActivity);
			textLayout.setOrientation(LinearLayout.VERTICAL);
			TextView messageText = new TextView(mainActivity);
			messageText.setText(achievement.getLabel());
			textLayout.addView(messageText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// A null details string adds no second line, so only the label is shown.
			if (details != null) {
				messageText = new TextView(mainActivity);
				messageText.setText(details);
				textLayout.addView(messageText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			contentLayout.addView(textLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			Button messageButton = (Button) layout.findViewById(R.id.dialog_button1);
			messageButton.setText(android.R.string.ok);
			messageButton.setVisibility(View.VISIBLE);
			messageButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (achievementDialog != null) {
						achievementDialog.dismiss();
						achievementDialog = null;
					}
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setView(layout);
			achievementDialog = builder.create();
			achievementDialog.setCanceledOnTouchOutside(false);
			achievementDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		achievementDialog.show();
	}

	/**
	 * Displays the multiplayer challenge dialog.
	 */
	public static void showChallengeDialog(final MainActivity activity, final int challengeType) {
		// The dialog is non-cancelable, so only its two buttons close it. challengeType 0 shows
		// the opponent-rejected message, and any other value shows the match-found notification.
		if (challengeDialog == null) {
			challengeDialog = new Dialog(activity);
			challengeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			challengeDialog.setContentView(R.layout.challenge_dlg);
			challengeDialog.setCancelable(false);
			TextView titleText = (TextView) challengeDialog.findViewById(R.id.challengeTitle);
			titleText.setText(App.appName + " Challenge");
			TextView messageText = (TextView) challengeDialog.findViewById(R.id.challengeText);
			messageText.setText((challengeType == 0) ? R.string.multiplayer_opponent_reject : R.string.multiplayer_found_notification);
			// Set the 'accept' button handler
			Button acceptButton = (Button) challengeDialog.findViewById(R.id.button_yes);
			acceptButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					if (challengeDialog != null) {
						challengeDialog.dismiss();
						challengeDialog = null;
						// Accept reaches the multiplayer service only for type 1 (acceptMatch) and
						// type 2 (acceptInvite); for type 0 it just closes the dialog.
						if (challengeType == 1) {
							activity.getMultiplayerService().acceptMatch();
						} else if (challengeType == 2) {
							activity.getMultiplayerService().acceptInvite();
						}
					}
				}
			});
			// Set the 'reject' button handler
			Button declineButton = (Button) challengeDialog.findViewById(R.id.button_no);
			declineButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					if (challengeDialog != null) {
						challengeDialog.dismiss();
						challengeDialog = null;
						// Declining type 0 stops matchmaking on the activity. Every other type
						// declines the pending match through the multiplayer service.
						if (challengeType == 0) {
							activity.stopMatchmaking();
						} else {
							activity.getMultiplayerService().declineMatch();
						}
					}
				}
			});
		}
		challengeDialog.show();
	}

	/**
	 * This dialog is built afresh on every call and replaces whatever confirmDialog held.
	 * orientation decides whether the optional icon sits beside or above the message, and an
	 * iconId of 0 or below shows no icon.
	 */
	public static void showConfirmDialog(final MainActivity mainActivity, int iconId, int messageId, int orientation, final DialogInterface.OnClickListener listener) {
		LayoutInflater layoutInflater = mainActivity.getLayoutInflater();
		View layout = layoutInflater.inflate(R.layout.message_dlg, null);
		TextView titleText = (TextView) layout.findViewById(R.id.dialog_title);
		titleText.setText(App.appName);
		LinearLayout contentLayout = (LinearLayout) layout.findViewById(R.id.dialog_content);
		contentLayout.setOrientation(orientation);
		if (iconId > 0) {
			ImageView imageView = new ImageView(mainActivity);
			imageView.setImageResource(iconId);
			// Converts 20 dp of horizontal padding to pixels, for example 30 px at density 1.5.
			int padding = (int) (20 * mainActivity.getResources().getDisplayMetrics().density);
			imageView.setPadding(padding, 0, padding, 0);
			contentLayout.addView(imageView);
		}
		TextView messageText = new TextView(mainActivity);
		messageText.setText(messageId);
		contentLayout.addView(messageText);
		// Display confirm button
		Button confirmButton = (Button) layout.findViewById(R.id.dialog_button2);
		confirmButton.setText("Confirm");
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The listener runs first and receives the still-open dialog with which = 1; the
				// dialog is dismissed only after the listener returns.
				listener.onClick(confirmDialog, 1);
				if (confirmDialog != null) {
					confirmDialog.dismiss();
					confirmDialog = null;
				}
			}
		});
		// Display cancel button
		Button cancelButton = (Button) layout.findViewById(R.id.dialog_button1);
		cancelButton.setText("Cancel");
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Cancel only closes the dialog; the listener is not called on this path.
				if (confirmDialog != null) {
					confirmDialog.dismiss();
					confirmDialog = null;
				}
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setView(layout);
		confirmDialog = builder.create();
		confirmDialog.setCanceledOnTouchOutside(false);
		confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The transparent window background means only the inflated layout's own drawing shows
		// around the content.
		confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		confirmDialog.show();
	}

	/**
	 * Displays debug options dialog.
	 */
	public static void showDebugDialog(final MainActivity mainActivity) {
		// Provides a single-line command box that is parsed on OK, after the dialog has already
		// closed. "id" shows the player's user id, "adlog" shows the ad manager's log, and "ad
		// <type>" changes the ad weights. Any other text does nothing.
		if (debugDialog == null) {
			LayoutInflater layoutInflater = mainActivity.getLayoutInflater();
			View layout = layoutInflater.inflate(R.layout.message_dlg, null);
			TextView titleText = (TextView) layout.findViewById(R.id.dialog_title);
			titleText.setText(R.string.debug);
			LinearLayout contentLayout = (LinearLayout) layout.findViewById(R.id.dialog_content);
			final EditText input = new EditText(mainActivity);
			input.setSingleLine(true);
			input.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			contentLayout.addView(input, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			Button messageButton = (Button) layout.findViewById(R.id.dialog_button1);
			messageButton.setText(android.R.string.ok);
			messageButton.setVisibility(View.VISIBLE);
			messageButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (debugDialog != null) {
						debugDialog.dismiss();
						debugDialog = null;
					}
					String text = input.getText().toString();
					// The text is split on single spaces, so "ad reset" becomes ["ad", "reset"].
					// The exact-match commands are checked against the whole text before the split
					// result is used.
					String[] command = text.split(" ");
					if (text.equals("id")) {
						// The message dialog is cached, so if one is already built, this call
						// re-shows its old text instead.
						DialogManager.showMessageDialog(mainActivity, "Query ID", R.drawable.android_market, "id=" + mainActivity.getPlayerProfile().getUserId(), LinearLayout.VERTICAL);
					} else if (text.equals("adlog")) {
						String adLog = mainActivity.getAdManager().getLog();
						DialogManager.showMessageDialog(mainActivity, "Ad Log", R.drawable.icon, adLog, LinearLayout.VERTICAL);
					} else if ((command.length > 1) && (command[0].equals("ad"))) {
						AdManager adManager = mainActivity.getAdManager();
						// The type is upper-cased before matching, so "reset" and "RESET" both
						// reset the weights.
						String type = command[1].toUpperCase();
						if (type.equals("RESET")) {
							adManager.resetWeights();
						} else if (AdManager.AdType.isValid(type)) {
							// Builds a weight spec that sets ALL to 0 and the chosen type to 100;
							// type X yields "ALL:0,X:100".
							adManager.setWeights("ALL:0," + type + ":100");
						} else {
							// An unknown type returns here, which skips the reload and view
							// refresh below.
							return;
						}
						// After any weight change, the ads are reloaded and the current view is
						// shown again.
						adManager.reload();
						mainActivity.showCurrentView();
					}
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setView(layout);
			debugDialog = builder.create();
			debugDialog.setCanceledOnTouchOutside(false);
			debugDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			debugDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		}
		debugDialog.show();
	}

	/**
	 * Shows the expired text in a scrollable view, titled with the app name and version. OK opens
	 * this app's market page through showUri and then exits the game, while Close only dismisses
	 * the dialog.
	 */
	public static void showExpiredDialog(final MainActivity activity) {
		if (expiredDialog == null) {
			ScrollView scrollView = new ScrollView(activity);
			TextView textView = new TextView(activity);
			int padding = activity.getResources().getDimensionPixelSize(R.dimen.general_small_margin);
			textView.setPadding(padding, padding, padding, padding);
			textView.setText(R.string.expired_text);
			scrollView.addView(textView);
			final UriFactory uriFactory = activity.getWebLinks();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(scrollView);
			builder.setTitle(App.appName + " v" + App.versionName);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					expiredDialog = null;
					// Open the market page of this app
					String label = "/marketapp-" + activity.getPackageName();
					// The label is "/marketapp-" plus the package name, and it is passed together
					// with the market URI built for the same package.
					activity.showUri(label, uriFactory.marketAppUri(activity.getPackageName()));
					activity.exitGame();
				}
			});
			builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					expiredDialog = null;
				}
			});
			expiredDialog = builder.create();
			expiredDialog.setCanceledOnTouchOutside(false);
		}
		expiredDialog.show();
	}

	/**
	 * Displays the dialog to edit the current user name.
	 */
	public static void showNameDialog(final MainActivity mainActivity, boolean showFaces) {
		// When showFaces is true, a face spinner sits to the left of the name box. Each spinner
		// selection is written to the activity at once, whether or not OK is pressed afterwards.
		if (nameDialog == null) {
			LayoutInflater layoutInflater = mainActivity.getLayoutInflater();
			View layout = layoutInflater.inflate(R.layout.message_dlg, null);
			TextView titleText = (TextView) layout.findViewById(R.id.dialog_title);
			titleText.setText(R.string.enter_name);
			LinearLayout contentLayout = (LinearLayout) layout.findViewById(R.id.dialog_content);
			contentLayout.setOrientation(LinearLayout.HORIZONTAL);
			if (showFaces) {
				final Spinner faceSpinner = new Spinner(mainActivity);
				String[] empty = emptyStrings(ProfileView.faceIcons.length);
				faceSpinner.setAdapter(new ProfileView.FaceAdapter(mainActivity, android.R.layout.simple_spinner_item, empty));
				// The spinner starts on the activity's current face index.
				faceSpinner.setSelection(mainActivity.getUserFace());
				faceSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					public void onItemSelected(AdapterView parent, View view, int position, long id) {
						mainActivity.setUserFace(position);
					}

					public void onNothingSelected(AdapterView parent) {
						// Nothing to do
					}
				});
				contentLayout.addView(faceSpinner, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			final EditText input = new EditText(mainActivity);
			input.setSingleLine(true);
			input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});
			input.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			input.setHint("Player Name");
			// Width 0 with weight 1 lets the name box take all the horizontal space the spinner
			// leaves.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			params.weight = 1.0f;
			contentLayout.addView(input, params);
			final PlayerProfile profile = mainActivity.getPlayerProfile();
			if (profile.hasName()) {
				input.setText(profile.getName());
				input.setSelection(profile.getName().length());
			}
			Button messageButton = (Button) layout.findViewById(R.id.dialog_button1);
			messageButton.setText(android.R.string.ok);
			messageButton.setVisibility(View.VISIBLE);
			messageButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (nameDialog != null) {
						nameDialog.dismiss();
						nameDialog = null;
						String name = input.getText().toString();
						// The name is saved on the profile first. The ProfileView is then
						// refreshed only if the activity's current layout contains one.
						profile.setName(name, true);
						ProfileView view = (ProfileView) mainActivity.findViewById(R.id.ProfileView);
						if (view != null) {
							view.updatePlayerInfo();
						}
					}
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setView(layout);
			nameDialog = builder.create();
			nameDialog.setCanceledOnTouchOutside(false);
			nameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		nameDialog.show();
	}

	/**
	 * Until OK clears messageDialog, only the first call's title, icon and message are used. A
	 * null title falls back to the app name, a null message leaves the text blank, and an iconId
	 * of 0 or below shows no icon. This method takes any Activity, not only MainActivity.
	 */
	public static void showMessageDialog(final Activity activity, String title, int iconId, String message, int orientation) {
		if (messageDialog == null) {
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			View layout = layoutInflater.inflate(R.layout.message_dlg, null);
			TextView titleText = (TextView) layout.findViewById(R.id.dialog_title);
			titleText.setText((title == null) ? App.appName : title);
			LinearLayout contentLayout = (LinearLayout) layout.findViewById(R.id.dialog_content);
			contentLayout.setOrientation(orientation);
			if (iconId > 0) {
				ImageView imageView = new ImageView(activity);
				imageView.setImageResource(iconId);
				int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
				imageView.setPadding(padding, 0, padding, 0);
				contentLayout.addView(imageView);
			}
			TextView messageText = new TextView(activity);
			if (message != null) {
				messageText.setText(message);
			}
			contentLayout.addView(messageText);
			Button messageButton = (Button) layout.findViewById(R.id.dialog_button1);
			messageButton.setText(android.R.string.ok);
			messageButton.setVisibility(View.VISIBLE);
			messageButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (messageDialog != null) {
						messageDialog.dismiss();
						messageDialog = null;
					}
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(layout);
			messageDialog = builder.create();
			messageDialog.setCanceledOnTouchOutside(false);
			messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		}
		messageDialog.show();
	}

	/**
	 * Displays dialog for selecting the round type.
	 */
	public static void showRoundTypeDialog(final MainActivity mainActivity, final List selectedModes) {
		// The five checkboxes start from the caller's selectedModes list, which Close edits in
		// place, so the caller sees the new choice through its own list.
		if (roundTypeDialog == null) {
			LayoutInflater layoutInflater = mainActivity.getLayoutInflater();
			View layout = layoutInflater.inflate(R.layout.roundtype_dlg, null);
			TextView titleText = (TextView) layout.findViewById(R.id.roundTypeTitle);
			titleText.setText(App.appName + ": Round Type");
			final TextView messageText = (TextView) layout.findViewById(R.id.text_round_message);
			final CheckBox mostWords = (CheckBox) layout.findViewById(R.id.checkbox_round_most_words);
			mostWords.setChecked(selectedModes.contains(GameMode.MOST_WORDS));
			final CheckBox longestWord = (CheckBox) layout.findViewById(R.id.checkbox_round_longest_word);
			longestWord.setChecked(selectedModes.contains(GameMode.LONGEST_WORD));
			final CheckBox scramble = (CheckBox) layout.findViewById(R.id.checkbox_round_word_scramble);
			scramble.setChecked(selectedModes.contains(GameMode.SCRAMBLE));
			final CheckBox chain = (CheckBox) layout.findViewById(R.id.checkbox_round_word_chain);
			chain.setChecked(selectedModes.contains(GameMode.CHAIN));
			final CheckBox reveal = (CheckBox) layout.findViewById(R.id.checkbox_round_reveal_word);
			reveal.setChecked(selectedModes.contains(GameMode.REVEAL));
			// Set the 'Close' button handler
			Button closeButton = (Button) layout.findViewById(R.id.button_close);
			closeButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					// Modes are collected in a fixed order: most words, longest word, scramble,
					// chain, reveal.
					List newSelection = new ArrayList();
					if (mostWords.isChecked()) {
						newSelection.add(GameMode.MOST_WORDS);
					}
					if (longestWord.isChecked()) {
						newSelection.add(GameMode.LONGEST_WORD);
					}
					if (scramble.isChecked()) {
						newSelection.add(GameMode.SCRAMBLE);
					}
					if (chain.isChecked()) {
						newSelection.add(GameMode.CHAIN);
					}
					if (reveal.isChecked()) {
						newSelection.add(GameMode.REVEAL);
					}
					// Replace the selected modes, or highlight the message if none is checked
					if (newSelection.size() > 0) {
						selectedModes.clear();
						selectedModes.addAll(newSelection);
						roundTypeDialog.dismiss();
						roundTypeDialog = null;
					} else {
						// The dialog stays open and selectedModes is left untouched, so Close
						// never leaves the list empty.
						messageText.setTextColor(android.graphics.Color.RED);
					}
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setView(layout);
			roundTypeDialog = builder.create();
			roundTypeDialog.setCanceledOnTouchOutside(false);
			roundTypeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		roundTypeDialog.show();
	}

}
