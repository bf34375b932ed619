/*
 * Container for the lixian section; it picks the child fragment that fills fl_content.
 * loadFragment runs on every resume and again on login success or a change of user info. It walks
 * a chain: a logged-out user gets the login activity, otherwise an unset section gets
 * LixianInitFragment with type 2, a locked privacy setting gets LixianPrivacyFragment with type 2,
 * and anything else gets the task list. Children navigate through setContentFragment, which
 * replaces the content, and pushFragment, which stacks it; both set the child's host and the
 * more-function label. Login events are heard between onStart and onStop.
 */
package com.alnolia.tv.lixian;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.tv.BaseFragment;
import com.alnolia.tv.util.Logger;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.user.login.UserActivity;
import com.cyvolio.kankan.tv.R;

public class LixianMainFragment extends BaseFragment implements LoginManager.LoginListener {

	private static final Logger LOG = Logger.getLogger(LixianMainFragment.class.getName());
	private LixianManager lixianManager;
	/**
	 * Compared by name so that a fragment is not replaced by another of the same class.
	 */
	private Class<?> currentFragmentClazz;
	private TextView mMoreFunctionTV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lixianManager = LixianManager.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_lixian, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		LoginManager.getInstance().addListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		loadFragment();
	}

	private void loadFragment() {
		LOG.info("loadFragment");

		// if not logged in, open the login screen
		if (!LoginManager.getInstance().isLoggedIn()) {
			Intent intent = new Intent(getActivity(), UserActivity.class);
			// Request code 1000. In LiXianActivity, a result code of 3 while still logged out
			// finishes the activity.
			startActivityForResult(intent, 1000);
		} else if (!lixianManager.isLixianInited()) {
			Bundle arguments = new Bundle();
			arguments.putInt("extras_type", 2);
			setContentFragment(LixianInitFragment.class, arguments);
		} else if (!lixianManager.isPrivacyUnlocked()) {
			Bundle arguments = new Bundle();
			arguments.putInt("type", 2);
			setContentFragment(LixianPrivacyFragment.class, arguments);
		} else {
			setContentFragment(LixianTasksFragment.class, null);
		}

	}

	final void setContentFragment(Class<?> fragmentClazz, Bundle arguments) {

		// The same class means no change even if the arguments differ; for example, a second call
		// for LixianTasksFragment with new arguments is ignored.
		if (currentFragmentClazz != null && fragmentClazz.getName().equals(currentFragmentClazz.getName())) {
		} else {
			currentFragmentClazz = fragmentClazz;

			LOG.info("setContentFragment:" + fragmentClazz.getSimpleName());

			updateMoreFunction(fragmentClazz);

			// The cast requires every class passed here to extend LixianHostFragment. The host is
			// set before commit so that the child can navigate.
			LixianHostFragment fragment = (LixianHostFragment) Fragment.instantiate(getActivity(), fragmentClazz.getName(), arguments);
			// set host
			fragment.mainFragment = this;
			// Uses the activity's fragment manager, while pushFragment uses getFragmentManager;
			// replace adds no back stack entry.
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fl_content, fragment);
			fragmentTransaction.commit();
		}
	}

	final void pushFragment(Fragment currentFragment, Class<?> fragmentClazz, Bundle arguments) {

		updateMoreFunction(fragmentClazz);

		// hide the current fragment and add the new one, recorded in the back stack
		LixianHostFragment fragment = (LixianHostFragment) Fragment.instantiate(getActivity(), fragmentClazz.getName(), arguments);
		// set host
		fragment.mainFragment = this;
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// Hiding keeps the current fragment and its state. Going back pops the entry and shows it
		// again, which fires its onHiddenChanged and restores its focus view.
		fragmentTransaction.hide(currentFragment);
		fragmentTransaction.add(R.id.fl_content, fragment);
		fragmentTransaction.addToBackStack(null);

		fragmentTransaction.commit();

		// has done commit
		currentFragmentClazz = fragmentClazz;

	}

	private void updateMoreFunction(Class<?> fragmentClazz) {
		boolean moreFunctionEnabled = fragmentClazz.getName().equals(LixianTasksFragment.class.getName());
		// The label is looked up in this fragment's view each time, so onCreateView must already
		// have run.
		mMoreFunctionTV = (TextView) getView().findViewById(R.id.tv_more_function);
		mMoreFunctionTV.setVisibility(moreFunctionEnabled ? View.VISIBLE : View.INVISIBLE);
		String moreTips = getResources().getString(R.string.menu_tips_more);
		SpannableString ss = new SpannableString(moreTips);
		ForegroundColorSpan  fcs = new ForegroundColorSpan(getResources().getColor(R.color.menu_tips_highlight)); 
		// Same highlight as the apps page tip: characters 1 to 3, which needs a string of at least
		// four characters.
		ss.setSpan(fcs, 1, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);          
		mMoreFunctionTV.setText( ss );
	}

	@Override
	public final void onLogout() {
	}

	@Override
	public final void onLoginSuccess() {
		// A completed login reruns the chain, so the section moves past the login step.
		loadFragment();
	}

	@Override
	public final void onLoginStart() {
	}

	@Override
	public final void onLoginFailed(int errorCode) {
	}

	@Override
	public void onStop() {
		super.onStop();

		LoginManager.getInstance().removeListener(this);
	}

	public final void onUserInfoChanged() {
		loadFragment();
	}

}
