/*
 * Setup screen for the lixian section, shaped by the "extras_type" argument. Type 1 shows a login
 * tip and a login button, type 2 shows the init tip with privacy and enter buttons, and any other
 * value or no arguments leaves the layout as inflated. Clicks open the login activity, open the
 * privacy screen with type 1, or mark the section as set up and switch to the task list.
 */
package com.alnolia.tv.lixian;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.tv.user.login.UserActivity;
import com.cyvolio.kankan.tv.R;

public class LixianInitFragment extends LixianHostFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_lixian_init, container, false);

		Bundle arguments = getArguments();
		if (arguments != null) {
			int extrasType = arguments.getInt("extras_type", 0);

			TextView tipsTV = (TextView) rootView.findViewById(R.id.tv_init_tips);
			switch (extrasType) {
			case 1:
				tipsTV.setText(R.string.lixian_login_tips);
				View loginView = rootView.findViewById(R.id.bt_login);
				loginView.setVisibility(View.VISIBLE);
				loginView.setOnClickListener(this);
				// setFocusView focuses the button now and again each time this fragment is
				// unhidden.
				setFocusView(loginView);
				break;
			case 2:
				tipsTV.setText(R.string.lixian_init_tips);
				View privacySettingView = rootView.findViewById(R.id.bt_privacy);
				privacySettingView.setVisibility(View.VISIBLE);
				privacySettingView.setOnClickListener(this);
				// The privacy button takes the initial focus; the enter button only gets a
				// listener.
				setFocusView(privacySettingView);

				View enterView = rootView.findViewById(R.id.bt_enter);
				enterView.setVisibility(View.VISIBLE);
				enterView.setOnClickListener(this);
				break;
			default:
			}
		}

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onClick(View v) {
		Bundle arguments;
		switch (v.getId()) {
		case R.id.bt_login:
			Intent intent = new Intent(getActivity(), UserActivity.class);
			startActivity(intent);
			break;
		case R.id.bt_privacy:
			arguments = new Bundle();
			arguments.putInt("type", 1);
			showFragmentWithArgs(LixianPrivacyFragment.class, arguments);
			break;
		case R.id.bt_enter:
			// The flag is set before switching, so that LixianMainFragment.loadFragment skips this
			// screen on later resumes.
			LixianManager.getInstance().setLixianInited(true);
			showFragment(LixianTasksFragment.class);
			break;

		}

	}
}
