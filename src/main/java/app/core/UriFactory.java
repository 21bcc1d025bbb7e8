/*
 * Builds Uris for the app's web, store and score pages from string resources. The ranking and
 * hiscore Uris fill a format resource with a fixed score server address, the app name and the user
 * id.
 */
package app.core;

import android.content.Context;
import android.net.Uri;

import com.melmerel.word.R;

public class UriFactory {
    private final Context context;

    public UriFactory(Context c) {
        context = c;
    }

    public Uri homepageUri() {
        return Uri.parse(context.getString(R.string.homepage_uri));
    }

	public Uri marketAppUri(String marketRef) {
        // The market reference fills the placeholder in the format resource.
        String s = context.getString(R.string.market_app_uri_mf, marketRef);
        return s == null ? null : Uri.parse(s);
    }

	public Uri marketMoreUri() {
        String s = context.getString(R.string.market_more_uri);
        return s == null ? null : Uri.parse(s);
    }

    public Uri webpageUri() {
        return Uri.parse(context.getString(R.string.webpage_uri));
    }

    public Uri rankingUri(long userid) {
        // A user id of 42 is passed to the format as the string "42".
        return Uri.parse(context.getString(
        	R.string.ranking_uri_mf,
        	"https://scores.example/",
        	"word_a",
        	String.valueOf(userid)
        ));
    }
    
    public Uri hiscoreUri(long userid) {
        return Uri.parse(context.getString(
        	R.string.hiscore_uri_mf,
        	"https://scores.example/",
        	"word_a",
        	String.valueOf(userid)
        ));
    }
}
