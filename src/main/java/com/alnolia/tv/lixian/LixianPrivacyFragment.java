/*
 * Shows a four-box PIN screen with an on-screen keypad and runs one of three password flows picked
 * by the "type" argument: 1 sets a new password, 2 verifies it, and 3 checks it and then removes
 * it. Keypad buttons send their label to the current PasswordInputMode. The mode builds up the
 * digits, mirrors them into the boxes and, after the fourth digit, calls its onPasswordComplete
 * half a second later. On a correct or matching entry each mode opens LixianTasksFragment; on a
 * wrong one it clears the input and turns the title red. The forget button offers to drop the
 * password, log out and open UserActivity.
 */
package com.alnolia.tv.lixian;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolia.tv.util.Logger;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.user.login.UserActivity;
import com.alnolia.tv.widget.MessageDialog;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;
import java.util.List;

public class LixianPrivacyFragment extends LixianHostFragment implements View.OnClickListener {

	private static final Logger log = Logger.getLogger(LixianPrivacyFragment.class.getName());

	/**
	 * Box order matches input order: the i-th typed character goes to digitIds[i].
	 */
	private final int[] digitIds = new int[] { R.id.et_digit1, R.id.et_digit2, R.id.et_digit3, R.id.et_digit4 };
	/**
	 * Keys are told apart by their button text, not by these ids; index 1 is the key focused on
	 * open.
	 */
	private final int[] keyIds = new int[] { R.id.bt_0, R.id.bt_1, R.id.bt_2, R.id.bt_3, R.id.bt_4, R.id.bt_5, R.id.bt_6, R.id.bt_7,
			R.id.bt_8, R.id.bt_9, R.id.bt_clear, R.id.bt_del, };

	private TextView titleView;
	private TextView subtitleView;

	private List<EditText> digitInputs;
	private LixianManager lixianManager;
	private PasswordInputMode inputMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		int type = args.getInt("type");

		// Any other type only logs an error and leaves inputMode null.
		switch (type) {
		case 1:
			inputMode = new SetPasswordMode();
			break;

		case 2:
			inputMode = new VerifyPasswordMode();
			break;

		case 3:
			inputMode = new ClosePasswordMode();
			break;
		default:
			log.error("error type");
			break;
		}

