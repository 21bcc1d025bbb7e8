package com.melmerel.mpserver;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import multiplayer.Multiplayer;
import multiplayer.MultiplayerGame;
import multiplayer.MultiplayerListener;

public class MultiplayerService extends Service {
	public class LocalBinder extends Binder {
		public MultiplayerService getService() {
			return MultiplayerService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private MultiplayerListener listener;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setListener(MultiplayerListener listener) {
		this.listener = listener;
	}

	public Multiplayer.ConnectionState getState() {
		return Multiplayer.ConnectionState.DISCONNECTED;
	}

	public boolean isConnected() {
		return false;
	}

	public void setServer(String host, int port, String service, String strategyClass) {
	}

	public void setMaxProposalWait(String millis) {
	}

	public void setNotificationSound(Uri sound) {
	}

	public void startMatchmaking(String matchmaker, MultiplayerGame game) {
	}

	public void stopMatchmaking() {
	}

	public void proposeGame() {
	}

	public void acceptGame() {
	}

	public void acceptMatch() {
	}

	public void acceptInvite() {
	}

	public void declineMatch() {
	}

	public boolean sendMessage(String message) {
		return false;
	}
}
