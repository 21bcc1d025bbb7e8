/*
 * Replaces the content shown in the activity's ViewFlipper with a newly inflated layout and moves
 * the ad container into it. A transitioning flag rejects overlapping calls until the old view is
 * gone. For showAnim 0 that happens at once; for 1 or 2 it happens only after the incoming
 * animation ends and a posted task removes the old view. Mode 1 appends the new view and moves
 * forward, while mode 2 inserts it first and moves back.
 */
package app.core;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import com.melmerel.word.MainActivity;
import com.melmerel.word.R;

public class TransitionHandler {
  private MainActivity activity;
  private boolean transitioning = false;

  public TransitionHandler(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * Returns false, changing nothing, while an earlier transition is still running; otherwise
   * returns true.
   */
  public boolean showContent(int layoutId, int showAnim, boolean adVisible) {
    if (transitioning) {
      return false;
    }

    transitioning = true;

    AppLog.logInfo("TransitionHandler", "showing content with showAnim=" + showAnim + " adVisible=" + adVisible);
    final ViewFlipper flipper = (ViewFlipper)activity.findViewById(R.id.viewFlipper);

    // The ad view leaves its old container before it is given the new layout's AdLayout as its
    // container.
    activity.getAdManager().detachAdView();

    // Hide highscores list before animation
    final View existingScores = flipper.findViewById(R.id.HiScoresView);
    if (existingScores != null) {
      existingScores.setVisibility(View.INVISIBLE);
    }

    // show new content into the flipper
    final View content  = activity.getLayoutInflater().inflate(layoutId, null, false);
    ViewGroup adLayout = (ViewGroup)content.findViewById(R.id.AdLayout);

    activity.getAdManager().setAdContainer(adLayout);
    activity.getAdManager().setAdVisible(adVisible);

    if (showAnim == 0) {
      // show instantly - no animation required:
      flipper.removeAllViews();
      flipper.addView(content);
      transitioning = false;
    } else if (showAnim == 1) {
      //use standard right-to-left flipper effect
      flipper.addView(content);

      flipper.setOutAnimation(activity, R.anim.slide_out_left);
      flipper.setInAnimation(activity, R.anim.slide_in_left);

      flipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
          // The removal is posted to the flipper's queue so it runs after this animation callback
          // has returned.
          flipper.post(new Runnable() {
            @Override
            public void run() {
              AppLog.logInfo("TransitionHandler", "Animation complete - remove item 0");
              // Clearing both animations first keeps the removal from animating.
              flipper.setOutAnimation(null);
              flipper.setInAnimation(null);
              // The previous content sits at index 0 because the new view was appended.
              flipper.removeViewAt(0);

              //now show highscores and clear transition lock
              View highScoreView = content.findViewById(R.id.HiScoresView);
              if (highScoreView != null) {
                highScoreView.setVisibility(View.VISIBLE);
              }
              transitioning = false;
            }
          });
        }

        public void onAnimationRepeat(Animation animation) {

        }

        public void onAnimationStart(Animation animation) {

        }
      });

      flipper.showNext();
    } else if (showAnim == 2) {
      //Flipper transition in reverse
      flipper.addView(content, 0);

      flipper.setOutAnimation(activity, R.anim.slide_out_right);
      flipper.setInAnimation(activity, R.anim.slide_in_right);

      flipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
          flipper.post(new Runnable() {
            @Override
            public void run() {
              AppLog.logInfo("TransitionHandler", "Animation complete - remove item 1");
              flipper.setOutAnimation(null);
              flipper.setInAnimation(null);
              flipper.removeViewAt(1);

              transitioning = false;
            }
          });
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
      });

      flipper.showPrevious();
    }

    return true;
  }
}
