/*
 * Sets up the single-player screen. At inflation it preselects the round-type radio button and the
 * no-time-limit checkbox from the activity's current settings, and it shades whichever round
 * button is checked. On Play it writes the chosen round type and timing back to the activity and
 * then starts a one-player game. All settings live in MainActivity: the view reads them at
 * inflation and writes them on Play.
 */
package com.melmerel.word;

import app.hiscore.PlayerProfile;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.core.AppLog;

import app.game.GameMode;
import app.game.Player;

public class PlaySingleView extends LinearLayout  {
	
	private MainActivity activity;
	
	/**
	 * Shades a checked round button with black at alpha 64 of 255 (about 25% opacity) and clears
	 * the shade when it is unchecked, so the current choice stands out.
	 */
	private class RoundHighlightListener implements CompoundButton.OnCheckedChangeListener {
		
		public void onCheckedChanged(CompoundButton view, boolean checked) {
			if (checked) {
				view.setBackgroundColor(Color.argb(64, 0, 0, 0));
			}
			else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}		
	}
	
	public PlaySingleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In a layout editor preview the context is not MainActivity, so the cast is skipped and
		// activity stays null; for the same reason onFinishInflate returns early there.
		if (!this.isInEditMode()) {
			activity = (MainActivity)context;
		}
	}
	
	public void onFinishInflate() {
		super.onFinishInflate();
		
		if (this.isInEditMode()) {
			return;
		}
				
		final GameMode roundType = activity.getRoundType();

		AppLog.logInfo("PlaySingleView", "showGameType PlaySingleView " +  roundType);
				
		((ImageView)findViewById(R.id.image_title)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.showIntro(2);				
			}    				
		});			
		
		final PlayerProfile profile = activity.getPlayerProfile();	

		final CheckBox noTimeLimit = (CheckBox)findViewById(R.id.checkbox_notimelimit);		
		final RadioButton mostWords = (RadioButton)findViewById(R.id.button_round_most_words);
		final RadioButton longestWord = (RadioButton)findViewById(R.id.button_round_longest_word);
		final RadioButton scramble = (RadioButton)findViewById(R.id.button_round_word_scramble);
		final RadioButton chain = (RadioButton)findViewById(R.id.button_round_word_chain);
		final RadioButton reveal = (RadioButton)findViewById(R.id.button_round_word_reveal);
		
		// One shared listener serves all five buttons, since it only acts on the view passed to
		// it.
		final RoundHighlightListener highlightListener = new RoundHighlightListener();
			
		mostWords.setOnCheckedChangeListener(highlightListener);
		longestWord.setOnCheckedChangeListener(highlightListener);
		scramble.setOnCheckedChangeListener(highlightListener);
		chain.setOnCheckedChangeListener(highlightListener);
		reveal.setOnCheckedChangeListener(highlightListener);
		
		// The checkbox mirrors isUntimed, and the Play click writes it back.
		noTimeLimit.setChecked(activity.isUntimed());

		// The listeners are attached before this, so setChecked fires highlightListener and shades
		// the preselected round; a round type outside these five leaves every button as the layout
		// set it.
		if (roundType == GameMode.SCRAMBLE && !scramble.isChecked()) {
			scramble.setChecked(true);
		} 
		else if (roundType == GameMode.MOST_WORDS && !mostWords.isChecked()) {
			mostWords.setChecked(true);						
		} 
		else if (roundType == GameMode.LONGEST_WORD && !longestWord.isChecked()) {
			longestWord.setChecked(true);
		} 
		else if (roundType == GameMode.CHAIN && !chain.isChecked()) {
			chain.setChecked(true);
		} 
		else if (roundType == GameMode.REVEAL && !reveal.isChecked()) {
			reveal.setChecked(true);
		} 

		((Button)findViewById(R.id.button_play)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The game gets one local human player with id 0, named and identified from the
				// profile and seated with the user's chosen face.
				Player players[] = new Player[1];
				players[0] = new Player(0, profile.getName(), Player.PlayerType.HUMAN_LOCAL, 0, 1500, profile.getUserId());
				players[0].setSeat(activity.getUserFace());
				
				// If no round button is checked, the activity keeps its previous round type.
				if (mostWords.isChecked()) {
					activity.setRoundType(GameMode.MOST_WORDS);					
				}
				else if (longestWord.isChecked()) {
					activity.setRoundType(GameMode.LONGEST_WORD);					
				}
				else if (scramble.isChecked()) {
					activity.setRoundType(GameMode.SCRAMBLE);					
				}
				else if (chain.isChecked()) {
					activity.setRoundType(GameMode.CHAIN);					
				}
				else if (reveal.isChecked()) {
					activity.setRoundType(GameMode.REVEAL);					
				}
				activity.setUntimed(noTimeLimit.isChecked());				
				
				AppLog.logInfo("PlaySingleView", "Start single player " + activity.getRoundType());
				
				activity.startGame(0, players, App.versionName);
			}    				
		});						
	}
}
