/*
 * Fills in the help screen once its layout is inflated. It builds a recent-changes list that marks
 * each entry against the installed version, loads the help page into a WebView, and wires buttons
 * that open the web page and the store listing through the activity's UriFactory. It also sets the
 * version line, a hidden tap target for the debug dialog and a back button. The host context must
 * be MainActivity, because the constructor casts it.
 */
package com.melmerel.word;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.UriFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelpView extends LinearLayout
{
	/**
	 * Matches an optional v or V, a run of digits and dots, then a colon. Group 1 holds the
	 * version: "v1.4: faster dictionary" yields "1.4".
	 */
	private final Pattern versionPattern = Pattern.compile("[v|V]?([\\d\\.]+):.*");
	private MainActivity activity;
	
	public HelpView(Context context,AttributeSet attrs) {
		super(context,attrs);	
		activity = (MainActivity) context;
	}
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		final UriFactory uriFactory = activity.getWebLinks();
		//
		// recent changes, ticked when included in this version
		TextView changes = (TextView) findViewById(R.id.helpRecentChanges);
		// The changes arrive as one string with entries separated by '|'. When the view is absent
		// or the string is empty, the section keeps its layout state.
		if(changes != null && !TextUtils.isEmpty(activity.getRecentChanges())) {
			// Clears any layout text first so only the generated list shows.
			changes.setText(null);
			changes.append(Html.fromHtml("<b>Recent Changes:</b>"));
			String changesPlain = activity.getRecentChanges();
			for(String change : changesPlain.split("\\|")) {
				changes.append("\n");
				Matcher changeMatcher = versionPattern.matcher(change);
				if(changeMatcher.matches()) {
					String changeVersion = changeMatcher.group(1);
					// Versions are compared as strings. With "1.4" installed, a "1.3" entry gets a
					// tick and a "1.5" entry gets a cross; entries without a version prefix get no
					// mark.
					changes.append(changeVersion.compareTo(App.versionName) <= 0 ? "\u2713 " : "\u2717 ");
				}
				changes.append(change);
			}
			changes.setVisibility(View.VISIBLE);
		}
		//
		// webpage
		WebView webview = (WebView) findViewById(R.id.helpWebView);
		// The page URL comes from a string resource, not from the UriFactory.
		webview.loadUrl(activity.getResources().getString(R.string.help_file));
		//
		// buttons
		final Button webpageButton = (Button) findViewById(R.id.buttonShowWebPage);
		webpageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.showUri("/webpage",uriFactory.webpageUri());
			}
		});
		Button appButton = (Button) findViewById(R.id.buttonShowThisApp);
		// Without a store link for this package, the app button and the rating text are both
		// hidden; the listener below is still attached.
		if(uriFactory.marketAppUri(activity.getPackageName()) == null) {
			appButton.setVisibility(View.GONE);
			findViewById(R.id.helpRating).setVisibility(View.GONE);
		}
		appButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.showUri("/marketapp-"+activity.getPackageName(),uriFactory.marketAppUri(activity.getPackageName()));
			}
		});
		TextView copyright = (TextView) findViewById(R.id.helpCopyright);
		// Name, version and market name are the App statics set in App.onCreate.
		copyright.setText(App.appName+" v"+App.versionName+"-"+App.marketName+"\nCopyright 2011-2013 Sample Studio");
		//
		// hidden debug
		TextView helpDebug = (TextView) findViewById(R.id.helpDebug);
		helpDebug.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DialogManager.showDebugDialog(activity);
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
