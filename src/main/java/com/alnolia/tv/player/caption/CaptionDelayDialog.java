/*
 * Dialog that lets the user adjust a caption delay in whole seconds, shown as the label of a
 * button. The value changes in two ways: D-pad left and right keys on the focused delay button go
 * through keyListener, and touches on the two arrow layouts go through onTouch. Both paths
 * decrement or increment delaySeconds, refresh the label through updateDelayText, and swap the
 * arrow images between pressed and normal. Callers read the result with getDelay; the dialog
 * itself does not apply it.
 */
package com.alnolia.tv.player.caption;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvolio.kankan.tv.R;

//修改字幕延迟时间的对话框
public final class CaptionDelayDialog extends Dialog implements View.OnTouchListener  {
	
	private Button delayButton;
	private Button closeButton;
	/**
	 * Starts at 1 and has no lower or upper bound; each left press or touch subtracts one and each
	 * right press or touch adds one.
	 */
	private int delaySeconds = 1;
	private ImageView arrowLeft;
	private ImageView arrowRight;
	private LinearLayout arrowRightLayout;
	private LinearLayout arrowLeftLayout;

	/**
	 * Uses the caption_dialog style; the views exist only after onCreate has run.
	 */
	public CaptionDelayDialog(Context context) {
    	super(context, R.style.caption_dialog);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.caption_dialog);
    	setCancelable(true);
    	// updateDelayText writes to delayButton, so the button is looked up before the first call;
    	// on creation the label shows the current value, e.g. "+ 1 秒".
    	delayButton = (Button) findViewById(R.id.delay);
    	updateDelayText();
    	closeButton = (Button)findViewById(R.id.caption_delay_close);
    	arrowLeft = (ImageView)findViewById(R.id.arrow_left);
    	arrowRight = (ImageView)findViewById(R.id.arrow_right);
    	arrowLeftLayout = (LinearLayout) findViewById(R.id.arrow_left_ll);
    	// Both arrow layouts share onTouch, which tells them apart by view id.
    	arrowLeftLayout.setOnTouchListener(this);
    	arrowRightLayout = (LinearLayout) findViewById(R.id.arrow_right_ll);
    	arrowRightLayout.setOnTouchListener(this);
    	
    	//点击字幕延时的部分响应， 遥控器上左右方向键，加减时间
    	delayButton.setOnKeyListener(keyListener );  
    	//点击关闭按钮响应
    	closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dismiss();
            }
        });
    }
    
    /**
     * Returns the delay as last adjusted, which can be zero or negative.
     */
    public int getDelay() {
    	return delaySeconds;
    }
    
    @Override
    public void show() {
    	//重新显示对话框的时候，重新请求字幕延时部分的焦点
    	if (delayButton!=null) {
    		// delayButton is null before the first show, because Dialog runs onCreate only inside
    		// super.show; on later shows focus returns to the button so D-pad keys reach
    		// keyListener.
    		delayButton.requestFocus();
    	}
    	
    	super.show();
    }
    
    //点击字幕延时的部分的响应， 遥控器上左右方向键，加减时间
    View.OnKeyListener keyListener = new View.OnKeyListener() {

		// Handles keys on the focused delay button. A held key repeats ACTION_DOWN, so each repeat
		// moves the delay by one more second.
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			
			boolean handled = false;
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
				{
					delaySeconds--;
	            	updateDelayText();
	            	arrowLeft.setImageResource(R.drawable.arrow_left_pressed);
	                handled = true;
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    delaySeconds++;
	            	updateDelayText();
	            	arrowRight.setImageResource(R.drawable.arrow_right_pressed);
	                handled = true;
				} else if(keyCode==KeyEvent.KEYCODE_BACK){
					// BACK is consumed here and dismisses the dialog directly.
					dismiss();
					handled = true;
				}
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
            	// Every key release, not only left or right, resets both arrows and is reported as
            	// handled.
            	arrowLeft.setImageResource(R.drawable.arrow_left_normal);
            	arrowRight.setImageResource(R.drawable.arrow_right_normal);
                handled = true;
            }
				
			// Other key-down events return false, so the dialog's default key handling still
			// applies to them.
			return handled;
		}
		
	};
    
    private void updateDelayText() {
    	// Positive values get an explicit plus sign; zero and negatives print as they are, e.g. 3
    	// gives "+ 3 秒", 0 gives "0 秒", -2 gives "-2 秒".
    	if (delaySeconds > 0) {
    		delayButton.setText("+ " + delaySeconds + " 秒");
    	} else {
    		delayButton.setText(delaySeconds + " 秒");
    	}
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touch counterpart of keyListener: one press on an arrow layout changes the delay once,
		// however long it is held, and release restores both arrows.
		switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	if(v.getId() == R.id.arrow_left_ll) {
            		delaySeconds--;
	            	updateDelayText();
	            	arrowLeft.setImageResource(R.drawable.arrow_left_pressed);
            	} else if(v.getId() == R.id.arrow_right_ll) {
            		delaySeconds++;
	            	updateDelayText();
	            	arrowRight.setImageResource(R.drawable.arrow_right_pressed);
            	}
                break;
            case MotionEvent.ACTION_UP:
            	arrowLeft.setImageResource(R.drawable.arrow_left_normal);
            	arrowRight.setImageResource(R.drawable.arrow_right_normal);
            	break;
        }
		// Returning true consumes every touch event, which is what keeps the matching ACTION_UP
		// coming to this listener.
		return true;
	}
}
