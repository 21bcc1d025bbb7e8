// Stands in for the phone (see the class comment): runs the app under Robolectric for the start script.
package stubs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.melmerel.mpserver.MultiplayerService;
import com.melmerel.word.MainActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the phone: it runs the app (App, MainActivity and the MultiplayerService it binds)
 * on Robolectric's Android classes and does no more than a phone does. It holds the display
 * (windows drawn each frame, SurfaceViews given a surface, web pages shown), the keys, the touch
 * screen, a browser and a store for the links the app opens, and the settings a phone keeps, which
 * point the app at this machine's stand-in servers (-Dword.server or WORD_SERVER, else SERVER).
 * The user's actions come one a line from a script file (the argument) or standard input:
 *   tap ID | type ID TEXT | key back|menu|enter|del|LETTER | menu N | touch X Y | wait MS | show | shot FILE.png
 *   | notification
 * Time passes for the app only in wait, as the user lets it. Lines starting with # are comments.
 * The user's data lives in the sandbox's memory only, so each start is a new user on a new phone;
 * after the app closes, time passes in wait with it closed (its service runs on), and the next
 * other action opens it again with the data it stored. The notifications the app posts show as
 * they come; notification taps the newest, as the user would on the phone.
 */
public class Launcher {
	/** The stand-in servers on this machine, as the phone's stored settings would name them. */
	static final String SERVER = "http://127.0.0.1:8765/";
	static final String ASSETS = "file:///android_asset/";

	public static void main(String[] args) {
		if (args.length > 0) {
			System.setProperty("launcher.script", args[0]);
		}
		// Robolectric builds the Android classes in a sandbox that JUnit's runner sets up.
		Result result = new JUnitCore().run(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("launcher failed: " + failure.getMessage());
			System.err.println(failure.getTrace());
		}
		// The app's threads (draw loops, connections) would keep the JVM alive after the script.
		System.exit(result.wasSuccessful() && !Boolean.getBoolean("launcher.failed") ? 0 : 1);
	}

	/** A SurfaceView's surface: what the app draws is kept as the screen's layer at the view's place. */
	@Implements(SurfaceView.class)
	public static class ShadowSurface extends ShadowSurfaceView {
		final Holder holder = new Holder();

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** The web engine's view takes the room its layout gives it, as on a phone (see drawPage). */
	@Implements(WebView.class)
	public static class ShadowWeb extends ShadowWebView {
		@RealObject WebView view;

		@Implementation
		protected void onMeasure(int widthSpec, int heightSpec) {
			reflector(ViewCalls.class, view).setMeasuredDimension(View.getDefaultSize(0, widthSpec), View.getDefaultSize(0, heightSpec));
		}

		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			return reflector(ViewCalls.class, view).setFrame(left, top, right, bottom);
		}
	}

	@ForType(View.class)
	interface ViewCalls {
		void setMeasuredDimension(int width, int height);

		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	static class Holder implements SurfaceHolder {
		final List<Callback> callbacks = new CopyOnWriteArrayList<>();
		int format = PixelFormat.OPAQUE;
		Bitmap drawing;
		volatile Bitmap shown;

		public void addCallback(Callback callback) { callbacks.add(callback); }
		public void removeCallback(Callback callback) { callbacks.remove(callback); }
		/**
		 * This is always false, even while surfaceCreated runs from updateSurfaces, where a
		 * phone's SurfaceView holder answers true while those callbacks are being made.
		 */
		public boolean isCreating() { return false; }
		public void setType(int type) { }
		/**
		 * The fixed-size, layout-size and keep-screen-on requests are ignored here. The surface
		 * always takes the view's laid-out size in updateSurfaces, where on a phone setFixedSize
		 * sets the buffer's size and setKeepScreenOn keeps the display on.
		 */
		public void setFixedSize(int width, int height) { }
		public void setSizeFromLayout() { }
		public void setFormat(int format) { this.format = format; }
		public void setKeepScreenOn(boolean screenOn) { }
		/**
		 * There is never a Surface object here, even while drawing works, where a phone's holder
		 * returns the SurfaceView's Surface.
		 */
		public Surface getSurface() { return null; }
		public Canvas lockCanvas() { return lockCanvas(null); }

		/** Null while there is no surface, as on a phone. */
		public synchronized Canvas lockCanvas(Rect dirty) {
			// The dirty rectangle is ignored and the canvas covers the whole surface, where on a
			// phone the canvas is clipped to it and the rectangle is updated with the area to
			// redraw.
			return drawing == null ? null : new Canvas(drawing);
		}

		/** What was drawn shows at once: the display composites the latest posted frame. */
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			shown = drawing == null ? null : drawing.copy(Bitmap.Config.ARGB_8888, false);
		}

