/*
 * Shows a game's word results in a scroll view with two text columns. The setters record
 * visibility, top margin and height and post them as a message to a Handler. The Handler's
 * handleMessage applies these values to the views and rebuilds both columns from the game's
 * submissions. refresh posts an empty message, which rebuilds the text alone. Handler() binds to
 * the looper of the thread that builds the panel, so all view work runs on that thread.
 */
package app.core;

import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.game.Game;
import app.game.Game.GameState;
import app.game.GameMode;
import app.game.Player;
import app.game.Player.PlayerType;
import app.game.Submission;
import app.game.Submission.SubmissionStatus;
import app.game.TypedText;

import com.melmerel.word.MainActivity;
import com.melmerel.word.R;

import java.text.DecimalFormat;
import java.util.List;

public class ResultsPanel {
	private static final DecimalFormat timeFormat = new DecimalFormat("0.0s");
	/**
	 * Index n holds n question marks, hiding an unconfirmed word of n letters.
	 */
	private static final String[] questionMarks = {
		"",
		"?",
		"??",
		"???",
		"????",
		"?????",
		"??????",
		"???????",
		"????????"
	};
	
	private MainActivity activity;
	private ResultsHandler handler;
	
	private boolean visible;
	private int marginTop;
	private int height;
	
	public ResultsPanel(MainActivity activity, Game game) {
		this.activity = activity;
		handler = new ResultsHandler(game);
		visible = true;
	}
	
	/**
	 * Each message carries all three values, so every call resends the latest visibility, margin
	 * and height together.
	 */
	private void sendUpdate() {
		Message message = Message.obtain();
		message.getData().putBoolean("visible", visible);
		message.getData().putInt("marginTop", marginTop);
		message.getData().putInt("height", height);
		handler.sendMessage(message);
	}
	
	public void setHeight(int h) {
		height = h;
		sendUpdate();
	}
	
	public void setMarginTop(int m) {
		marginTop = m;
		sendUpdate();
	}
	
	public void setVisible(boolean v) {
		visible = v;
		sendUpdate();
	}
	
	/**
	 * An empty bundle has no "visible" key and reads 0 for margin and height, so only the text is
	 * rebuilt.
	 */
	public void refresh() {
		Message message = Message.obtain();
		handler.sendMessage(message);
	}

	private class ResultsHandler extends Handler {
		private Game game;
		private Player leftPlayer;
		private Player rightPlayer;
		
		public ResultsHandler(Game game) {
			this.game = game;
			// The two players are chosen once, here, from the game's player array.
			leftPlayer = Player.findLocalHuman(game.getPlayers());
			rightPlayer = Player.findNotLocalHuman(game.getPlayers());
		}
		
		private void appendWord(StringBuilder text, Submission submission) {
			text.append(
				submission.getStatus() == SubmissionStatus.GOOD ? '\u2713' :
					submission.getStatus() == SubmissionStatus.BAD ? '\u2717' :
					submission.getStatus() == SubmissionStatus.PENALTY ? '~' :
					'\u00a0' // Unicode for non-breaking space
			);
			// A timestamp of 12300 ms shows as "12.3s".
			text.append(timeFormat.format(submission.getTimestamp() / 1000.0f));
			text.append(' ');
			// Other players' words stay hidden while UNCONFIRMED; the local human always sees
			// their own words.
			text.append(
				submission.getPlayer().getType() == PlayerType.HUMAN_LOCAL ||
				submission.getStatus() != SubmissionStatus.UNCONFIRMED ?
				submission.getWord() :
				questionMarks[submission.getWord().length()]
			);
			text.append(' ');
			
			// Scores appear only once play is over. A word score of 5 with an extra of -2 gives
			// "+5 -2", and zero scores are left out.
			if (game.getState() != GameState.PLAYING) {
				if (submission.getWordScore() > 0) {
					text.append('+');
					text.append(submission.getWordScore());
				} else if (submission.getWordScore() < 0) {
					text.append(' ');
					text.append(submission.getWordScore());
				}
				
				if (submission.getExtraScore() > 0) {
					text.append('+');
					text.append(submission.getExtraScore());
				} else if (submission.getExtraScore() < 0) {
					text.append(' ');
					text.append(submission.getExtraScore());
				}
			}

			text.append('\n');
		}
		
		public String buildWordList(Player player, String prefix) {
			StringBuilder text = new StringBuilder(prefix);
			
			// Holds the submissions list's monitor while iterating, so code that locks the same
			// list cannot change it mid-loop.
			synchronized (game.getSubmissions()) {
				for (Submission submission : (List<Submission>) game.getSubmissions()) {
					if (submission.getPlayer() == player) {
						appendWord(text, submission);
					}
				}
			}
			
			return text.toString();
		}
		
