/*
 * Drives the online matchmaking screen. Its buttons pass connect, disconnect, propose/accept and
 * navigation requests to the hosting MainActivity. updateStatus reads the multiplayer service's
 * connection state and from it picks the enabled buttons, the status text and the status LED.
 * Later redraws go through requestStatusUpdate, which posts a message to StatusHandler so that
 * updateStatus runs on the thread that built the view, not on the caller's. The four LED drawables
 * are loaded once, and setStatus recognises the red one by reference to make it flash.
 */
package com.melmerel.word;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppLog;

import multiplayer.Multiplayer;

import java.util.Properties;

public class PlayOnlineView extends LinearLayout {

	private MainActivity activity;
	/**
	 * Created with the no-argument Handler constructor while the view is being built, so it is
	 * bound to that thread's Looper and every posted message is handled there.
	 */
	private StatusHandler handler = new StatusHandler();
	
	private Drawable redLed;
	private Drawable orangeLed;
	private Drawable greenLed;
	private Drawable offLed;
	
	/**
	 * The message contents are ignored; any message simply triggers a full status refresh.
	 */
	private class StatusHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {		
			updateStatus();
		}
	}

	public PlayOnlineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The inflating context must be the MainActivity itself, or this cast throws.
		activity = (MainActivity)context;
		
		// Kept as fields because setStatus compares statusIcon with redLed by identity to decide
		// on flashing.
		redLed = getResources().getDrawable(R.drawable.led_red);
		orangeLed = getResources().getDrawable(R.drawable.led_orange);
		greenLed = getResources().getDrawable(R.drawable.led_green);
		offLed = getResources().getDrawable(R.drawable.led_off);
	}
	
	public void onFinishInflate() {
		super.onFinishInflate();
		
		AppLog.logInfo("PlayOnlineView", "init PlayOnlineView");

		((ImageView)findViewById(R.id.image_title)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.showIntro(2);				
			}    				
		});				
		
		((Button)findViewById(R.id.button_play_online_help)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogManager.showMessageDialog(activity, null,
						R.drawable.twophones,
						activity.getString(R.string.play_online_help_text),
						LinearLayout.VERTICAL);
			}
		});

		((Button)findViewById(R.id.button_game_type)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogManager.showRoundTypeDialog(activity, activity.getOnlineRoundTypes());
			}
		});
		
		final Button connectButton = (Button)findViewById(R.id.button_connect);
		final Button disconnectButton = (Button)findViewById(R.id.button_disconnect);
		final Button acceptButton = (Button)findViewById(R.id.button_accept);
		final Button backButton = (Button)findViewById(R.id.button_back);
		final Button onlineGamesButton = (Button)findViewById(R.id.button_online_games);
		
		// For this one market name the online games entry point is hidden.
		if (App.marketName.equals("blackberry")) {
			onlineGamesButton.setVisibility(View.GONE);
		}

		connectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A player without a name is sent to the name dialog first; matchmaking starts
				// only once a name exists.
				if (!activity.getPlayerProfile().hasName()) {
					// Must set a name
					DialogManager.showNameDialog(activity, true);
				}
				else {
					// Connect to matchmaker
					activity.proposeOnlineGame();
				}
			}    				
		});	       		
		
		disconnectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.stopMatchmaking();
			}    				
		});	        

		acceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// One button serves two states: it proposes while the service waits for the user
				// to propose and accepts while it waits for the user to accept; in any other
				// state, or with no service, a click does nothing.
				if (activity.getMultiplayerService() != null) {
					if (activity.getMultiplayerService().getState() == Multiplayer.ConnectionState.WAITING_FOR_USER_PROPOSE) {
						activity.getMultiplayerService().proposeGame();
					}
					else if (activity.getMultiplayerService().getState() == Multiplayer.ConnectionState.WAITING_FOR_USER_ACCEPT) {
						activity.getMultiplayerService().acceptGame();
					}
				}								
			}    				
		});				

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.showIntro(2);			
			}    				
		});	
		
		onlineGamesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.showOnlineGames(1);			
			}    				
		});	        

		// Draws the initial status once the buttons are wired; later refreshes go through
		// requestStatusUpdate.
		updateStatus();			
	}


	/**
	 * Callable from any thread: Message.obtain takes a pooled message, and the empty message only
	 * wakes StatusHandler, which redraws on its own thread.
	 */
	public void requestStatusUpdate() {
		Message msg = Message.obtain();
		handler.sendMessage(msg);		
	}
	

	/**
	 * A button missing from the layout is skipped.
	 */
	private void setButtonsEnabled(boolean connect, boolean disconnect, boolean accept) {
		final Button connectButton = (Button)findViewById(R.id.button_connect);
		final Button disconnectButton = (Button)findViewById(R.id.button_disconnect);
		final Button acceptButton = (Button)findViewById(R.id.button_accept);

		if (connectButton!= null)
			connectButton.setEnabled(connect);		
		if (disconnectButton != null)
			disconnectButton.setEnabled(disconnect);
		if (acceptButton != null)
			acceptButton.setEnabled(accept);						
	}
	
	private void setStatus(String statusText, Drawable statusIcon) {
		TextView statusView = (TextView)findViewById(R.id.play_online_status_text); 
		if (statusView != null) {
			statusView.setText(statusText);			
		}		
		View ledView = findViewById(R.id.play_online_status_img);
		
		// Red is the only icon that animates: a repeating two-frame animation shows red for 600
		// ms, then off for 400 ms, giving a one-second blink; every other icon is set as a static
		// background.
		if (statusIcon==redLed) {
			// For flashing red use an animation
			AnimationDrawable animRed = new AnimationDrawable();
			animRed.addFrame(statusIcon,    600);
			animRed.addFrame(offLed, 400);
			animRed.setOneShot(false);	 
			ledView.setBackgroundDrawable(animRed);
			animRed.start();			
		}
		else {		
			ledView.setBackgroundDrawable(statusIcon);
		}		
	}
	
	/**
	 * Makes the status area open the expired dialog on click, but only for the exact string
	 * EXPIRED; any other id leaves the click listener as it was.
	 */
	private void bindExpiredAction(String mpfId) {
		View ledView = findViewById(R.id.play_online_status);
		
		if (ledView != null) {
			
			if (mpfId.equals("EXPIRED")) {
				ledView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						DialogManager.showExpiredDialog(activity);			
					}    				
				});				
			}
			
		}
	}
	
	/**
	 * With no service nothing changes, and a state not listed below returns before setStatus, so
	 * the previous status stays on screen.
	 */
	private void updateStatus() {
		String statusText = null;
		Drawable statusIcon = null;
		
		if (activity.getMultiplayerService() != null) {
			Multiplayer.ConnectionState matchState = activity.getMultiplayerService().getState();
			AppLog.logInfo("PlayOnlineView", "updatePlayOnline state=" + matchState);
			
			if (matchState == Multiplayer.ConnectionState.DISCONNECTED) {	
				
				Properties prop = activity.getServerProperties();

				// Checked apart from the message branches below, so the expired click action can
				// be bound alongside whichever status message is shown.
				if (prop!= null && prop.getProperty("mpf.i") != null && prop.getProperty("mpf.i").equals("EXPIRED")) {						
					bindExpiredAction("EXPIRED");
				}

				// Server messages take precedence over the plain disconnected status
				if (prop!= null && prop.getProperty("mpf.0") != null) {
					// mpf.0 locks all three buttons, while mpf.1 still lets the user connect; if
					// both are set, mpf.0 wins because it is tested first. Example: mpf.0 = "Down"
					// shows "Status: Down" with every button disabled.
					setButtonsEnabled(false, false, false);
					statusText = "Status: " + prop.getProperty("mpf.0");
				}
				else if (prop!= null && prop.getProperty("mpf.1") != null) {
					setButtonsEnabled(true, false, false);
					statusText = "Status: " + prop.getProperty("mpf.1");
				}
				else {
					// With no server properties connect stays disabled; with them and no message it is open.
					setButtonsEnabled(prop != null, false, false);
					statusText = "Status: Disconnected";
				}
				statusIcon = offLed; 				
			}
			else if (matchState == Multiplayer.ConnectionState.CONNECTING) { 	
				setButtonsEnabled(false, false, false);
				statusText = "Status: " + activity.getString(R.string.multiplayer_connecting);
				statusIcon = orangeLed; 
			}
			else if (matchState == Multiplayer.ConnectionState.CONNECTED ||
					matchState == Multiplayer.ConnectionState.WAITING_FOR_OPPONENT) { 	
				setButtonsEnabled(false, true, false);
				statusText = "Status: " + activity.getString(R.string.multiplayer_wait_available) ;
				statusIcon = greenLed; 
			}
			else if (matchState == Multiplayer.ConnectionState.WAITING_FOR_USER_PROPOSE ||
					matchState == Multiplayer.ConnectionState.WAITING_FOR_USER_ACCEPT) { 
				// These found-opponent states are the only ones that enable accept, matching the
				// two states the accept handler acts on.
				setButtonsEnabled(false, true, true);
				statusText = "Status: " + activity.getString(R.string.multiplayer_found_notification) ;
				statusIcon = redLed; 
			}
			else if (matchState == Multiplayer.ConnectionState.WAITING_FOR_ACCEPT ||
					matchState == Multiplayer.ConnectionState.WAITING_FOR_CONFIRM) { 
				setButtonsEnabled(false, true, false);
				statusText = "Status: " + activity.getString(R.string.multiplayer_wait_response) ;
				statusIcon = redLed; 
			}
			else if (matchState == Multiplayer.ConnectionState.WAITING_FOR_START) { 
				// Once the game is about to start, disconnect is disabled too, so no button is
				// active.
				setButtonsEnabled(false, false, false);
				statusText = "Status: " + activity.getString(R.string.multiplayer_wait_start) ;
				statusIcon = redLed; 
			}		
			else {
				return;
			}			
		
			setStatus(statusText, statusIcon);		
		}
	}		
}