		public synchronized Rect getSurfaceFrame() {
			return drawing == null ? new Rect() : new Rect(0, 0, drawing.getWidth(), drawing.getHeight());
		}

		synchronized void create(int width, int height) {
			drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// An opaque surface starts black, a translucent one clear.
			drawing.eraseColor(format == PixelFormat.OPAQUE ? Color.BLACK : Color.TRANSPARENT);
			shown = drawing.copy(Bitmap.Config.ARGB_8888, false);
		}

		synchronized void destroy() {
			drawing = shown = null;
		}
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = { ShadowSurface.class, ShadowWeb.class })
	public static class Phone {
		ActivityController<MainActivity> controller;
		MultiplayerService service;
		/** The SurfaceViews that have a surface now, with its size. */
		final Map<SurfaceView, Rect> surfaces = new IdentityHashMap<>();
		int toasts;
		final Map<Notification, Boolean> notificationsSeen = new IdentityHashMap<>();
		int analyticsLines;
		boolean focused;
		boolean failed;

		@Test
		public void session() throws Exception {
			// View animations run as on a phone: on the frames the display draws (see frame()).
			ShadowView.setUseRealViewAnimations(true);
			Application app = RuntimeEnvironment.getApplication();
			// Google Analytics logs each hit, with its parameters, at debug level.
			ShadowLog.setLoggable("GAv4", Log.DEBUG);
			// A phone's preferences hold whatever the app stored there. Here each run starts with
			// both servers set to word.server, else WORD_SERVER, else SERVER.
			String server = System.getProperty("word.server", System.getenv().getOrDefault("WORD_SERVER", SERVER));
			app.getSharedPreferences("preferences", 0).edit()
				.putString("scoreServer", server).putString("secureServer", server).commit();
			installBrowserAndStore(app);
			// A phone has a notification sound that plays for a third of a second.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(300, 0));

			// The system creates the service on the first bind and hands its binder to whoever binds.
			Intent serviceIntent = new Intent(app, MultiplayerService.class);
			service = Robolectric.buildService(MultiplayerService.class, serviceIntent).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
				new ComponentName(app, MultiplayerService.class), service.onBind(serviceIntent));

			controller = Robolectric.buildActivity(MainActivity.class).setup();
			settle();
			System.out.println("started " + activity().getLocalClassName());

