/*
 * Detects an upward drag that starts in a thin strip at the bottom of the screen and turns it into
 * a Menu key-down sent to the activity. Two flags carry state between calls: gestureActive marks a
 * drag in progress, and dispatching blocks all handling for one second after a key is sent. The
 * caller passes each touch event to onTouchEvent and stops its own dispatch when true comes back.
 */
package com.alnolia.tv.util;

import android.app.Activity;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.alnolia.util.ActivityHelper;
import com.cyvolio.kankan.tv.R;

public final class MenuGesture {
    /** 底部手势敏感区的起始Y值 */
    private int bottomDragY = ActivityHelper.getScreenHeight() - 20;

    /** 底部手势敏感区的结束Y值 */
    private int topDragY = ActivityHelper.getScreenHeight() - 50;

    /**
     * The Handler is bound to the constructing thread, so the instance must be created on a thread
     * with a Looper, and the flag reset runs on that thread.
     */
    private Handler handler = new Handler();

    boolean dispatching;

    private boolean gestureActive;

    private Activity activity;
    private View anchorView;

    /**
     * 构建手势拖动菜单
     *
     * @param act 需要呼出菜单的Activity
     */
    public MenuGesture(Activity act) {
        activity = act;
        if (activity != null) {
            // Y grows downward. With a screen 1080 px high and dimensions of 20 and 50 px,
            // bottomDragY is 1060 and topDragY is 1030.
            int dragBottomHeight = activity.getResources().getDimensionPixelSize(
                    R.dimen.menu_drag_bottom);
            bottomDragY = ActivityHelper.getScreenHeight() - dragBottomHeight;
            int dragUpHeight = activity.getResources().getDimensionPixelSize(R.dimen.menu_drag_top);
            topDragY = ActivityHelper.getScreenHeight() - dragUpHeight;
        }
    }

    /**
     * 触摸屏幕时调用，用于判断是否呼出菜单。
     *
     * @param event 触摸屏幕事件信息
     * @return 是否需要中断向上层派发事件。
     */
    public final boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        // 过滤掉菜单键引发的触摸事件
        if (!dispatching) {
            // The do-while(false) only gives break a target for ending handling early.
            do {
                // 如果底部手势拖动还未开始
                if (!gestureActive) {
                    int action = event.getAction();
                    // A drag starts on a down or hover-exit event whose y lies below bottomDragY.
                    // Any other event outside a drag is left unconsumed.
                    boolean isTouchEvent = action == MotionEvent.ACTION_HOVER_EXIT
                            || action == MotionEvent.ACTION_DOWN;
                    if (isTouchEvent) {
                        float y = event.getY();
                        if (y > bottomDragY) { // 屏幕底部有触摸屏幕事件
                            gestureActive = true;
                            consumed = true;
                            break;
                        }
                    }

                    // 如果底部手势拖动已经开始
                } else {
                    int action = event.getAction();
                    boolean isHoverOrUp = action == MotionEvent.ACTION_HOVER_ENTER
                            || action == MotionEvent.ACTION_UP;
                    // An up or hover-enter ends the drag. Only one above topDragY (y 1000 against
                    // 1030 in the example) sends the key, and either way the state resets.
                    if (isHoverOrUp) {
                        // 需要手势从底部拖动到topDragY以上
                        if (event.getY() < topDragY) {
                            KeyEvent menuDown = new KeyEvent(KeyEvent.ACTION_DOWN,
                                    KeyEvent.KEYCODE_MENU);
                            if (anchorView != null) {
                                anchorView.dispatchKeyEvent(menuDown);
                            } else if (activity != null) {
                                activity.dispatchKeyEvent(menuDown);
                            }
                            // Handling is suppressed for 1000 ms after the key is sent; the
                            // Runnable clears the flag on the handler's thread.
                            dispatching = true;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    dispatching = false;
                                }
                            }, 1000);
                        }
                        // 重置状态，准备下一次拖动手势
                        gestureActive = false;
                    }

                    // 手势拖动中，不允许派发到上层的触摸屏幕事件。
                    consumed = true;
                    break;
                }
            } while (false);
        }
        return consumed;
    }
}
