/*
 * Drives a numeric passcode screen on top of a KeypadLayout: creating a code, confirming it, and
 * checking entries against the stored hash. Each init*Ui method sizes and labels the pad, then
 * calls init(STAGE), which picks the stage and installs the clear-button and pad listeners. In
 * verify mode input is checked as soon as its length matches the stored size, while in create and
 * confirm modes the done button submits it. The enable flag is shared with the pad, which ignores
 * digit taps while it is false, as during the shake after a mismatch. Results go to the
 * IPasscodeListener given to setListener.
 */
package com.dorritix.applocker.passcodelock;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorritix.applocker.R;
import com.dorritix.applocker.patternlock.LockPatternUtils;
import com.dorritix.applocker.utils.AppSettings;

public class PasscodeLockController {

	public interface IPasscodeListener {
		public void onPasscodeSuccess(STAGE mode);

		public void onPasscodeWrong(STAGE mode);

		public void onPasscodeWrongSilent();
	}

	private View parent;
	private KeypadLayout padLayout;
	private TextView tvPassword, tvHeading;
	/**
	 * Screen stages; each carries the heading string shown while it is active.
	 */
	public enum STAGE {
		MODE_CREATE(R.string.password_title_create),
		MODE_CONFIRM(R.string.password_title_confirm),
		MODE_VERIFY(R.string.password_title_verify),
		WAIT(R.string.password_title_wait);

		int textId;

		private STAGE(int textId) {
			this.textId = textId;
		}
	}

	private IPasscodeListener mListener;
	private String savedPassword = "";
	private final AppSettings prefUtils;
	private STAGE myMode = STAGE.MODE_VERIFY;
    /**
     * Read by the pad before each digit tap; false blocks input.
     */
    private boolean enable = true;
	private ImageButton done;

	public PasscodeLockController(View root, AppSettings prefUtils, TextView tvHeading) {
		this.prefUtils = prefUtils;
		this.parent = root;
		init(tvHeading);

	}