			String script = System.getProperty("launcher.script");
			BufferedReader in = new BufferedReader(script == null ? new InputStreamReader(System.in) : new FileReader(script));
			for (String line; (line = in.readLine()) != null; ) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				try {
					System.out.println(line + ": " + run(line.split("\\s+", 3)));
					// What the app does in answer, on its main looper, counts with the command.
					settle();
				} catch (Throwable e) {
					failed = true;
					System.out.println(line + ": FAILED " + e);
					e.printStackTrace();
				}
				report();
			}
			System.setProperty("launcher.failed", Boolean.toString(failed));
		}

		Activity activity() {
			return controller.get();
		}

		/** A phone has a browser for web pages and a store for market links. */
		void installBrowserAndStore(Application app) {
			ShadowPackageManager pm = shadowOf(app.getPackageManager());
			String[][] apps = { { "phone.browser", "http", "https" }, { "phone.store", "market" } };
			for (String[] entry : apps) {
				ComponentName component = new ComponentName(entry[0], entry[0] + ".Main");
				pm.addActivityIfNotPresent(component);
				IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				for (int i = 1; i < entry.length; i++) {
					filter.addDataScheme(entry[i]);
				}
				pm.addIntentFilterForActivity(component, filter);
			}
		}

		String run(String[] cmd) throws Exception {
			if ((activity().isFinishing() || activity().isDestroyed()) && !cmd[0].equals("wait") && !cmd[0].equals("notification")) {
				// from the phone's launcher
				reopen(null);
			}
			switch (cmd[0]) {
			case "tap": return tap(cmd[1]);
			case "type": return type(cmd[1], cmd.length > 2 ? cmd[2] : "");
			case "key": return key(cmd[1]);
			case "menu": return menu(Integer.parseInt(cmd[1]));
			case "touch": return touch(Float.parseFloat(cmd[1]), Float.parseFloat(cmd[2]));
			case "wait": return waitFor(Long.parseLong(cmd[1]));
			case "show": return show();
			case "shot": return shot(cmd[1]);
			case "notification": return notification();
			default: throw new IllegalArgumentException("unknown command");
			}
		}

		/** The windows on the screen, bottom first: the activity, then dialogs and popups. */
		List<View> windows() {
			List<View> shown = new ArrayList<>();
			for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
				if (root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE) {
					shown.add(root);
				}
			}
			return shown;
		}

		View top() {
			List<View> windows = windows();
			return windows.get(windows.size() - 1);
		}

		/** The shown view with that id, in the top window first (an open dialog before the screen). */
		View find(String name) {
			Activity activity = activity();
			int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
			if (id == 0) {
				id = activity.getResources().getIdentifier(name, "id", "android");
			}
			List<View> windows = windows();
			for (int i = windows.size() - 1; i >= 0 && id != 0; i--) {
				for (View view : collect(windows.get(i), View.class, new ArrayList<>())) {
					if (view.getId() == id) {
						return view;
					}
				}
			}
			throw new IllegalArgumentException(name + " is not on the screen");
		}

		/** A finger on the view's middle, after scrolling it into sight as the user would. */
		String tap(String name) throws IOException {
			View view = find(name);
			view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
			settle();
			int[] at = new int[2];
			view.getLocationInWindow(at);
			Rect window = place(view.getRootView());
			touch(window.left + at[0] + view.getWidth() / 2f, window.top + at[1] + view.getHeight() / 2f);
			return "tapped " + describe(view);
		}

		/** The finger goes down and up at that place; the top window takes it, as a dialog would. */
		String touch(float screenX, float screenY) {
			View window = top();
			Rect place = place(window);
			float x = screenX - place.left;
			float y = screenY - place.top;
			long down = SystemClock.uptimeMillis();
			// The finger goes down and up at once at the same spot, with no move events between
			// them, so a long press or a drag never reaches the app the way it would on a phone.
			MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
			window.dispatchTouchEvent(event);
			event.recycle();
			event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
			window.dispatchTouchEvent(event);
			event.recycle();
			return "touched";
		}

		/**
		 * The keyboard commits the text into the field the user focused, as a soft keyboard does:
		 * the view with that id, or the first text field in it.
		 */
		String type(String name, String text) {
			View view = find(name);
			for (View field : collect(view, View.class, new ArrayList<>())) {
				if (field.onCheckIsTextEditor()) {
					view = field;
					break;
				}
			}
			if (!view.onCheckIsTextEditor()) {
				throw new IllegalArgumentException(name + " takes no text");
			}
			view.requestFocus();
			view.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
			return "typed into " + describe(view);
		}

		/** Key presses go to the focused window: an open dialog, else the activity. */
		String key(String name) {
			String code = name.equalsIgnoreCase("del") ? "DEL" : name.toUpperCase();
			int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + code);
			if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
				throw new IllegalArgumentException("no key " + name);
			}
			View window = top();
			long down = SystemClock.uptimeMillis();
			boolean handled = window.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0));
			handled |= window.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
			return "pressed " + name + (handled ? "" : " (not handled)");
		}

		/** The options menu as the phone's menu key builds it; item N (from 0) is chosen. */
		String menu(int index) {
			Activity activity = activity();
			// A new menu is built on every menu command, so onCreatePanelMenu runs each time,
			// where a phone keeps the menu it built and only prepares it again until it is
			// invalidated.
			MenuBuilder menu = new MenuBuilder(activity);
			if (!activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
					|| !activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
				return "no menu";
			}
			List<MenuItem> items = new ArrayList<>();
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).isVisible()) {
					items.add(menu.getItem(i));
				}
			}
			MenuItem item = items.get(index);
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			return "chose " + item.getTitle();
		}

		/**
		 * Time passes for the app in small steps: its main looper runs what falls due, and between
		 * steps its own threads (drawing, network) get the same time for real.
		 */
		String waitFor(long millis) throws Exception {
			// Time moves in 16 ms steps, about one frame at 60 Hz, rather than continuously as on
			// a phone. Anything scheduled falls due at the end of the step that holds it, so a 20
			// ms delay runs after 32 ms. Frames are drawn only when a window is dirty.
			final long step = 16;
			for (long left = millis; left > 0; left -= step) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, left)));
				updateSurfaces();
				if (windows().stream().anyMatch(View::isDirty)) {
					frame();
				}
				Thread.sleep(Math.min(step, left));
				if (activity().isFinishing() && !activity().isDestroyed()) {
					break;
				}
			}
			return "waited";
		}

		/** The user opens the app again, with the intent that starts it; its stored data stays. */
		void reopen(Intent intent) throws IOException {
			controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
			settle();
			System.out.println("started " + activity().getLocalClassName() + " again");
		}

		/**
		 * A finger on the newest notification: its content intent starts the app, or reaches the open
		 * app as a new intent, and an auto-cancel notification goes away.
		 */
		String notification() throws IOException {
			Application app = RuntimeEnvironment.getApplication();
			NotificationManager manager = app.getSystemService(NotificationManager.class);
			StatusBarNotification newest = null;
			for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
				if (newest == null || posted.getNotification().when >= newest.getNotification().when) {
					newest = posted;
				}
			}
			if (newest == null) {
				throw new IllegalStateException("no notification");
			}
			Notification tapped = newest.getNotification();
			if ((tapped.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
				manager.cancel(newest.getTag(), newest.getId());
			}
			Intent intent = shadowOf(tapped.contentIntent).getSavedIntent();
			if (activity().isDestroyed()) {
				reopen(intent);
			} else {
				controller.newIntent(intent);
			}
			return "tapped " + intent.getAction();
		}

		String show() {
			StringBuilder out = new StringBuilder();
			for (View window : windows()) {
				out.append(window == activity().getWindow().getDecorView() ? "\n  [screen]" : "\n  [dialog]");
				for (View view : collect(window, View.class, new ArrayList<>())) {
					String line = describe(view);
					if (!line.isEmpty()) {
						out.append("\n    ").append(line);
					}
				}
			}
			return out.toString();
		}

		/** The view's id name and text, what the user can read of it; empty when it has neither. */
		String describe(View view) {
			String text = "";
			if (view.getId() != View.NO_ID && view.getId() > 0) {
				try {
					text = view.getResources().getResourceEntryName(view.getId());
				} catch (RuntimeException e) {
					// an id made at run time has no name
				}
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				text += (text.isEmpty() ? "" : " ") + "\"" + ((TextView) view).getText().toString().replace("\n", "\\n") + "\"";
			}
			if (view instanceof Checkable && !text.isEmpty()) {
				text += ((Checkable) view).isChecked() ? " [x]" : " [ ]";
			}
			return text;
		}

		String shot(String file) throws Exception {
			Bitmap screen = frame();
			try (OutputStream out = new FileOutputStream(file)) {
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			return "saved " + screen.getWidth() + "x" + screen.getHeight();
		}

		/**
		 * The display draws a frame: each window at its place, its surfaces over it, a dim behind
		 * dialogs. Drawing is also what moves the app's view animations on, as on a phone.
		 */
		Bitmap frame() throws IOException {
			DisplayMetrics display = activity().getResources().getDisplayMetrics();
			Bitmap screen = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(screen);
			canvas.drawColor(Color.BLACK);
			int[] at = new int[2];
			for (View window : windows()) {
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
				if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
					canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
				}
				// Animations run on the frame's drawing time, which the phone's ViewRootImpl sets as it draws.
				ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
				Rect place = place(window);
				canvas.save();
				canvas.translate(place.left, place.top);
				window.draw(canvas);
				for (WebView view : collect(window, WebView.class, new ArrayList<>())) {
					drawPage(view, canvas);
				}
				for (SurfaceView view : surfaces.keySet()) {
					Bitmap layer = holder(view).shown;
					if (layer != null && view.getRootView() == window) {
						view.getLocationInWindow(at);
						canvas.drawBitmap(layer, at[0], at[1], null);
					}
				}
				canvas.restore();
			}
			return screen;
		}

		/** Where the window manager puts a window: by its gravity on the screen, a dialog in the middle. */
		Rect place(View window) {
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
			DisplayMetrics screen = window.getResources().getDisplayMetrics();
			Rect at = new Rect();
			// Windows are placed on the whole screen by gravity and offset alone. No status or
			// navigation bar takes room, as it would on a phone.
			Gravity.apply(params.gravity, window.getWidth(), window.getHeight(),
				new Rect(0, 0, screen.widthPixels, screen.heightPixels), params.x, params.y, at);
			return at;
		}

		Holder holder(SurfaceView view) {
			return ((ShadowSurface) Shadow.extract(view)).holder;
		}

		/**
		 * A SurfaceView gets its surface once it is laid out and shown, a new size when its size
		 * changes, and loses it when it leaves the screen, as the phone's window system does.
		 */
		void updateSurfaces() {
			Map<SurfaceView, Rect> now = new IdentityHashMap<>();
			for (View window : windows()) {
				for (SurfaceView view : collect(window, SurfaceView.class, new ArrayList<>())) {
					now.put(view, new Rect(0, 0, view.getWidth(), view.getHeight()));
				}
			}
			for (Map.Entry<SurfaceView, Rect> entry : new ArrayList<>(surfaces.entrySet())) {
				if (!now.containsKey(entry.getKey())) {
					surfaces.remove(entry.getKey());
					Holder holder = holder(entry.getKey());
					for (SurfaceHolder.Callback callback : holder.callbacks) {
						callback.surfaceDestroyed(holder);
					}
					holder.destroy();
				}
			}
			for (Map.Entry<SurfaceView, Rect> entry : now.entrySet()) {
				Rect size = entry.getValue();
				Rect before = surfaces.put(entry.getKey(), size);
				if (size.equals(before)) {
					continue;
				}
				Holder holder = holder(entry.getKey());
				holder.create(size.width(), size.height());
				for (SurfaceHolder.Callback callback : holder.callbacks) {
					if (before == null) {
						callback.surfaceCreated(holder);
					}
					callback.surfaceChanged(holder, holder.format, size.width(), size.height());
				}
			}
		}

		/** The shown views of that kind under view, laid out (not of size 0). */
		<T extends View> List<T> collect(View view, Class<T> type, List<T> found) {
			if (view.isShown() && type.isInstance(view) && view.getWidth() > 0 && view.getHeight() > 0) {
				found.add(type.cast(view));
			}
			if (view.isShown() && view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					collect(((ViewGroup) view).getChildAt(i), type, found);
				}
			}
			return found;
		}

		/** The phone's web engine at its simplest: a page from the app's assets shows as its text. */
		void drawPage(WebView view, Canvas canvas) throws IOException {
			String url = shadowOf(view).getLastLoadedUrl();
			// Any page outside the assets draws nothing. An asset page shows only its text, in 14
			// sp type with 8 pixel margins and no images, styles or scripts, where a phone's web
			// engine renders the whole page.
			if (url == null || !url.startsWith(ASSETS)) {
				return;
			}
			String html;
			try (InputStream in = view.getContext().getAssets().open(url.substring(ASSETS.length()))) {
				html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			Spanned text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
			TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(14 * view.getResources().getDisplayMetrics().scaledDensity);
			int[] at = new int[2];
			view.getLocationInWindow(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
			canvas.drawColor(Color.WHITE);
			canvas.translate(8, 8 - view.getScrollY());
			StaticLayout.Builder.obtain(text, 0, text.length(), paint, view.getWidth() - 16).build().draw(canvas);
			canvas.restore();
		}

		/**
		 * Runs what the app posted, then does what the phone does in answer: surfaces, the
		 * service the app starts, and closing the app once it finishes.
		 */
		void settle() throws IOException {
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			looper.idle();
			// The activity's window has the focus while no dialog or popup is over it.
			if (!activity().isFinishing() && focused != (top() == activity().getWindow().getDecorView())) {
				focused = !focused;
				controller.windowFocusChanged(focused);
			}
			updateSurfaces();
			frame();
			looper.idle();
			for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
				// Every start request gets flags 0 and start id 1, where Android gives each start
				// of a service a new id.
				service.onStartCommand(started, 0, 1);
			}
			if (activity().isFinishing() && !activity().isDestroyed()) {
				controller.pause().stop().destroy();
				updateSurfaces();
				System.out.println("the app closed");
			}
		}

		/** What the phone shows besides the app: toasts, and pages opened in the browser or store. */
		void report() {
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			}
			NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
			for (Notification posted : shadowOf(manager).getAllNotifications()) {
				if (notificationsSeen.put(posted, true) == null) {
					System.out.println("  notification: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
				}
			}
			for (Intent opened; (opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				System.out.println("  opens: " + (opened.getData() != null ? opened.getData() : opened.getComponent()));
			}
			// The system destroys a finished activity; what it sends on the way out shows in the log.
			if (activity().isFinishing() && !activity().isDestroyed()) {
				controller.pause().stop().destroy();
			}
			List<ShadowLog.LogItem> analytics = ShadowLog.getLogsForTag("GAv4");
			for (; analyticsLines < analytics.size(); analyticsLines++) {
				String line = analytics.get(analyticsLines).msg;
				if (line.startsWith("Hit delivery requested") || line.startsWith("Dispatching local hits")) {
					System.out.println("  analytics: " + line);
				}
			}
		}
	}
}
