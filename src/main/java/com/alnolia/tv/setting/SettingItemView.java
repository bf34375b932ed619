/*
 * A settings row that cycles through a fixed list of string resources with D-pad left and right,
 * or by touching its arrow areas, and writes each new choice straight into PlayerSettings. The
 * itemType attribute picks which setting key is written. setOptions must come before setIndex or
 * any key press, and setIndex only shows a value without saving it. Arrow images switch to a
 * pressed look on key or touch down and back again on up.
 */
package com.alnolia.tv.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnolia.tv.util.PlayerSettings;
import com.cyvolio.kankan.tv.R;

public class SettingItemView extends LinearLayout implements View.OnTouchListener {
	private Context mContext;

	/**
	 * Read from the itemType attribute, defaulting to TYPE_PLAY; saveOption switches on it to
	 * choose the preference key.
	 */
	private int mType;
	//播放档次
	private final int TYPE_PLAY = 0;
	
	//片头跳过
	private final int TYPE_SKIP = 1;
	
	//播放比例
	private final int TYPE_PROPORTION = 2;

	//解码器
	private final int TYPE_DECODER = 3;
	
	private ImageView mLeftArrow;
	private ImageView mRightArrow;
	
	private LinearLayout mLeftArrowLayout;
	private LinearLayout mRightArrowLayout;
	
	private Button mContentButton;
	
	private int mIndex = 0;
	private int[] mOptions;
	
	private PlayerSettings mPrefs;
	
	public SettingItemView(Context context) {
		super(context);
		init(context, null);
	}
	
	public SettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SettingItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		
		// Styled attributes are read first, and the TypedArray is recycled at the end of init,
		// after the label is applied.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView);

		String indicatorText = a.getString(R.styleable.SettingItemView_itemLabel);
		mType = a.getInt(R.styleable.SettingItemView_itemType, TYPE_PLAY);
		
		inflate(context, R.layout.setting_item, this);
		
		mLeftArrow = (ImageView) findViewById(R.id.arrow_left);
		mRightArrow = (ImageView) findViewById(R.id.arrow_right);

		mLeftArrowLayout = (LinearLayout) findViewById(R.id.arrow_left_ll);
		mLeftArrowLayout.setOnTouchListener(this);
		mRightArrowLayout = (LinearLayout) findViewById(R.id.arrow_right_ll);
		mRightArrowLayout.setOnTouchListener(this);
		
		mContentButton = (Button) findViewById(R.id.setting_content);
		mContentButton.setText(indicatorText);
				
		mContentButton.setOnKeyListener(mKeyListener);
		
		a.recycle();
	}

	public void setText(String text) {
		mContentButton.setText(text);
	}

	/**
	 * Shows the option at index, so that the next left or right press moves on from it.
	 */
	public void setIndex(int index) {
		mIndex = index;
		// Expects setOptions to have run and index to be within the options array.
		mContentButton.setText(mOptions[index]);
	}
	
	public void setOptions(int[] options) {
		mOptions = options;
	}
	
	private void nextOption() {
		mIndex ++;
		// Wraps past the end: with three options, index 2 moves to 3 and then back to 0.
		if (mIndex >= mOptions.length) {
			mIndex -= mOptions.length;
		}
		
		mContentButton.setText(mOptions[mIndex]);
		
		saveOption();
	}
	
	protected final void previousOption() {
		mIndex --;
		// Wraps below zero: with three options, index 0 moves to -1 and then to 2.
		if (mIndex < 0) {
			mIndex += mOptions.length;
		}
		
		mContentButton.setText(mOptions[mIndex]);

		saveOption();
	}
	
	private void saveOption() {
		// Looked up on each save rather than once in init.
		mPrefs = PlayerSettings.getInstance(mContext);
		
		switch (mType) {
		case TYPE_PLAY:
			// Play rows store profile codes rather than indexes: index 0 stores -1, 1 stores 4, 2
			// stores 3, 3 stores 5 and 4 stores 6; SettingFragment maps them back.
			switch (mIndex) {
			case 0:
				mPrefs.setInt("play_profile", -1);
				break;
			case 1:
				mPrefs.setInt("play_profile", 4);
				break;
			case 2:
				mPrefs.setInt("play_profile", 3);
				break;
			case 3:
				mPrefs.setInt("play_profile", 5);
				break;
			case 4:
				mPrefs.setInt("play_profile", 6);
				break;
			}
			
			break;

		case TYPE_SKIP:
			// The other types store the raw index.
			mPrefs.setInt("skip_profile", mIndex);
				
			break;

		case TYPE_PROPORTION:
			mPrefs.setInt("proportion_profile", mIndex);
			
			break;
		case TYPE_DECODER:
			mPrefs.setInt("decoder_profile", mIndex);
			
			break;
		}
	}

	
	private View.OnKeyListener mKeyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only key-down left and right are consumed; key-up resets both arrows and, like every
			// other key, returns false so the event goes on.
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
					previousOption();
					mLeftArrow.setImageResource(R.drawable.arrow_left_pressed);
					return true;
				}else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
					nextOption();
					mRightArrow.setImageResource(R.drawable.arrow_right_pressed);
					return true;
				}
			}else if(event.getAction() == KeyEvent.ACTION_UP){
				mLeftArrow.setImageResource(R.drawable.arrow_left_normal);
				mRightArrow.setImageResource(R.drawable.arrow_right_normal);
			}
			return false;
		}
	};
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			if (v.getId() == R.id.arrow_left_ll) {

				previousOption();
				mLeftArrow.setImageResource(R.drawable.arrow_left_pressed);

			} else if (v.getId() == R.id.arrow_right_ll) {

				nextOption();
				mRightArrow.setImageResource(R.drawable.arrow_right_pressed);
			}

			break;

		case MotionEvent.ACTION_UP:
			
			mLeftArrow.setImageResource(R.drawable.arrow_left_normal);
			mRightArrow.setImageResource(R.drawable.arrow_right_normal);
			
			break;
			
		}
		
		
		// Touches on the arrow areas are always consumed, and only the down event changes the
		// option.
		return true;
	}

}
