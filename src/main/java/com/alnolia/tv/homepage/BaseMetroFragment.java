/*
 * Restores focus when a page is entered sideways. onCreate reads the entry direction from
 * key_direction, and each onResume calls restoreFocus with view ids supplied by the subclass. The
 * direction is cleared only once focus succeeds, so a failed attempt is retried on the next
 * resume.
 */
package com.alnolia.tv.homepage;

import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.alnolia.tv.BaseFragment;
import com.cyvolio.kankan.tv.R;

public abstract class BaseMetroFragment extends BaseFragment {
	// -1 表示无需恢复焦点
	private int direction = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			direction = bundle.getInt("key_direction", -1);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		restoreFocus();
	}

	/**
	 * FOCUS_LEFT focuses the right-hand view and FOCUS_RIGHT the left-hand one. Any other
	 * direction leaves focusId at -1, so no view is found and false is returned.
	 */
	protected final boolean restoreFocus() {
		if (direction == -1) {
			return false;
		}

		View container = getView();
		if (container == null) {
			return false;
		}

		int focusId = -1;
		if (direction == View.FOCUS_LEFT) {
			focusId = getRightFocusId();
		} else if (direction == View.FOCUS_RIGHT) {
			focusId = getLeftFocusId();
		}
		View focusView = container.findViewById(focusId);
		if (focusView != null) {
			boolean isFocused = focusView.requestFocus();
			if (isFocused) {
				// 使默认获取焦点的view居左或者居右
				if (direction == View.FOCUS_LEFT) {
					final int paddingLeft = getResources().getDimensionPixelSize(R.dimen.padding_left);
					try {
						// Needs a HorizontalScrollView two levels above the focused view; with any
						// other layout the cast failure is only logged.
						final HorizontalScrollView scrollParent = (HorizontalScrollView) focusView.getParent().getParent();
						scrollParent.post(new Runnable() {
							@Override
							public void run() {
								scrollParent.scrollBy(paddingLeft + 50, 0);
							}
						});
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				direction = -1;
			}
			return isFocused;
		} else {
			return false;
		}
	}

	/**
	 * (2, FOCUS_RIGHT) gives 3, while (0, FOCUS_LEFT), any index outside 0..5 and any other
	 * direction give -1.
	 */
	public static int getNextFocusIndex(int index, int direction) {
		boolean isInit = index >= 0 && index < 6;
		int nextIndex = -1;
		if (isInit) {
			if (direction == View.FOCUS_LEFT && index > 0) {
				nextIndex = index - 1;
			} else if (direction == View.FOCUS_RIGHT && index < 5) {
				nextIndex = index + 1;
			}
		}
		return nextIndex;
	}

	//左侧获取焦点Id
	protected abstract int getLeftFocusId();
	//右侧获取焦点Id
	protected abstract int getRightFocusId();
	//默认获取焦点的View的id
	public abstract int getDefaultFocusId();
}
