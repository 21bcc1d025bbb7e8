package com.melmerel.word;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.game.Game;
import app.game.Submission;

public class GameView extends View implements app.game.GameView {
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void quitGame() {
	}

	public void setActivityRunning(boolean running) {
	}

	public void refresh() {
	}

	public void clear() {
	}

	public void showSubmission(Submission submission) {
	}

	public void onStateChanged(Game.GameState state) {
	}
}