		// Return two lists for the player, separating alternating words into left and right
		public String[] buildSplitWordLists(Player player, String prefixLeft, String prefixRight) {
			StringBuilder textLeft = new StringBuilder(prefixLeft);
			StringBuilder textRight = new StringBuilder(prefixRight);
			
			synchronized (game.getSubmissions()) {
				boolean left = true;
				
				for (Submission submission : (List<Submission>) game.getSubmissions()) {
					if (submission.getPlayer() == player) {
						// The player's 1st, 3rd and 5th words go left and the 2nd and 4th go
						// right. Other players' submissions do not flip the side.
						if (left) {
							appendWord(textLeft, submission);
						} else {
							appendWord(textRight, submission);
						}

						left = !left;
					}
				}
			}
			
			return new String[]{textLeft.toString(), textRight.toString()};
		}
		
		public String topWordsText() {
			List words = game.getWords();
			
			// Lists the game's words; with no word list the column is left empty.
			if (words != null) {
				StringBuffer text = new StringBuffer("Top Words:\n");
				
				for (TypedText word : (List<TypedText>)words) {
					text.append(word.toString());
					text.append('\n');
				}
				
				return text.toString();
			} else {
				return "";
			}
		}
		
		@Override
		public void handleMessage(Message message) { 
			final ScrollView scrollView = (ScrollView) activity.findViewById(R.id.GameResultsScrollView);
			
			// Returns when the activity's current layout has no results view.
			if (scrollView == null) {
				return;
			}
			
			if (message.getData().containsKey("visible")) {
				if (message.getData().getBoolean("visible")) {
					scrollView.setVisibility(ScrollView.VISIBLE);
				} else {
					scrollView.setVisibility(ScrollView.GONE);
				}
			}
			
			int marginTop = message.getData().getInt("marginTop");
			int height = message.getData().getInt("height");
			
			// Applied only when both values are positive. After setHeight alone the margin is
			// still 0, so the layout waits until setMarginTop is called.
			if (marginTop > 0 && height > 0) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
	    		params.setMargins(params.leftMargin, marginTop, params.rightMargin, 0);
	    		params.height = height;
	    		// setLayoutParams asks for the new layout; changed in place, it waited for another
	    		scrollView.setLayoutParams(params);
			}
			
			// Text is rebuilt only while the panel is visible; a hidden panel keeps its old text.
			if (scrollView.getVisibility() == RelativeLayout.VISIBLE) {
	    		TextView leftResultsView = (TextView) activity.findViewById(R.id.GameResultsTextViewLeft);
	    		TextView rightResultsView = (TextView) activity.findViewById(R.id.GameResultsTextViewRight);
	    		String resultsL;
	    		String resultsR;
	    		
	    		// With one player, REVEAL splits their letters over both columns, and the right
	    		// header is a bare newline so its first entry lines up with the left one.
	    		// Otherwise the right column lists the top words only in the RESULTS state.
	    		if (game.getPlayers().length == 1) {
	    			if (game.getRoundType() == GameMode.REVEAL) {
	    				String words[] = buildSplitWordLists(
	    					leftPlayer, leftPlayer.getName() + " Letters:\n", "\n"
	    				);
	    				resultsL = words[0];
	    				resultsR = words[1];
	    			} else {
	    				resultsL = buildWordList(leftPlayer, leftPlayer.getName() + " Found Words:\n");
	    				resultsR = game.getState() == GameState.RESULTS ? topWordsText() : "";
	    			}
	    		} else {
	    			// With more players, the left column belongs to the local human and the right
	    			// column to the player from findNotLocalHuman.
	    			resultsL = buildWordList(leftPlayer, game.getRoundType() == GameMode.REVEAL ? 
	    					leftPlayer.getName() + " Letters:\n" :
    						leftPlayer.getName() + " Found Words:\n"
    				);
	    			resultsR = buildWordList(rightPlayer, game.getRoundType() == GameMode.REVEAL ? 
	    					rightPlayer.getName() + " Letters:\n" :
							rightPlayer.getName() + " Found Words:\n"
					);
	    		}

	    		leftResultsView.setText(resultsL);
	    		rightResultsView.setText(resultsR);

	    		// Scroll once the layout has been done: to the top when
	    		// showing results, otherwise to the bottom.
	    		scrollView.post(new Runnable() { 
	    			@Override
	    			public void run() { 
	    				scrollView.fullScroll(game.getState() == GameState.RESULTS ?
	    					ScrollView.FOCUS_UP : ScrollView.FOCUS_DOWN
	    				);
	    			}
	    		});
			}
		}
	}
}
