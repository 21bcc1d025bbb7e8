/*
 * Binds the options screen to the activity's settings. Each checkbox and radio button starts from
 * the stored value and writes changes straight back. A listen icon previews the notification: the
 * bundled sound from a SoundPool loaded at construction, or the device's default notification
 * ringtone, depending on the current setting. When the host is not MainActivity, the controls are
 * left unbound and the view only shows its layout.
 */
package com.melmerel.word;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class OptionsView extends LinearLayout
{
	private MainActivity activity;
	private SoundPool soundPool;
	private int notifySoundId;
	
	public OptionsView(Context context,AttributeSet attrs) {
		super(context,attrs);
		// Without this check the cast would fail for any other host; onFinishInflate then returns
		// early.
		if(context instanceof MainActivity) {
			activity = (MainActivity) context;
		}
		// One stream at a time on the music stream.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// SoundPool loads asynchronously, so a tap before loading finishes may play nothing.
		notifySoundId = soundPool.load(context, R.raw.notify_opponent_found, 1 /* priority */ );
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The view is inflated anew each time the options show, so its sound pool ends with it.
		soundPool.release();
	}
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		if(activity == null) {
			// not hosted by MainActivity
			return;
		}
		CheckBox sound = (CheckBox) findViewById(R.id.optionEnableSoundsCheckBox);
		sound.setChecked(activity.getSettings().getSoundOn());
		sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				activity.getSettings().setSoundOn(isChecked);
			}
		});
		CheckBox vibrate = (CheckBox) findViewById(R.id.optionEnableVibrateCheckBox);
		vibrate.setChecked(activity.getSettings().getVibrateOn());
		vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				activity.getSettings().setVibrateOn(isChecked);
			}
		});
		RadioButton internalRadio = (RadioButton) findViewById(R.id.optionNotificationInternalRadio);
		RadioButton deviceRadio = (RadioButton) findViewById(R.id.optionNotificationDeviceRadio);
		// Only one radio is checked from the setting. Both stay unchecked until this runs.
		if(activity.getSettings().getInternalNotificationOn()) {
			internalRadio.setChecked(true);
		}
		else {
			deviceRadio.setChecked(true);
		}
		// Only the internal radio writes the setting: checked stores true and unchecked stores
		// false.
		internalRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				activity.getSettings().setInternalNotificationOn(isChecked);
			}
		});
		ImageView playNotifySound = (ImageView) findViewById(R.id.optionNotificationListen);
		playNotifySound.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The setting is read at tap time, so the preview follows the radio choice without
				// rebuilding the view.
				if(activity.getSettings().getInternalNotificationOn()) {
					// Half volume on both channels, priority 0, no loop, normal rate.
					soundPool.play(notifySoundId,0.5f,0.5f,0,0,1.0f);
				}
				else {
					Uri rUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					// Uses the device's default notification sound.
					Ringtone ringTone = RingtoneManager.getRingtone(activity,rUri);
					ringTone.play();
				}
			}
		});
		CheckBox autoSubmit = (CheckBox) findViewById(R.id.optionAutoSubmitCheckBox);
		autoSubmit.setChecked(activity.getSettings().getAutoSubmitOn());
		autoSubmit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				activity.getSettings().setAutoSubmitOn(isChecked);
			}
		});
		//
		// back button
		Button button = (Button) findViewById(R.id.button_back);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.showIntro(2);
			}
		});
	}
}