		// getInstance returns null until LixianManager.init has run.
		lixianManager = LixianManager.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_lixian_privacy, container, false);

		titleView = (TextView) view.findViewById(R.id.tv_title);
		subtitleView = (TextView) view.findViewById(R.id.tv_sub_title);

		view.findViewById(R.id.bt_forget).setOnClickListener(forgetListener);
		for (int id : keyIds) {
			view.findViewById(id).setOnClickListener(this);
		}
		setFocusView(view.findViewById(keyIds[1]));

		digitInputs = new ArrayList<EditText>();
		for (int id : digitIds) {
			digitInputs.add((EditText) view.findViewById(id));
		}

		// Runs after titleView and subtitleView are found, since every setupView writes to them.
		inputMode.setupView(view);
		return view;
	}

	/**
	 * The password is cleared before logout because savePrivacyPassword does nothing without a
	 * current user; release then clears the unlock, the init flag, the tasks and the services.
	 */
	private View.OnClickListener forgetListener = new View.OnClickListener() {
		public final void onClick(View v) {
			MessageDialog dialog = new MessageDialog(getActivity());
			dialog.setPositiveButton(getString(R.string.forget_fragment_relogin), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					LixianManager.getInstance().savePrivacyPassword(null);
					LoginManager.getInstance().logout();
					LixianManager.getInstance().release();
					startActivity(new Intent(getActivity(), UserActivity.class));
				}
			});
			dialog.setNegativeButton(getString(R.string.forget_fragment_try_again));
			dialog.setTitleText(getString(R.string.forget_fragment_title));
			dialog.show();
		}
	};

	@Override
	public void onClick(View v) {
		// Only Buttons are handled; the label text, a digit or the clear or delete string, is the
		// key.
		if (v instanceof Button) {
			String text = ((Button) v).getText().toString();
			inputMode.onKeyPressed(text);
		}
	}

	/**
	 * Two-pass entry: the first four digits are held in pwd and the second entry must match.
	 * Example: 1234 then 1234 saves the hash and marks setup done; 1234 then 4321 shows an error
	 * and resets pwd, so the next entry starts over as a first pass.
	 */
	private final class SetPasswordMode extends PasswordInputMode {
		String pwd;

		@Override
		public final void onPasswordComplete(String text) {
			if (TextUtils.isEmpty(pwd)) {
				pwd = text;
				clearInput();
				showMessage(R.string.input_your_password_again);
			} else if (pwd.equals(text)) {
				lixianManager.savePrivacyPassword(text);
				LixianManager.getInstance().setLixianInited(true);
				showFragmentWithArgs(LixianTasksFragment.class, null);
			} else {
				showMessage(R.string.set_privacy_password_error);
				titleView.setTextColor(0xffff0000);
				pwd = null;
				clearInput();
			}
		}

		@Override
		final void setupView(View view) {
			showMessage(R.string.input_your_password);
			// No forget option while a password is being created.
			view.findViewById(R.id.bt_forget).setVisibility(View.GONE);
		}
	}

	private final class VerifyPasswordMode extends PasswordInputMode {
		@Override
		public final void onPasswordComplete(String text) {
			// A match also sets the manager's unlocked flag before the task list opens.
			if (lixianManager.checkPrivacyPassword(text)) {
				showFragmentWithArgs(LixianTasksFragment.class, null);
			} else {
				showMessage(R.string.lixian_password_error);
				titleView.setTextColor(0xffff0000);
				clearInput();
			}
		}

		@Override
		final void setupView(View view) {
			showMessage(R.string.please_input_your_password);
		}
	}

	private final class ClosePasswordMode extends PasswordInputMode {
		@Override
		public final void onPasswordComplete(String text) {
			// Clears the subtitle set by setupView on every attempt.
			subtitleView.setText("");
			if (lixianManager.checkPrivacyPassword(text)) {
				// Saving null removes the stored hash, so hasPrivacyPassword turns false and
				// isPrivacyUnlocked reports true.
				lixianManager.savePrivacyPassword(null);
				showFragmentWithArgs(LixianTasksFragment.class, null);
			} else {
				showMessage(R.string.lixian_password_error);
				titleView.setTextColor(0xffff0000);
				clearInput();
			}
		}

		@Override
		final void setupView(View view) {
			showMessage(R.string.lixian_close_pwd_title);
			subtitleView.setText(R.string.lixian_close_pwd_subtitle);
		}
	}

	/**
	 * Shared input buffer and keypad logic. The Handler binds to the thread that builds the mode,
	 * which is onCreate's thread, so the delayed completion runs there too.
	 */
	private abstract class PasswordInputMode {
		protected Handler handler;
		protected StringBuilder input;
		/**
		 * True from the fourth digit until the delayed completion has run; keys pressed in that
		 * window are dropped, so the buffer stays at four.
		 */
		boolean completing;

		PasswordInputMode() {
			input = new StringBuilder();
			handler = new Handler();
		}

		/**
		 * Clear and delete are matched against localized strings first, so any other label is
		 * appended as a digit.
		 */
		protected final void onKeyPressed(String key) {
			if (completing) {
				return;
			}
			if (getString(R.string.clear).equals(key)) {
				clearInput();
			} else if (getString(R.string.menu_delete).equals(key)) {
				if (input.length() > 0) {
					input.deleteCharAt(input.length() - 1);
				}
			} else {
				input.append(key);
				// The 500 ms delay lets the fourth digit show in its box before the mode reacts.
				// The runnable refreshes the boxes afterwards because onPasswordComplete may have
				// replaced the buffer.
				if (input.length() == 4) {
					completing = true;
					handler.postDelayed(new Runnable() {
						public final void run() {
							onPasswordComplete(input.toString());
							refreshDigits();
							completing = false;
						}
					}, 500);
				}
			}
			// Redraws after every key, including the fourth.
			refreshDigits();
		}

		protected final void clearInput() {
			// Replaces the buffer; the boxes change only on the next refreshDigits.
			input = new StringBuilder();
		}

		protected final void showMessage(int textId) {
			titleView.setTextColor(0xff000000);
			titleView.setText(textId);
		}

		/**
		 * Boxes past the typed length get empty text: reading chars[i] past the end throws, and
		 * the catch blanks the box. With input 12 the boxes show 1, 2, empty, empty.
		 */
		protected final void refreshDigits() {
			char[] chars = input.toString().toCharArray();
			for (int i = 0; i < digitInputs.size(); i++) {
				try {
					char c = chars[i];
					digitInputs.get(i).setText(new StringBuilder(String.valueOf(c)).toString());
				} catch (Exception e) {
					digitInputs.get(i).setText("");
				}
			}
		}

		abstract void onPasswordComplete(String text);

		abstract void setupView(View view);

	}
}