	private void init(TextView tvheading) {
		padLayout = parent.findViewById(R.id.passcode_layout);
		tvHeading = tvheading;
		done = parent.findViewById(R.id.passcode_btn_done);
		tvPassword = parent.findViewById(R.id.passcode_dots);

		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDone();
			}
		});
	}

	public void setMessage(String val) {
		tvHeading.setText(val);
	}

	/**
	 * Unlike setEnabled, this also sets the flag the pad checks on each tap.
	 */
	public void setEnable(boolean isEnable) {
		enable = isEnable;
		padLayout.setEnabled(isEnable);
	}

	public void setEnabled(boolean isEnable) {
		padLayout.setEnabled(isEnable);
	}

	/**
	 * Falls back to MODE_CREATE when no passcode is stored. The stored hash and size are read once
	 * here and captured by the pad listener, so a passcode saved later is checked only after this
	 * runs again.
	 */
	public void init(STAGE mode) {
		setNewMode(mode);
		final String mypassword = prefUtils.getPasscode();
		final int passcodeSize = prefUtils.getPasscodeSize();
		if (mypassword == null) {
			setNewMode(STAGE.MODE_CREATE);
		}
		parent.findViewById(R.id.passcode_btn_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				padLayout.onClearClicked();
			}
		});
		// The long press empties the input; returning true consumes it so the click handler does
		// not also remove a digit.
		parent.findViewById(R.id.passcode_btn_clear).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				padLayout.onCleared();
				return true;
			}
		});
		padLayout.setPadButtonListener(new KeypadLayout.IOnPadButtonClickListener() {
			@Override
			public void onPadInput(String string) {


				PasscodeLockController.this.onDotInput(string);
				if (mListener == null)
					return;
				if (string.length() >= 0) {
					hapticFeedback();
				}

				if (myMode == STAGE.MODE_VERIFY) {

					if (mypassword == null)
						return;
					// Checked only on an exact length match; shorter input keeps waiting for more
					// digits.
					if (passcodeSize == string.length()) {
						// The stored value comes from stringToSha1, so the input goes through the
						// same call before the two are compared.
						if (mypassword.equals(LockPatternUtils.stringToSha1(string))) {
							mListener.onPasscodeSuccess(STAGE.MODE_VERIFY);
						} else {
							mListener.onPasscodeWrongSilent();
						}
					}
				}

			}

			@Override
			public boolean isButtonEnable() {
				return enable;
			}
		});
	}

	/**
	 * The flags make it vibrate even when haptics are off in the system or view settings, so the
	 * app setting is the only gate.
	 */
	private void hapticFeedback() {
		if(!prefUtils.isPatternHapticEnabled()){
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			parent.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
		}
	}

	/**
	 * Needs at least 4 digits. In create mode the plain input is kept in memory and the screen
	 * moves to confirm; in confirm mode a match stores the SHA-1 and length, and a mismatch shakes
	 * and restarts confirmation. Verify mode does nothing here, as the done button is hidden then.
	 */
	public void onDone() {
		String string = padLayout.getInputPassword();
		if (string.length() < 4)
			return;
		if (myMode == STAGE.MODE_CREATE) {
			savedPassword = string;
			setNewMode(STAGE.MODE_CONFIRM);
			animateToLeft();
			if (mListener != null)
				mListener.onPasscodeSuccess(STAGE.MODE_CREATE);

		} else if (myMode == STAGE.MODE_CONFIRM) {
			if (savedPassword.equals(string)) {
				prefUtils.savePasscode(LockPatternUtils.stringToSha1(string), string.length());
				if (mListener != null)
					mListener.onPasscodeSuccess(STAGE.MODE_CONFIRM);
			} else {
				tvHeading.setText(R.string.password_title_confirm_wrong);

				switchToConfirm();
			}
		}
	}

	private void onButtonUpdate() {
		if (myMode != STAGE.MODE_VERIFY) {
			done.setVisibility(View.VISIBLE);
		} else {
			done.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Also clears the pad input and the shown digits, so any partial entry is dropped on each
	 * stage change.
	 */
	public void setNewMode(STAGE mode) {
		if (myMode != mode) {
			this.myMode = mode;
		}
		if (tvHeading != null) {
			tvHeading.setText(mode.textId);

		}
		onButtonUpdate();
		padLayout.reset();
		onDotInput("");
	}

	private void animateToLeft() {
        tvHeading.setText(myMode.textId);
		padLayout.reset();
        enable = true;
	}

	/**
	 * Blocks input during the 800 ms shake; on end or cancel it restores the stage heading, clears
	 * the input and re-enables taps, so the mismatch message shows only while shaking.
	 */
	private void shake() {
		enable = false;
		final ObjectAnimator animator = ObjectAnimator.ofFloat(parent.findViewById(R.id.passcode_dot_parent), "translationX",
				0, 30, -28, 25, -25, 15, -15, 6, -6, 0).setDuration(800);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				tvHeading.setText(myMode.textId);
				padLayout.reset();
				onDotInput("");
				enable = true;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				tvHeading.setText(myMode.textId);
				padLayout.reset();
				onDotInput("");
				enable = true;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		animator.start();
	}

	/**
	 * Shows the raw input text in the password view.
	 */
	private void onDotInput(String input) {
		tvPassword.setText(input);
	}

	public void setListener(IPasscodeListener listener) {
		this.mListener = listener;
	}

	public void switchToConfirm() {
		setNewMode(STAGE.MODE_CONFIRM);
		tvHeading.setText(R.string.password_title_confirm_wrong);
		shake();
	}

	/**
	 * Create always uses unshuffled 0 to 9 labels, while the verify variants shuffle when the
	 * setting asks for it.
	 */
	public void initCreateUi() {
		padLayout.onRandom(false);
		padLayout.resetLayout(80);
		padLayout.reset();
		init(STAGE.MODE_CREATE);
	}

	public void initVerifyUi() {
		padLayout.onRandom(prefUtils.isRandomPassword());
		padLayout.resetLayout(100);
		padLayout.reset();
		init(STAGE.MODE_VERIFY);
		onDotInput("");
	}
	/**
	 * Uses the two-argument resetLayout: 60 dp padding, 10 dp button margins and a pad three
	 * quarters as tall as it is wide.
	 */
	public void initVerifyUiAppLock() {
		padLayout.onRandom(prefUtils.isRandomPassword());
		padLayout.resetLayout(60,10);
		padLayout.reset();
		init(STAGE.MODE_VERIFY);
		onDotInput("");
	}
	public void initLockVerifyUi() {
		padLayout.onRandom(prefUtils.isRandomPassword());
		padLayout.resetLayout(60);
		padLayout.reset();
		init(STAGE.MODE_VERIFY);
		onDotInput("");
	}

	/**
	 * SRC_ATOP paints the color over the done icon's drawn pixels only.
	 */
	public void setColor(int color) {
		padLayout.setColor(color);
		tvHeading.setTextColor(color);

		tvPassword.setTextColor(color);
		parent.findViewById(R.id.divider).setBackgroundColor(color);

		done.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}
}
