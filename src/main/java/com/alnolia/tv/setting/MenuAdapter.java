/*
 * Builds the settings menu tiles for a MetroContainer from a list of MenuItem entries. Each tile's
 * layout comes from the item's type number and its id from the item's view id. Every tile shares
 * the focus and click listeners passed in by the caller. The login tile keeps its nickname and tip
 * views so that refreshLoginState can later rewrite them from LoginManager's current state.
 */
package com.alnolia.tv.setting;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alnolia.tv.app.TVKankanApplication;
import com.alnolia.tv.homepage.MetroContainer;
import com.alnolia.tv.user.login.LoginManager;
import com.alnolia.tv.user.login.User;
import com.cyvolio.kankan.tv.R;

import java.util.ArrayList;

public final class MenuAdapter extends MetroContainer.MetroAdapter {
	
	private LayoutInflater mInflater;
	private View.OnFocusChangeListener mFocusListener;
	private View.OnClickListener mClickListener;
	private ArrayList<MenuItem> mItems;
	private TextView mNicknameView;
	private TextView mLoginTipView;
	private Context mContext;
	
	public MenuAdapter(Context context, ArrayList<MenuItem> items, View.OnFocusChangeListener focusListener, View.OnClickListener clickListener){
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mFocusListener = focusListener;
		mClickListener = clickListener;
		mItems = items;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public View getView(int position) {
		View view = null;
		int layoutId = 0;
		
		// Switches on the item's type number, not its list index; with SettingHomeFragment's list,
		// index 3 holds type 4 and so gets the clear-cache layout.
		switch(getItemType(position)){
			case 0:
				layoutId = R.layout.metro_setting_user_login;
				break;
			case 1:
				layoutId = R.layout.metro_setting_check_update;
				break;
			case 2:
				layoutId = R.layout.metro_setting_play_setting;
				break;
			case 3:
				layoutId = R.layout.metro_setting_download_apk;
				break;
			case 4:
				layoutId = R.layout.metro_setting_clear_cache;
				break;
			case 5:
				layoutId = R.layout.metro_setting_apptore;
				break;
		}
		
		view = mInflater.inflate(layoutId, null);
		// The click and focus handlers tell tiles apart by this id, so it must match the ids they
		// switch on.
		view.setId(getItem(position).viewId);
		view.setOnFocusChangeListener(mFocusListener);
		view.setOnClickListener(mClickListener);
		// 2112: version item, 2111: login item
		if(view.getId() == 2112){
			TextView versionText = (TextView) view.findViewById(R.id.current_version);
			versionText.setText(mContext.getResources().getString(R.string.current_version, TVKankanApplication.versionName));
		}else if(view.getId() == 2111){
			// Kept so refreshLoginState can update the login tile after login or logout; calling
			// it before this tile is built leaves these fields null.
			mNicknameView = (TextView) view.findViewById(R.id.nickname);
			mLoginTipView = (TextView) view.findViewById(R.id.login_tip);
			refreshLoginState();
		}
		
		return view;
	}

	@Override
	public int getSpan(int position) {
		// Only the login type, 0, takes two columns; every other tile takes one.
		int span = 1;
		switch(getItemType(position)){
			case 0:
				span = 2;
				break;
		}
		return span;
	}
	
	private MenuItem getItem(int position){
		return mItems.get(position);
	}
	
	private int getItemType(int position){
		return getItem(position).position;
	}
	
	public void refreshLoginState(){
		if(LoginManager.getInstance().isLoggedIn()){
			mNicknameView.setText(getNickname());
			mLoginTipView.setText(R.string.click_to_logout);
		}else{
			mNicknameView.setText(R.string.nologin);
			mLoginTipView.setText(R.string.click_to_login);
		}
	}
	
	private String getNickname(){
		User user = LoginManager.getInstance().getUser();
		// Falls back from nickname to username to id, and yields an empty string when no user is
		// set.
		return user != null ? ( !TextUtils.isEmpty(user.nickName) ? user.nickName : !TextUtils.isEmpty(user.username) ? user.username : user.id) : "";
	}
	
	final static class ViewHolder {
		public TextView indicator;
	}
}
