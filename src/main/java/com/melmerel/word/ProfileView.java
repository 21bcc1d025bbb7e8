/*
 * Builds the profile screen from MainActivity data: player name and face, the single-player score
 * summary, online play counts with a star-rating image, and a grid of earned achievement icons
 * that open detail dialogs. The star and achievement drawables are looked up by name at run time,
 * and items with no matching drawable are left out. faceIcons is shared by FaceAdapter and
 * updatePlayerInfo, and face numbers index into it.
 */
package com.melmerel.word;

import app.data.OnlineStats;
import app.hiscore.PlayerProfile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.core.AppLog;

import app.game.Achievement;

import java.text.MessageFormat;
import java.util.List;

public class ProfileView extends LinearLayout {
	private MainActivity activity;
	
	// Icons for online play
	public static int faceIcons[] = {
		R.drawable.face0,
		R.drawable.face1,
		R.drawable.face2,
		R.drawable.face3,
		R.drawable.face4,
		R.drawable.face5,
		R.drawable.face6
	};

	/**
	 * Reuses the normal row for the drop-down list too and puts the face icon for each position
	 * left of the item text, so item positions must line up with faceIcons.
	 */
	public static class FaceAdapter extends ArrayAdapter<String> {

		public FaceAdapter(Context context, int textViewResourceId,
				String[] items) {
			super(context, textViewResourceId, items);
		}

	    @Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	        return getView(position, convertView, parent);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	TextView v = (TextView) super.getView(position, convertView, parent);
	        v.setCompoundDrawablesWithIntrinsicBounds(faceIcons[position], 0, 0, 0);
	        return v;
	    }
	}
	
	public ProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (MainActivity)context;
	}
	
	/**
	 * Fetches this achievement's stored progress string so the dialog can show it with the
	 * achievement.
	 */
	private void showAchievement(Achievement achievement) {
		String progress = activity.getUserProperties().getStoredValue(achievement);
		DialogManager.showAchievementDialog(activity, achievement, false, progress);
	}
		
	public void onFinishInflate() {
		super.onFinishInflate();

		AppLog.logInfo("ProfileView", "init ProfileView");
				
		Button backButton = (Button)findViewById(R.id.button_back);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.showIntro(2);				
			}    				
		});				
		
		((ImageView)findViewById(R.id.image_title)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.showIntro(2);				
			}    				
		});				
		
		Button editNameButton = (Button)findViewById(R.id.button_edit_name);
		
		editNameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogManager.showNameDialog(activity, true);				
			}    				
		});				

		final OnlineStats userStats = activity.getUserProperties().getStore();

		updatePlayerInfo();

		final TextView singleStatsView = ((TextView)findViewById(R.id.profile_single_stats));
		
		final int totalScore = activity.getTotalScore();
		String statsText = null;
		
		// Example: a total of 120 shows "120" on one line and the score summary in parentheses on
		// the next; a total of 0 or less shows the bare number.
		if (totalScore > 0) {
			String scoreString = activity.getScoreSummary();
			statsText = String.valueOf(totalScore) + "\n(" + scoreString + ")";
		}
		else {
			statsText =  String.valueOf(totalScore);
		}
		
		singleStatsView.setText(statsText);
		
		// With no online store, the online stats and star views keep their layout contents; each
		// counter defaults to 0 when its key is missing.
		if (userStats != null) {
			((TextView)findViewById(R.id.profile_online_stats)).
				setText("Played " + userStats.getInt("user.pld", 0) + "\n" +
						"Won " + userStats.getInt("user.won", 0) + "  Drawn " + 
						userStats.getInt("user.drawn", 0)) ;
			
			// The star count picks the drawable name, e.g. 3 stars gives achieve_star3;
			// getIdentifier returns 0 when no such drawable exists, and then the rating label and
			// image stay unset.
			String img = MessageFormat.format("achieve_star{0}", Integer.valueOf(userStats.getInt("user.stars", 0)));
			int resId = getResources().getIdentifier(img, "drawable", activity.getPackageName());
			if (resId > 0) {
				((TextView)findViewById(R.id.profile_online_stars_text)).setText("Current\nRating");
				((ImageView)findViewById(R.id.profile_online_stars)).setImageResource(resId);
			}		
		}
		
		final TableLayout achieveTable = (TableLayout)findViewById(R.id.achieve_table);
		ViewGroup row = null;
				
		int cellNo = 0;
		int skip = 0;
		
		List<Achievement> achievements = activity.getUserProperties().getEarnedItems();
		
		for (final Achievement achievement : achievements) {			
			// The achievement key doubles as a drawable name; achievements with no matching
			// drawable are skipped and do not count toward the row layout.
			int resId = getResources().getIdentifier(achievement.getKey(), "drawable", activity.getPackageName());
			if (resId > 0) {
				ImageView img = new ImageView(activity);
				img.setImageResource(resId);
				img.setPadding(3, 3, 3, 0);
				img.setClickable(true);
				img.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showAchievement(achievement);				
					}    				
				});				
				
				// Start a new row every 6 icons
				cellNo++;
				// cellNo counts placed icons and skip counts rows made. Icon 1 exceeds 0 and opens
				// row one, icons 2 to 6 do not exceed 6, and icon 7 exceeds 6 and opens row two,
				// giving rows of six.
				if (cellNo > skip*6) {
					row = new TableRow(activity);
					achieveTable.addView(row);
					skip++;
				}
				
				if (row != null) {
					row.addView(img);
				}				
			}			
		}		
	}	
	
    /**
     * Public so the name and face can be redrawn after the first inflation; getUserFace must
     * return an index into faceIcons.
     */
    public void updatePlayerInfo() {
    	PlayerProfile profile = activity.getPlayerProfile();
    	
		((TextView)findViewById(R.id.text_player_name)).setText(profile.getName());
		
		int faceNo = activity.getUserFace();
		((ImageView)findViewById(R.id.image_player_face)).setBackgroundResource(faceIcons[faceNo]);    		
    }
}
