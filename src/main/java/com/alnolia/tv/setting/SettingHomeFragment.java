/*
 * Runs the settings home screen: a MetroContainer of six tiles whose ids drive both the focus
 * effects and the click actions. onActivityCreated builds the MenuItem list and the MenuAdapter,
 * with this fragment as the focus and click listener for every tile. Clicks open the player
 * settings, app store or declaration pages, run an update check, clear caches, or log in or out.
 * Logging out goes through a ConfirmDialog and LogoutRunnable back to logout. Login events from
 * LoginManager, listened to between onResume and onDestroy, make the adapter redraw the login
 * tile.
 */
package com.alnolia.tv.setting;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnolia.tv.appstore.AppStoreActivity;
import com.alnolia.tv.util.AppUtils;
import com.alnolia.tv.util.PlayerSettings;
import com.alnolia.tv.homepage.BaseMetroFragment;
import com.alnolia.tv.homepage.ConfirmDialog;
import com.alnolia.tv.homepage.MainActivity;
import com.alnolia.tv.homepage.MetroContainer;
import com.alnolia.tv.homepage.RootRelativeLayout;
import com.alnolia.tv.onlinerecord.RecordSyncManager;
import com.alnolia.tv.update.UpdateChecker;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.user.login.UserActivity;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;

public class SettingHomeFragment extends BaseMetroFragment implements View.OnClickListener, View.OnFocusChangeListener, LoginManager.LoginListener {
	
	private UpdateChecker mUpdateChecker;
	private MenuAdapter mAdapter;
	private MetroContainer mMetroContainer;
	
	private ProgressBar mProgressBar;
	private ImageButton mReloadButton;
	private TextView mTipsText;
	private View mEmptyView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting_home, container, false);
		
		mProgressBar = (ProgressBar) view.findViewById(R.id.loading_progress);
		mMetroContainer = (MetroContainer) view.findViewById(R.id.metro_widget);
		mEmptyView = view.findViewById(R.id.empty_view);
		mTipsText = (TextView) view.findViewById(R.id.menu_tips);
		
		mEmptyView.setVisibility(View.GONE);
		
		mReloadButton = (ImageButton) mEmptyView.findViewById(R.id.empty_reload);
		mReloadButton.setVisibility(View.GONE);
		
		String tipsText = getResources().getString(R.string.menu_tips_more);
		SpannableString ss = new SpannableString(tipsText);
		// Colors the characters from index 1 up to, but not including, index 4 of the tip text.
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.menu_tips_highlight)), 1, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		mTipsText.setText(ss);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mTipsText.setVisibility(View.VISIBLE);
		
		FragmentActivity activity = getActivity();
		
		// view ids: 2111 login, 2112 version, 2113 play setting, 2114 download apk, 2115 clear cache, 2116 app store
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		// The second number is the layout type, and list order sets tile order, so the clear-cache
		// tile comes before the download tile.
		items.add(new MenuItem(2111, 0));
		items.add(new MenuItem(2112, 1));
		items.add(new MenuItem(2113, 2));
		items.add(new MenuItem(2115, 4));
		items.add(new MenuItem(2114, 3));
		items.add(new MenuItem(2116, 5));
		mAdapter = new MenuAdapter(activity, items, this, this);
		
		mMetroContainer.setAdapter(mAdapter);
		restoreFocus();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Registered on resume (a second add is ignored) and removed when the fragment is destroyed.
		LoginManager.getInstance().addListener(this);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		LoginManager.getInstance().removeListener(this);
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus){
			// Tells the container which tile now holds focus, then grows the tile to 105% over 200
			// ms.
			mMetroContainer.setFocusedView(v);
			
			if(v.getTag() != null && v.getTag() instanceof MenuAdapter.ViewHolder){
				((MenuAdapter.ViewHolder)v.getTag()).indicator.setSelected(true);
			}

			// After the grow animation ends, the root is redrawn when this fragment sits in
			// MainActivity.
			v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					FragmentActivity activity = getActivity();
					if(activity != null && activity instanceof MainActivity){
						((MainActivity)activity).invalidateRoot();
					}
				}
			}).start();
		}else{
			// Losing focus clears the indicator and shrinks the tile back to normal size in 100
			// ms.
			if(v.getTag() != null && v.getTag() instanceof MenuAdapter.ViewHolder){
				((MenuAdapter.ViewHolder)v.getTag()).indicator.setSelected(false);
			}
			v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
		}
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		final Animation animation;
		// Only an entering transition with an animation resource is wrapped; other cases use the
		// base behavior.
		if(enter && nextAnim != 0){
			animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The shared focus blur is turned off while the enter animation plays. It is
					// turned back on when the animation ends, followed by a root redraw in
					// MainActivity.
					RootRelativeLayout.focusBlurEnabled = false;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					RootRelativeLayout.focusBlurEnabled = true;
					FragmentActivity activity = getActivity();
					if(activity != null && activity instanceof MainActivity){
						((MainActivity)activity).invalidateRoot();
					}
				}
			});
		}else{
			animation = super.onCreateAnimation(transit, enter, nextAnim);
		}
		return animation;
	}

	@Override
	public final int getDefaultFocusId() {
		return 5;
	}
	
	@Override
	protected final int getLeftFocusId() {
		// The login tile's id, reported as the left focus target.
		return 2111;
	}
	
	@Override
	protected final int getRightFocusId() {
		// The app store tile's id, reported as the right focus target.
		return 2116;
	}
	
	@Override
	public void onClick(View view) {
		// These ids are the MenuItem view ids that the adapter set on each tile.
		switch(view.getId()){
		case 2113:
			startActivity(new Intent(getActivity(), SettingActivity.class));
			break;
		case 2112:
			// A fresh UpdateChecker is made on each click and marked as a manual check after it is
			// started.
			mUpdateChecker = new UpdateChecker(getActivity());
			mUpdateChecker.checkForUpdate(true);
			mUpdateChecker.markManualCheck();
			break;
		case 2116:
			startActivity(new Intent(getActivity(), AppStoreActivity.class));
			break;
		case 2114:
			startActivity(new Intent(getActivity(), DeclareActivity.class));
			break;
		case 2115:
			// Clears both the image loader's disk cache and the player cache before confirming
			// with a toast.
			ImageLoader.getInstance().clearDiskCache();
			PlayerSettings.getInstance(getActivity()).resetCache(true);
				
			AppUtils.showToast(getActivity(), "缓存清除成功", Toast.LENGTH_LONG);
			break;
		case 2111:
			// A logged-in user is asked to confirm first; the dialog runs LogoutRunnable, which
			// calls logout below. Otherwise the login screen opens.
			if(LoginManager.getInstance().isLoggedIn()){
				ConfirmDialog dialog = new ConfirmDialog();
				dialog.show(getActivity(), new LogoutRunnable(this, dialog));
			}else{
				startActivity(new Intent(getActivity(), UserActivity.class));
			}
			break;
		}
	}

	public final void logout(ConfirmDialog dialog) {
		// Clears the online records, logs out of LoginManager, then closes the confirm dialog that
		// started the logout.
		RecordSyncManager.getInstance().clearOnline(getActivity());
		LoginManager.getInstance().logout();
		dialog.dismiss();
	}

	@Override
	public final void onLoginStart() {
	}

	@Override
	public final void onLoginSuccess() {
		// Rewrites the login tile's nickname and tip; this method and onLogout are the only login
		// events acted on.
		mAdapter.refreshLoginState();
	}

	@Override
	public final void onLoginFailed(int errorCode) {
	}

	@Override
	public final void onLogout() {
		mAdapter.refreshLoginState();
	}
	
	

}
