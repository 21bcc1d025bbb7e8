/*
 * Sets up the play-against-computer screen. Six opponent buttons each take their skill level from
 * the layout tag and are labeled with the matching name. Each level above 1 is enabled only when
 * the stats store holds the achievement key for the level below. Tapping one builds a local human
 * player from the profile and a computer player at that skill, then starts the game. HiScoresView
 * also uses the name table to show opponents.
 */
package com.melmerel.word;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.core.AppLog;

import app.game.Achievement;
import app.game.Player;

import app.data.OnlineStats;
import app.hiscore.PlayerProfile;

public class PlayComputerView extends LinearLayout
{
	/**
	 * Index 0 is empty, so indices 1 to 6 line up with the skill levels in the button tags.
	 */
	public static final String PLAYER_NAMES[] = new String[] {"","Angie","Billy","Charlie","Dorothy","Ernie","Freddie"};
	private MainActivity activity;
	
	public PlayComputerView(Context context,AttributeSet attrs) {
		super(context,attrs);
		activity = (MainActivity) context;
	}
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		AppLog.logInfo("PlayComputerView","init PlayComputerView");
		ImageView title = (ImageView) findViewById(R.id.image_title);
		title.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.showIntro(2);
			}
		});
		final PlayerProfile profile = activity.getPlayerProfile();
		final OnlineStats stats = activity.getUserProperties().getStore();
		Button button = (Button) findViewById(R.id.button_game_type);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DialogManager.showRoundTypeDialog(activity,activity.getComputerRoundTypes());
			}
		});
		int playIds[] = new int[] {
			R.id.button_play_computer_1,R.id.button_play_computer_2,R.id.button_play_computer_3,
			R.id.button_play_computer_4,R.id.button_play_computer_5,R.id.button_play_computer_6
		};
		for(int i=0; i<playIds.length; i++) {
			button = (Button) findViewById(playIds[i]);
			// Each tag must parse as an integer from 0 to 6, or parseInt or the name lookup below
			// throws.
			final int skill = Integer.parseInt(button.getTag().toString());
			if(skill > 1) {
				// For example, skill 3 is enabled only when the store contains
				// "user.COMP_SKILL.2". Skill 1 keeps its layout state.
				button.setEnabled(stats.contains("user."+Achievement.AchievementType.COMP_SKILL.name()+"."+(skill-1)));
			}
			button.setText(PLAYER_NAMES[skill]);
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Player players[] = new Player[2];
					// The human is always player 0 and is seated at the user's chosen face.
					players[0] = new Player(0,profile.getName(),Player.PlayerType.HUMAN_LOCAL,0,1500,
							profile.getUserId());
					players[0].setSeat(activity.getUserFace());
					// The computer's seat number equals its skill, and it carries 0 as its user
					// ID.
					players[1] = new Player(1,PLAYER_NAMES[skill],Player.PlayerType.COMPUTER,skill,1500,0L);
					players[1].setSeat(skill);
					activity.startGame(1,players,App.versionName);
				}
			});
		}
	}
}
