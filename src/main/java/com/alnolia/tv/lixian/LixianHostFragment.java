/*
 * Base for fragments shown inside LixianMainFragment. Its navigation calls forward to the host in
 * mainFragment after setting the more-function label, which is visible only when the target is
 * LixianTasksFragment. It also keeps a view that it refocuses whenever the fragment is shown
 * again.
 */
package com.alnolia.tv.lixian;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.alnolia.tv.BaseFragment;
import com.alnolia.tv.util.Logger;
import com.cyvolio.kankan.tv.R;

public class LixianHostFragment extends BaseFragment {

	private static final Logger LOG = Logger.getLogger(LixianHostFragment.class.getName());
	private View focusView;

	/**
	 * Set by LixianMainFragment right after instantiation; the navigation methods use it without a
	 * null check, so it must be set before they run.
	 */
	LixianMainFragment mainFragment;

	protected final void showFragment(Class<?> fragmentClazz) {
		showFragmentWithArgs(fragmentClazz, null);
	}

	@Override
	protected final void showFragmentWithArgs(Class<?> fragmentClazz, Bundle arguments) {
		LOG.info("setContentFragment:" + fragmentClazz.getSimpleName());

		updateMoreButton(fragmentClazz);

		mainFragment.setContentFragment(fragmentClazz, arguments);
	}

	@Override
	protected final void showNestedFragment(Fragment fragment, Class<?> fragmentClazz, Bundle arguments) {

		updateMoreButton(fragmentClazz);

		mainFragment.pushFragment(fragment, fragmentClazz, arguments);
	}

	private void updateMoreButton(Class<?> fragmentClazz) {
		boolean moreFunctionEnabled = fragmentClazz.getName().equals(LixianTasksFragment.class.getName());
		// The label is looked up in the activity, so the fragment must be attached.
		getActivity().findViewById(R.id.tv_more_function).setVisibility(moreFunctionEnabled ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (!hidden && focusView != null) {
			focusView.requestFocus();
		}
	}


	/**
	 * Stores the view for onHiddenChanged and focuses it at once; passing null clears it.
	 */
	protected final void setFocusView(View focusView) {
		this.focusView = focusView;
		if (this.focusView != null) {
			this.focusView.requestFocus();
		}

	}

}
