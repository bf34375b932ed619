package com.alnolia.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alnolia.tv.util.AppUtils;
import com.cyvolio.kankan.tv.R;

/**
 * Base of the content fragments shown in a KankanActivity. KankanActivity asks the visible ones
 * for menu items (addMenuItems), passes their menu clicks back (onMenuAction) and offers them the
 * back key first (handleBackPress).
 */
public class BaseFragment extends Fragment {

	/**
	 * Adds this fragment's items to the popup menu; none by default.
	 */
	public void addMenuItems(KankanActivity.OptionsMenu menu) {
	}

	/**
	 * Called with the id of a clicked menu item that this fragment added.
	 */
	public void onMenuAction(int id) {
	}

	/**
	 * @return true if the back key was handled here
	 */
	protected boolean handleBackPress() {
		return false;
	}

	/**
	 * Shows the fragment class in place of the activity's content.
	 */
	protected void showFragmentWithArgs(Class<?> fragmentClazz, Bundle arguments) {
		// Replaces whatever is in content_frame without a back-stack entry, so the back key does
		// not bring it back.
		getFragmentManager().beginTransaction().replace(R.id.content_frame,
				Fragment.instantiate(getActivity(), fragmentClazz.getName(), arguments)).commit();
	}

	/**
	 * Shows the fragment class over the given fragment, which comes back with the back key.
	 */
	protected void showNestedFragment(Fragment fragment, Class<?> fragmentClazz, Bundle arguments) {
		// The hidden fragment stays added and keeps its state; popping the back stack removes the
		// new one and shows it again.
		getFragmentManager().beginTransaction().hide(fragment).add(R.id.content_frame,
				Fragment.instantiate(getActivity(), fragmentClazz.getName(), arguments))
				.addToBackStack(null).commit();
	}

	protected final void launchActivity(Class<?> activityClass, Bundle extras) {
		Intent intent = new Intent(getActivity(), activityClass);
		// Null extras are allowed; the intent is then sent without any.
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
	}

	/**
	 * May be called from any thread; the toast is shown on the UI thread.
	 */
	public final void showToast(final String text, final int duration) {
		final Activity activity = getActivity();
		// Detached from its activity, the fragment shows no toast, and no error is raised.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppUtils.showToast(activity, text, duration);
				}
			});
		}
	}

	public final void showToast(int resId, int duration) {
		// Unlike the String overload, this needs the fragment attached, since getString resolves
		// through its activity.
		showToast(getString(resId), duration);
	}

	protected final void showAlert(String title, String message) {
		// getActivity must be non-null, so call this only while the fragment is attached.
		new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Paid titles can't be played here.
	 */
	protected final void showPaymentUnavailable() {
		showAlert(getString(R.string.tip), getString(R.string.tips_unsurport_for_play));
	}
}
