/*
 * Public calls queue steps on the single worker thread, which keeps the state machine. Connecting
 * joins the lobby and picks an opponent; PROPOSE, ACCEPT and START then move both sides through
 * the waiting states to WAITING_FOR_START. A DECLINE, a timeout or the opponent leaving sends them
 * back to WAITING_FOR_OPPONENT. Each state change cancels the pending timeout and is posted to the
 * listener. Only sendMessage and the getters run off the worker, reading the volatile fields. With
 * no listener set, a found opponent, an incoming proposal or an agreed game raises a notification
 * instead, and the game waits for setListener.
 */
package com.melmerel.mpserver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.melmerel.word.R;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import multiplayer.LobbyMatchmaker;
import multiplayer.Multiplayer.ConnectionState;
import multiplayer.MultiplayerGame;
import multiplayer.MultiplayerListener;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * Online matchmaking and game messages over XMPP. Players log in anonymously and wait as occupants
 * of a chat room (the lobby); two of them agree on a game through chat messages whose subject names
 * the step (PROPOSE, ACCEPT, START, DECLINE), then leave the lobby and send game messages (no
 * subject) to each other. All Smack work and all state changes run on one worker thread, in the
 * order stanzas arrive; the listener is called on the main thread because it touches views.
 */
public class MultiplayerService extends Service {
	/**
	 * onBind returns it, so a client in the same process reaches the service object through
	 * getService.
	 */
	public class LocalBinder extends Binder {
		public MultiplayerService getService() {
			return MultiplayerService.this;
		}
	}

	private static final Logger LOGGER = Logger.getLogger(MultiplayerService.class.getName());

	/** A piece of work for the worker thread; whatever it throws ends the connection. */
	private interface Step {
		void run() throws Exception;
	}

