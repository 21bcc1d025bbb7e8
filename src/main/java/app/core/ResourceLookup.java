/*
 * Maps names to the app's own resources by building a resource name and asking
 * Resources.getIdentifier for it, then returns the opened stream, drawable or string. open serves
 * raw files for the ResourceOpener interface. The other lookups return null when no resource has
 * the built name.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import app.game.ResourceOpener;

import java.io.BufferedInputStream;
import java.io.IOException;

// ResourceOpener that looks up resources built into the app,
// such as raw files and the drawables for each player's face.
public class ResourceLookup implements ResourceOpener {
	private Context context;

	public ResourceLookup(Context context) {
		this.context = context;
	}

	// Opens the named file from the raw resources
	@Override
	public BufferedInputStream open(String name) throws IOException {
		Resources resources = context.getResources();
		
		int dpos = name.lastIndexOf(".");
		// "words.txt" becomes "words". A name whose only dot is its first character, such as
		// ".cfg", is kept whole.
		String resName = dpos > 0 ? name.substring(0, dpos) : name; // strip off the extension
		
		int resId = resources.getIdentifier(resName, "raw", context.getPackageName());
		
		// getIdentifier returns 0 for an unknown name, and open turns that into an IOException.
		if (resId == 0) {
			throw new IOException("Can't find resource " + resName);
		} else {
			return new BufferedInputStream(resources.openRawResource(resId), 32768);
		}
	}
	
	public Drawable getFaceDrawable(int index) {
		// Index 3 looks up the drawable named "face3".
		int id = context.getResources().getIdentifier("face" + index, "drawable", context.getPackageName());
		
		if (id != 0) {
			return context.getResources().getDrawable(id);
		} else {
			return null;
		}
	}
	
	public String getRoundtypeText(String prefix, int value) {
		// Prefix "x" and value 2 look up the string "roundtype_x_2".
		int id = context.getResources().getIdentifier("roundtype_" + prefix + "_" + value, "string", context.getPackageName());
		
		if (id != 0) {
			return context.getResources().getString(id);
		} else {
			return null;
		}
	}
	
	public Drawable getRoundtypeDrawable(String name) {
		int id = context.getResources().getIdentifier("roundtype_" + name, "drawable", context.getPackageName());
		
		if (id != 0) {
			return context.getResources().getDrawable(id);
		} else {
			return null;
		}
	}
	
	public String getRoundtypeString(String name) {
		int id = context.getResources().getIdentifier("roundtype_" + name, "string", context.getPackageName());
		
		if (id != 0) {
			return context.getResources().getString(id);
		} else {
			return null;
		}
	}
}
