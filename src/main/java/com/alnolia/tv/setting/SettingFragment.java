/*
 * Shows the player setting rows and loads each row's current choice from PlayerSettings.
 * onActivityCreated must give every SettingItemView its option list before onResume calls
 * setIndex, since setIndex reads that list. Rows then save their own changes as the user flips
 * them. Tapping the version line opens the declaration page.
 */
package com.alnolia.tv.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.tv.BaseFragment;
import com.alnolia.tv.app.TVKankanApplication;
import com.alnolia.tv.util.PlayerSettings;
import com.cyvolio.kankan.tv.R;

public class SettingFragment extends BaseFragment {
	
	private SettingItemView mProfileItem;
	private SettingItemView mSkipItem;
	
	private SettingItemView mProportionItem;
	private SettingItemView mDecoderItem;
	
	//播放档次{自动,1080P,720P,蓝光,3D}
	private int[] mProfileOptions = {
		R.string.auto,
		R.string.profile_1080p,
		R.string.profile_720p,
		R.string.profile_blue,
		R.string.profile_3d
	};
	
	/**
	 * Index 0 is open and 1 is close; the index itself is what gets stored and read back as
	 * skip_profile.
	 */
	private int[] mSkipOptions = {
		R.string.open, 
		R.string.close
	};
	
	//播放比例{自动,原始比例,填充全屏}
	private int[] mProportionOptions = {
		R.string.auto,
		R.string.original_proportion,
		R.string.auto_fullscreen
	};

	//解码器{自动,软解,硬解}
	private int[] mDecoderOptions = {
		R.string.auto,
		R.string.decoder_soft,
		R.string.decoder_hard
	};
	
	private PlayerSettings mPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Fetched once here and reused by onResume each time the screen returns.
		mPrefs = PlayerSettings.getInstance(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mProfileItem = (SettingItemView) getView().findViewById(R.id.setting_profile_btn);
		// Gives the first row focus so that navigation starts on it.
		mProfileItem.requestFocus();
		mProfileItem.setOptions(mProfileOptions);
		
		mSkipItem = (SettingItemView) getView().findViewById(R.id.setting_skip_btn);
		mSkipItem.setOptions(mSkipOptions);

		mProportionItem = (SettingItemView) getView().findViewById(R.id.setting_proportion_btn);
		mProportionItem.setOptions(mProportionOptions);
		
		mDecoderItem = (SettingItemView) getView().findViewById(R.id.setting_decoder_btn);
		mDecoderItem.setOptions(mDecoderOptions);
		
		mVersionText = ((TextView) getView().findViewById(R.id.versionInfo));
		mVersionText.setText("版本号："+TVKankanApplication.versionName);
		mVersionText.setOnClickListener(mDeclareClickListener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Stored values are profile codes, not row indexes; this switch is the inverse of
		// SettingItemView.saveOption.
		int profileOption = mPrefs.getInt("play_profile");
		
		int profileIndex = 0;
		
		// For example, a stored 5 shows index 3, the profile_blue option; -1 or any unknown code
		// shows index 0, auto.
		switch(profileOption){
			case 4:
				profileIndex = 1;
				break;
			case 3:
				profileIndex = 2;
				break;
			case 5:
				profileIndex = 3;
				break;
			case 6:
				profileIndex = 4;
				break;
			default:
				profileIndex = 0;
		}
		
		mProfileItem.setIndex(profileIndex);
		
		// Read straight from the preferences with a default of 0, so an unset value shows the
		// first skip option.
		int skipOption = mPrefs.preferences.getInt("skip_profile", 0);
		
		mSkipItem.setIndex(skipOption);

		// Proportion and decoder choices are stored as plain indexes, so they are shown unchanged.
		int proportionOption = mPrefs.getProportionProfile();
		mProportionItem.setIndex(proportionOption);

		int decoderoption = mPrefs.getDecoderProfile();
		mDecoderItem.setIndex(decoderoption);
		
	}
	
	//版本信息
	private TextView mVersionText;
	private View.OnClickListener mDeclareClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), DeclareActivity.class);
			startActivity(intent);
		}
	};
	
}