	private final IBinder binder = new LocalBinder();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One thread runs the steps one at a time in the order they were queued, so the fields that
	 * are not volatile need no lock.
	 */
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "MultiplayerService");
		// Never keeps a launcher's process alive on its own.
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * volatile because the caller's threads and the main thread read these while the worker writes
	 * them.
	 */
	private volatile MultiplayerListener listener;
	private volatile ConnectionState state = ConnectionState.DISCONNECTED;
	private volatile XMPPTCPConnection connection;
	private volatile EntityBareJid opponent;

	private String host;
	private int port;
	private String domain;
	private String strategyClass;
	/**
	 * Milliseconds before an unanswered PROPOSE or ACCEPT is declined: 30 seconds unless set.
	 */
	private long maxProposalWait = 30000;
	private Uri sound;

	/**
	 * Used on the worker only; game is set by startMatchmaking before its step is queued.
	 */
	private MultiUserChat lobby;
	private LobbyMatchmaker matchmaker;
	private MultiplayerGame game;
	private MultiplayerGame opponentGame;
	/**
	 * Whether this side sent PROPOSE; backToLobby passes it to the listener.
	 */
	private boolean proposer;
	/**
	 * The proposer's game comes first on both devices: the proposer stores {game, opponentGame},
	 * the other side {opponentGame, game}.
	 */
	private MultiplayerGame[] players;
	/**
	 * Chosen by the proposer and sent in START, so both sides start with the same list.
	 */
	private String roundTypes;
	/**
	 * The scheduled decline for the current wait; setState cancels it.
	 */
	private ScheduledFuture timeout;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * A game agreed while no listener was set starts when one is set again.
	 */
	public void setListener(MultiplayerListener listener) {
		this.listener = listener;
		if (listener != null) {
			// Queued, so the check runs after any steps already waiting and sees the settled
			// state.
			worker.execute(guarded(() -> {
				if (state == ConnectionState.WAITING_FOR_START) {
					start();
				}
			}));
		}
	}

	public ConnectionState getState() {
		return state;
	}

	public boolean isConnected() {
		XMPPTCPConnection c = connection;
		// One read of the volatile field, so a disconnect that nulls it between the check and the
		// call does no harm.
		return c != null && c.isAuthenticated();
	}

	/**
	 * @param domain the XMPP domain
	 * @param strategyClass the LobbyMatchmaker (sub)class that picks opponents
	 */
	public void setServer(String host, int port, String domain, String strategyClass) {
		// Must come before startMatchmaking, as connect reads these on the worker; strategyClass
		// needs a no-argument constructor.
		this.host = host;
		this.port = port;
		this.domain = domain;
		this.strategyClass = strategyClass;
	}

	public void setMaxProposalWait(String millis) {
		// A non-number throws NumberFormatException to the caller; only waits started afterwards
		// use the new value.
		maxProposalWait = Long.parseLong(millis);
	}

	public void setNotificationSound(Uri sound) {
		this.sound = sound;
	}

	/**
	 * Connects and waits in the lobby room as this game's player.
	 */
	public void startMatchmaking(final String lobbyRoom, MultiplayerGame game) {
		this.game = game;
		// Set on the caller's thread, so the listener hears CONNECTING before the connection work
		// begins.
		setState(ConnectionState.CONNECTING);
		worker.execute(guarded(() -> connect(lobbyRoom)));
	}

	public void stopMatchmaking() {
		// Not guarded, since disconnect declares no exception; it runs after the steps already
		// queued.
		worker.execute(this::disconnect);
	}

	public void proposeGame() {
		worker.execute(guarded(() -> {
			// Ignored unless an opponent was found and not yet proposed to, for instance when that
			// opponent has left meanwhile.
			if (state == ConnectionState.WAITING_FOR_USER_PROPOSE) {
				proposer = true;
				tellOpponent("PROPOSE", game.serialize());
				// setState comes before startTimeout, because setState cancels any pending timeout
				// and would cancel the new one.
				setState(ConnectionState.WAITING_FOR_ACCEPT);
				startTimeout();
			}
		}));
	}

	public void acceptGame() {
		worker.execute(guarded(() -> {
			if (state == ConnectionState.WAITING_FOR_USER_ACCEPT) {
				// No presence here: it already went to the proposer when the PROPOSE arrived.
				send(opponent, "ACCEPT", game.serialize());
				setState(ConnectionState.WAITING_FOR_CONFIRM);
				startTimeout();
			}
		}));
	}

	/**
	 * Accepting the opponent matchmaking found is proposing a game to it.
	 */
	public void acceptMatch() {
		proposeGame();
	}

	public void acceptInvite() {
		acceptGame();
	}

	public void declineMatch() {
		worker.execute(guarded(() -> {
			// Only while a proposal is under way; in any other state the call has no effect.
			if (negotiating()) {
				decline();
			}
		}));
	}

	/**
	 * @return false when there is no connection or no opponent to send to
	 */
	public boolean sendMessage(String message) {
		XMPPTCPConnection c = connection;
		// Runs on the caller's thread, not the worker, so it reads each volatile field once.
		EntityBareJid to = opponent;
		if (c == null || to == null) {
			return false;
		}
		try {
			// No subject, so the receiving onMessage hands it to onGameMessage.
			c.sendStanza(message(to, null, message));
			return true;
		} catch (Exception e) {
			LOGGER.warning("sendMessage: " + e);
			return false;
		}
	}

	private void connect(String room) throws Exception {
		// A fresh matchmaker for every connection.
		matchmaker = (LobbyMatchmaker) Class.forName(strategyClass).getDeclaredConstructor().newInstance();
		final XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setXmppDomain(domain).setHostAddress(InetAddress.getByName(host)).setPort(port)
				.setSecurityMode(SecurityMode.disabled).performSaslAnonymousAuthentication().build());
		// Stored before the listeners are added, so the closed-on-error check below can compare
		// against it.
		connection = c;
		c.addConnectionListener(new AbstractConnectionListener() {
			@Override
			public void connectionClosedOnError(final Exception e) {
				// Smack calls this on its own thread; it is moved to the worker and ignored once
				// disconnect or a newer connection has replaced c.
				worker.execute(() -> {
					if (c == connection) {
						fail(e);
					}
				});
			}
		});
		// Each stanza is queued to the worker as it arrives, which keeps the arrival order. The
		// CHAT filter lets only chat-type messages through, so the lobby's group messages never
		// reach onMessage.
		c.addSyncStanzaListener(stanza -> worker.execute(guarded(() -> onMessage((Message) stanza))), MessageTypeFilter.CHAT);
		c.addSyncStanzaListener(stanza -> worker.execute(guarded(() -> onPresence((Presence) stanza))), StanzaTypeFilter.PRESENCE);
		// Blocks the worker until logged in; a failure goes to guarded and ends the attempt.
		c.connect().login();
		setState(ConnectionState.CONNECTED);
		lobby = MultiUserChatManager.getInstanceFor(c).getMultiUserChat(JidCreate.entityBareFrom(room));
		// Every join or leave in the room makes the worker look for an opponent again.
		lobby.addParticipantListener(presence -> worker.execute(guarded(this::findOpponent)));
		// The anonymous login's local part is unique on the server: it is the nickname, so the
		// other players can reach this one at nickname@domain.
		MultiUserChat.MucCreateConfigFormHandle created = lobby.createOrJoin(Resourcepart.from(c.getUser().getLocalpart().toString()));
		// A handle comes back only when this player created the room; makeInstant opens it with
		// the default settings so others can join.
		if (created != null) {
			created.makeInstant();
		}
		setState(ConnectionState.WAITING_FOR_OPPONENT);
		// Covers the players already in the room, whose joins came before the listener was added.
		findOpponent();
	}

	private void disconnect() {
		XMPPTCPConnection c = connection;
		// Nulled before closing, so sendMessage and the closed-on-error check treat the connection
		// as gone.
		connection = null;
		opponent = null;
		if (c != null) {
			c.disconnect();
		}
		setState(ConnectionState.DISCONNECTED);
	}

	private Runnable guarded(Step step) {
		// Every queued step passes through here, so any exception disconnects and is reported
		// through onError.
		return () -> {
			try {
				step.run();
			} catch (Exception e) {
				fail(e);
			}
		};
	}

	private void fail(final Exception e) {
		LOGGER.warning("connection failed: " + e);
		disconnect();
		// Posted, so it runs on the main thread, and only if a listener is set by then.
		post(() -> listener.onError(e));
	}

	/**
	 * While waiting, anyone in the lobby the matchmaker picks becomes the opponent to propose to.
	 */
	private void findOpponent() throws Exception {
		// During a proposal or a game, changes in the lobby do not replace the opponent.
		if (state != ConnectionState.WAITING_FOR_OPPONENT && state != ConnectionState.WAITING_FOR_USER_PROPOSE) {
			return;
		}
		List nicknames = new ArrayList();
		// This player's own nickname is among the occupants; the matchmaker is given it so it can
		// tell it apart.
		for (EntityFullJid occupant : lobby.getOccupants()) {
			nicknames.add(occupant.getResourcepart().toString());
		}
		String chosen = matchmaker.choose(nicknames, lobby.getNickname().toString());
		// The nickname is the other player's login local part, so nickname@domain reaches that
		// player directly.
		opponent = chosen == null ? null : JidCreate.entityBareFrom(chosen + "@" + domain);
		if (opponent == null) {
			setState(ConnectionState.WAITING_FOR_OPPONENT);
		} else if (state != ConnectionState.WAITING_FOR_USER_PROPOSE) {
			setState(ConnectionState.WAITING_FOR_USER_PROPOSE);
			notifyInBackground(".PROPOSE", R.string.multiplayer_found_notification);
		}
	}

	private void onMessage(Message message) throws Exception {
		// The bare address, without the resource, so it compares equal to opponent.
		EntityBareJid from = message.getFrom().asEntityBareJidIfPossible();
		String step = message.getSubject();
		String body = message.getBody();
		// DECLINE carries "" rather than null, so it passes this check.
		if (from == null || body == null) {
			return;
		}
		if (step == null) {
			if (from.equals(opponent)) {
				post(() -> listener.onGameMessage(body));
			}
		} else if (step.equals("PROPOSE")) {
			if (state == ConnectionState.WAITING_FOR_OPPONENT || state == ConnectionState.WAITING_FOR_USER_PROPOSE) {
				// The proposer becomes the opponent even when the matchmaker had picked someone
				// else.
				opponent = from;
				opponentGame = MultiplayerGame.parse(body);
				proposer = false;
				// Presence only, so the proposer learns if this player goes away while it waits.
				tellOpponent(null, null);
				setState(ConnectionState.WAITING_FOR_USER_ACCEPT);
				startTimeout();
				notifyInBackground(".ACCEPT", R.string.multiplayer_found_notification);
			} else {
				// Busy with another player: say so at once rather than let the proposer wait
				send(from, "DECLINE", "");
			}
		} else if (!from.equals(opponent)) {
			// Steps from anyone but the opponent are dropped.
			return;
		} else if (step.equals("ACCEPT") && state == ConnectionState.WAITING_FOR_ACCEPT) {
			opponentGame = MultiplayerGame.parse(body);
			// The proposer fixes the round types, leaves the lobby in agree and then sends them in
			// START.
			agree(new MultiplayerGame[] { game, opponentGame }, commonRoundTypes());
			send(opponent, "START", roundTypes);
			start();
		} else if (step.equals("START") && state == ConnectionState.WAITING_FOR_CONFIRM) {
			// The body holds the proposer's round types.
			agree(new MultiplayerGame[] { opponentGame, game }, body);
			start();
		} else if (step.equals("DECLINE") && negotiating()) {
			backToLobby();
		}
	}

	private void onPresence(Presence presence) throws Exception {
		// Unavailable presence from the opponent's own address, which the presence from
		// tellOpponent makes possible; lobby presences come from the room's address and do not
		// match.
		if (presence.getType() == Presence.Type.unavailable && opponent != null && presence.getFrom().asBareJid().equals(opponent)) {
			opponent = null;
			// Reported during a game as well.
			post(() -> listener.onOpponentLeft());
			if (negotiating()) {
				// State first, because findOpponent returns at once while negotiating.
				setState(ConnectionState.WAITING_FOR_OPPONENT);
				findOpponent();
			}
		}
	}

	/**
	 * A presence sent straight to the opponent makes the server tell it when this player goes
	 * away, in or out of the lobby. The proposer sends its offer after it.
	 */
	private void tellOpponent(String step, String body) throws Exception {
		Presence presence = new Presence(Presence.Type.available);
		presence.setTo(opponent);
		connection.sendStanza(presence);
		if (step != null) {
			send(opponent, step, body);
		}
	}

	private void send(Jid to, String step, String body) throws Exception {
		// On the worker; unlike sendMessage, a failure here ends the connection through guarded.
		connection.sendStanza(message(to, step, body));
	}

	private static Message message(Jid to, String step, String body) {
		Message message = new Message(to, Message.Type.chat);
		// A null step leaves the message without a subject, which marks a game message.
		message.setSubject(step);
		message.setBody(body);
		return message;
	}

	/**
	 * Both players have agreed: they leave the lobby, so nobody else picks them.
	 */
	private void agree(MultiplayerGame[] players, String roundTypes) throws Exception {
		// The state is set before leaving, so the lobby change that leaving causes finds a state
		// in which findOpponent returns at once.
		this.players = players;
		this.roundTypes = roundTypes;
		setState(ConnectionState.WAITING_FOR_START);
		lobby.leave();
	}

	/**
	 * Without a listener the app is in the background: it is called back, and the game starts
	 * when it sets its listener again.
	 */
	private void start() {
		// The state stays WAITING_FOR_START, which setListener checks for.
		if (listener == null) {
			notifyInBackground(".CONNECTED", R.string.multiplayer_wait_start);
			return;
		}
		// Copied, so the posted call uses this game's values.
		final MultiplayerGame[] starting = players;
		final String types = roundTypes;
		// Posted ahead of onGameStart, and the main thread runs posts in order.
		setState(ConnectionState.CONNECTED);
		post(() -> listener.onGameStart(starting, types));
	}

	/**
	 * The proposer's round types that the other player accepts too; none in common leaves the
	 * proposer's, which the other player accepted with the proposal.
	 */
	private String commonRoundTypes() {
		// For example "a,b,c" against "c,a" gives "a,c", in the proposer's order. Entries match
		// exactly, so "a, b" yields " b", which does not match "b".
		List accepted = Arrays.asList(opponentGame.getRoundTypes().split(","));
		StringBuilder common = new StringBuilder();
		for (String type : game.getRoundTypes().split(",")) {
			if (accepted.contains(type)) {
				common.append(common.length() > 0 ? "," : "").append(type);
			}
		}
		return common.length() > 0 ? common.toString() : game.getRoundTypes();
	}

	private boolean negotiating() {
		return state == ConnectionState.WAITING_FOR_USER_ACCEPT || state == ConnectionState.WAITING_FOR_ACCEPT
				|| state == ConnectionState.WAITING_FOR_CONFIRM;
	}

	private void startTimeout() {
		// Runs on the worker, in order with the messages; setState cancels it on any change, so it
		// fires only in the state that started it. cancel(false) lets a decline that is already
		// running finish.
		timeout = worker.schedule(guarded(this::decline), maxProposalWait, TimeUnit.MILLISECONDS);
	}

	/**
	 * Refused or not answered in time: the opponent is told, and both wait in the lobby again.
	 */
	private void decline() throws Exception {
		// The opponent's onMessage takes this DECLINE back to its lobby if it is still
		// negotiating.
		send(opponent, "DECLINE", "");
		backToLobby();
	}

	private void backToLobby() throws Exception {
		// Captured before setState changes them, so the listener learns which wait ended and
		// whether this side proposed.
		final ConnectionState was = state;
		final boolean sender = proposer;
		opponent = null;
		// Still in the lobby: agree, which leaves it, comes only after the negotiation.
		setState(ConnectionState.WAITING_FOR_OPPONENT);
		post(() -> listener.onInviteStateChanged(was, sender));
		findOpponent();
	}

	/**
	 * Every change of state ends the wait for an answer in the state before.
	 */
	private void setState(final ConnectionState newState) {
		// The timeout is cancelled even when the state stays the same.
		if (timeout != null) {
			timeout.cancel(false);
			timeout = null;
		}
		// Only real changes reach the listener.
		if (state != newState) {
			state = newState;
			post(() -> listener.onConnectionStateChanged(newState));
		}
	}

	/**
	 * Runs a listener call on the main thread, if a listener is set by then.
	 */
	private void post(final Runnable call) {
		mainHandler.post(() -> {
			// Checked when the call runs, so a listener cleared in the meantime gets nothing.
			if (listener != null) {
				call.run();
			}
		});
	}

	/**
	 * With no listener the app is in the background: a notification with the chosen sound brings
	 * MainActivity back with the action to carry out.
	 */
	private void notifyInBackground(String action, int textId) {
		if (listener != null) {
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// The package name plus the suffix, such as ".PROPOSE", so the activity can tell which
		// step to resume.
		intent.setAction(getPackageName() + action);
		// Android requires a mutability flag here on its newer releases.
		PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A channel's sound is fixed once made, so each sound gets its own channel.
			NotificationChannel channel = new NotificationChannel("multiplayer " + sound, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
			channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
			manager.createNotificationChannel(channel);
			builder = new Notification.Builder(this, channel.getId());
		} else {
			// Before channels existed, the sound is set on the notification itself.
			builder = new Notification.Builder(this).setSound(sound);
		}
		// Id 1, so each new notification replaces the last; auto cancel removes it when it is
		// tapped.
		manager.notify(1, builder.setSmallIcon(R.drawable.icon).setContentTitle(getString(R.string.app_name))
				.setContentText(getString(textId)).setContentIntent(pending).setAutoCancel(true).build());
	}
}
