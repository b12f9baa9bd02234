package com.dorritix.applocker.patternlock;

import android.widget.TextView;

import com.dorritix.applocker.R;
import com.dorritix.applocker.utils.AppSettings;
import com.dorritix.applocker.view.DisableViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives a LockPatternView through the stages of creating a pattern (draw, confirm) or of
 * unlocking with the stored one, and shows each stage's text in the heading. The sibling of
 * PasscodeLockController.
 */
public class PatternLockController {

	public interface IOnPatternListener {
		public void onPatternStageChanged(STAGE stage);

		/**
		 * stage is ConfirmCorrect after a matching confirmation and Unlock after an unlock.
		 */
		public void onPatternSuccess(STAGE stage, List<LockPatternView.Cell> cells);

		public void onPatternWrong(STAGE stage);
	}

	public enum STAGE {
		Draw(R.string.pattern_title_draw),
		Confirm(R.string.pattern_title_confirm),
		ConfirmCorrect(R.string.pattern_title_confirm_correct),
		Unlock(R.string.pattern_title_unlock),
		Wait(R.string.password_title_wait);

		/**
		 * String resource used as the heading while in this stage.
		 */
		int textId;

		private STAGE(int textId) {
			this.textId = textId;
		}
	}

	/**
	 * A new pattern needs at least this many dots.
	 */
	private static final int MIN_PATTERN_SIZE = 4;
	/**
	 * How long a refused pattern stays on screen in red.
	 */
	private static final long CLEAR_DELAY = 1000;

	private final LockPatternView mPatternView;
	private final TextView tvHeading;
	private final AppSettings prefUtils;
	private IOnPatternListener mListener;
	private DisableViewPager mViewPager;
	private STAGE myStage = STAGE.Unlock;
	/**
	 * The pattern drawn in the Draw stage, kept in memory until it is confirmed. Only a new Draw
	 * stage drops it, so going back from ConfirmCorrect to Confirm checks against the same one.
	 */
	private List<LockPatternView.Cell> drawnPattern;

	private final Runnable mClearPatternRunnable = new Runnable() {
		@Override
		public void run() {
			mPatternView.clearPattern();
		}
	};

	public PatternLockController(LockPatternView patternView, TextView tvHeading) {
		this(patternView, tvHeading, AppSettings.get());
	}

	public PatternLockController(LockPatternView patternView, TextView tvHeading, AppSettings prefUtils) {
		this.mPatternView = patternView;
		this.tvHeading = tvHeading;
		this.prefUtils = prefUtils;
		mPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
			@Override
			public void onPatternStart() {
				mPatternView.removeCallbacks(mClearPatternRunnable);
				tvHeading.setText(myStage.textId);
				// The pager must not turn the page while a pattern is being drawn on it.
				if (mViewPager != null) {
					mViewPager.setPagingEnabled(false);
				}
			}

			@Override
			public void onPatternCleared() {
				if (mViewPager != null) {
					mViewPager.setPagingEnabled(true);
				}
			}

			@Override
			public void onPatternDetected(List<LockPatternView.Cell> pattern) {
				if (mViewPager != null) {
					mViewPager.setPagingEnabled(true);
				}
				onPattern(pattern);
			}
		});
	}

	public void setIOnPatternListener(IOnPatternListener listener) {
		this.mListener = listener;
	}

	public void setViewPager(DisableViewPager viewPager) {
		this.mViewPager = viewPager;
	}

	public void setMessage(String val) {
		tvHeading.setText(val);
	}

	/**
	 * Turns touch input on or off without changing the stage.
	 */
	public void setEnable(boolean isEnable) {
		mPatternView.setInputEnabled(isEnable);
	}

	/**
	 * Starts afresh at the given stage: a pending clear is dropped before the stage is entered.
	 */
	public void initView(STAGE stage) {
		mPatternView.removeCallbacks(mClearPatternRunnable);
		updateStage(stage);
	}

	/**
	 * Shows the stage's heading and re-reads the hidden pattern and vibrate settings. Stealth
	 * applies to unlocking only, so a new pattern is always seen while it is made. ConfirmCorrect
	 * keeps the confirmed pattern on screen; Wait and ConfirmCorrect take no input.
	 */
	public void updateStage(STAGE stage) {
		myStage = stage;
		tvHeading.setText(stage.textId);
		mPatternView.setInStealthMode(stage == STAGE.Unlock && prefUtils.isPatternHidden());
		mPatternView.setTactileFeedbackEnabled(prefUtils.isPatternHapticEnabled());
		if (stage == STAGE.Draw) {
			drawnPattern = null;
		}
		if (stage == STAGE.ConfirmCorrect) {
			mPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
		} else {
			mPatternView.removeCallbacks(mClearPatternRunnable);
			mPatternView.clearPattern();
		}
		mPatternView.setInputEnabled(stage != STAGE.Wait && stage != STAGE.ConfirmCorrect);
		if (mListener != null) {
			mListener.onPatternStageChanged(stage);
		}
	}

	/**
	 * Clears the drawn dots and puts the stage's heading back; the stage itself is kept.
	 */
	public void reset() {
		mPatternView.removeCallbacks(mClearPatternRunnable);
		mPatternView.clearPattern();
		tvHeading.setText(myStage.textId);
	}

	private void onPattern(List<LockPatternView.Cell> pattern) {
		switch (myStage) {
			case Draw:
				if (pattern.size() < MIN_PATTERN_SIZE) {
					onWrong(R.string.pattern_too_short);
					return;
				}
				drawnPattern = new ArrayList<>(pattern);
				updateStage(STAGE.Confirm);
				break;
			case Confirm:
				if (drawnPattern == null || !drawnPattern.equals(pattern)) {
					onWrong(R.string.pattern_confirm_wrong);
					return;
				}
				updateStage(STAGE.ConfirmCorrect);
				if (mListener != null) {
					mListener.onPatternSuccess(STAGE.ConfirmCorrect, pattern);
				}
				break;
			case Unlock:
				String saved = prefUtils.getSha1Pattern();
				if (saved == null || !saved.equals(LockPatternUtils.patternToSha1(pattern))) {
					onWrong(R.string.pattern_wrong);
					return;
				}
				mPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
				if (mListener != null) {
					mListener.onPatternSuccess(STAGE.Unlock, pattern);
				}
				break;
			default:
				// No other stage takes input; a pattern finished just as input was turned off is
				// dropped.
				mPatternView.clearPattern();
				break;
		}
	}

	/**
	 * Shows the pattern in red with the given message, clears it a moment later and tells the
	 * listener; the stage is kept, so the user simply draws again.
	 */
	private void onWrong(int messageId) {
		mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
		tvHeading.setText(messageId);
		mPatternView.removeCallbacks(mClearPatternRunnable);
		mPatternView.postDelayed(mClearPatternRunnable, CLEAR_DELAY);
		if (mListener != null) {
			mListener.onPatternWrong(myStage);
		}
	}
}
