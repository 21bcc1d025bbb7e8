/*
 * Wires the "more" screen once its layout is inflated. The homepage link, web page, web
 * high-scores and web rankings buttons open links from the activity's UriFactory; the last two
 * build their links from the player's user ID. The Facebook button loses its text on screens
 * smaller than large, and the more-apps button hides when there is no store link. The back button
 * returns to the intro.
 */
package com.melmerel.word;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.core.UriFactory;

import app.hiscore.PlayerProfile;

public class MoreView extends LinearLayout
{
	private MainActivity activity;
	
	public MoreView(Context context,AttributeSet attrs) {
		super(context,attrs);	
		activity = (MainActivity) context;
	}
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// Masking screenLayout gives the size class; large and xlarge count as large.
		boolean isLargeLayout = (activity.getResources().getConfiguration().screenLayout & 
				Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		final UriFactory uriFactory = activity.getWebLinks();
		final PlayerProfile profile = activity.getPlayerProfile();
		//
		// homepage
		findViewById(R.id.view_melmerel).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.showUri("/homepage",uriFactory.homepageUri());
			}
		});
		//
		// webpage stuff
		Button button = (Button) findViewById(R.id.button_view_web);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.showUri("/webpage",uriFactory.webpageUri());
			}
		});
		button = (Button) findViewById(R.id.button_web_highs);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The user ID is read from the profile at click time, not when the view is
				// inflated.
				activity.showUri("/webscores",uriFactory.hiscoreUri(profile.getUserId()));
			}
		});
		button = (Button) findViewById(R.id.button_web_rankings);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.showUri("/webrankings",uriFactory.rankingUri(profile.getUserId()));
			}
		});
		//
		// social buttons
		button = (Button) findViewById(R.id.button_facebook);
		if(!isLargeLayout) {
			// small screen, don't display text on button
			button.setText(null);
		}
		Button moreAppsButton = (Button) findViewById(R.id.button_more_apps);
		// The button is hidden, but the listener below is still attached.
		if(uriFactory.marketMoreUri() == null) {
			// no link to other apps available
			moreAppsButton.setVisibility(View.GONE);
		}
		moreAppsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.showUri("/marketapps",uriFactory.marketMoreUri());
			}
		});
		//
		// back button
		button = (Button) findViewById(R.id.button_back);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.showIntro(2);
			}
		});
	}
}
