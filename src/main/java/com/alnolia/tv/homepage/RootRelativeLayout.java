/*
 * Root layout of the home screen that bends focus navigation toward the activity's navigation item
 * and paints a blurred frame around whatever is focused inside the metro container. Until
 * setActivity is called, focus search, unhandled moves and drawing fall back to stock
 * RelativeLayout behaviour. focusSearch narrows the default result, dispatchUnhandledMove hands
 * moves that no view accepted to MainActivity.selectNaviItem, and dispatchDraw paints the frame
 * after the children.
 */
package com.alnolia.tv.homepage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alnolia.app.DebugConfig;
import com.cyvolio.kankan.tv.R;

public class RootRelativeLayout extends RelativeLayout {
    /**
     * 对焦模糊效果是否开启
     */
    public static boolean focusBlurEnabled = true;

    private MainActivity activity;
    private View lastFocusedView;

    private NinePatchDrawable focusBlurDrawable;
    private Rect drawablePadding = new Rect();

    public RootRelativeLayout(Context context) {
        super(context);
        loadFocusBlur();
    }

    public RootRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadFocusBlur();
    }

    public RootRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadFocusBlur();
    }

    private void loadFocusBlur() {
        focusBlurDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.focused_bg_blur);
        if (focusBlurDrawable != null) {
            // The nine-patch's padding is how far the frame extends beyond the focused view on
            // each side.
            focusBlurDrawable.getPadding(drawablePadding);
        }
    }

    @Override
    public View focusSearch(View focused, int direction) {
        lastFocusedView = super.focusSearch(focused, direction);
        if (activity == null) {
            return lastFocusedView;
        }

        View navItem = activity.getNaviView();
        if (direction == View.FOCUS_UP) {
            if (lastFocusedView != null && focused != null && navItem != null) {
                Rect candidate = new Rect(), navi = new Rect();
                lastFocusedView.getGlobalVisibleRect(candidate);
                navItem.getGlobalVisibleRect(navi);
                // Redirects an upward move to the navigation item when the default target would
                // sit above the navigation item's bottom edge, unless focus is already on it.
                if (candidate.top < navi.bottom && focused != navItem) {
                    return navItem;
                }
            }
            return lastFocusedView;
        } else if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            boolean isRootMenu = false;
            if (focused == null) {
                return lastFocusedView;
            } else if (lastFocusedView == null) {
                return null;
            } else if (lastFocusedView.getParent() == focused.getParent()) {
                isRootMenu = true;
            }
            return isRootMenu ? lastFocusedView : null;
        } else if (direction == View.FOCUS_DOWN) {
            // 从右侧搜索框或右侧登录框向下可以到达
            return ((focused.getId() == R.id.search_on_actionbar
                    || focused.getId() == R.id.login_on_actionbar)
                    && navItem != null ? navItem : lastFocusedView);
        } else {
            // fallback
            return lastFocusedView;
        }
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        if (activity == null) {
            return super.dispatchUnhandledMove(focused, direction);
        }
        if (focused.getId() == R.id.search_on_actionbar ||
                focused.getId() == R.id.login_on_actionbar) {
            // 右侧搜索框和登录框交给默认处理
            return super.dispatchUnhandledMove(focused, direction);
        } else {
            // Lets the activity switch navigation items in the requested direction; if it
            // declines, default handling applies.
            if (activity.selectNaviItem(direction))
                return true;
            else return super.dispatchUnhandledMove(focused, direction);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (activity == null || !focusBlurEnabled) {
            return;
        }
        MetroContainer metro = activity.getMetroWidget();
        if (metro == null) {
            return;
        }

        View rawFocusedView = metro.getFocusedChild();
        if (rawFocusedView == null || focusBlurDrawable == null) {
            return;
        }

        View focusedView = rawFocusedView;
        // Descends through focused children to the view that actually holds focus, so the frame
        // fits the innermost focused view rather than its container.
        while (focusedView != null && !focusedView.isFocused()
                && focusedView instanceof ViewGroup) {
            focusedView = ((ViewGroup) focusedView).getFocusedChild();
        }
        if (focusedView == null) {
            return;
        }

        Rect focused = new Rect();
        focusedView.getGlobalVisibleRect(focused);

        if (DebugConfig.debugOffsetEnabled) {
            focused.left -= 4;
            focused.top -= 4;
            focused.right -= 4;
            focused.bottom -= 4;
        }

        // Shrinks the rect by one pixel at right and bottom before the nine-patch padding is added
        // around it.
        focused.right--;
        focused.bottom--;

        focusBlurDrawable.setBounds(
                focused.left - drawablePadding.left,
                focused.top - drawablePadding.top,
                focused.right + drawablePadding.right,
                focused.bottom + drawablePadding.bottom
        );
        // Invalidating the container asks for another draw pass, so the frame keeps being redrawn
        // over the focused view on later frames.
        metro.invalidate();
        focusBlurDrawable.draw(canvas);
    }
}
