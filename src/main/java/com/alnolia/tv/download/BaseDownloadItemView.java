/*
 * Row view for the download list. The constructor inflates the subclass layout into this view and
 * looks up the shared child views. Subclass bind code then calls the protected helpers to set the
 * title, the state icon, the checkbox image and the selection-mode overlay. Visibility changes go
 * through setVisibilityIfChanged, which skips the call when a view already has the wanted
 * visibility.
 */
package com.alnolia.tv.download;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.kankan.tv.R;

/**
 * 下载条目
 */
abstract class BaseDownloadItemView extends LinearLayout {
    
    protected ImageView poster;
    protected View darkLayer;
    protected TextView titleView;
    protected TextView speedText;
    protected TextView progressText;
    protected TextView sizeView;
    protected ProgressBar progressBar;
    protected ImageView statusIcon;
    protected ImageView checkBox;
    protected View playLayout;
    protected TextView playButtonText;
    protected View darkLayerContainer;
    private Animation rotateAnimation;
    
    public BaseDownloadItemView(Context context) {
        super(context);
        // getLayoutId runs during the base constructor, before subclass fields are initialised, so
        // an override must not rely on instance state.
        inflate(context, getLayoutId(), this);

        poster = (ImageView) findViewById(R.id.iv_poster);
        statusIcon = (ImageView) findViewById(R.id.iv_status_icon);
        titleView = (TextView) findViewById(R.id.tv_video_title);
        sizeView = (TextView) findViewById(R.id.tv_size);
        progressText = (TextView) findViewById(R.id.tv_progress);
        speedText = (TextView) findViewById(R.id.tv_speed);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        checkBox = (ImageView) findViewById(R.id.cb_check);
        darkLayer = findViewById(R.id.v_dark_layer);
        // The progress text is forced visible here, so any bind path that hides it must show it
        // again when the view is reused.
        progressText.setVisibility(VISIBLE);
        
        playLayout = findViewById(R.id.ll_play);
        playButtonText = (TextView) findViewById(R.id.tv_play_bt_text);
        darkLayerContainer = findViewById(R.id.ll_dark_layer);
        rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.center_rotation);
        // The linear interpolator keeps the rotation at a constant speed instead of easing in and
        // out.
        rotateAnimation.setInterpolator(new LinearInterpolator());
    }
    
    abstract int getLayoutId();
    
    /**
     * 绑定选中状态
     */
    protected final void setCheckedState(boolean checked) {
        checkBox.setImageResource(checked ? R.drawable.user_center_checkbox_checked
                : R.drawable.user_center_checkbox_normal);
    }
    
    /**
     * 绑定选择模式
     */
    protected final void setSelectionActive(boolean active) {
        // In selection mode the dark-layer container is shown and the per-item dark layer is made
        // INVISIBLE. The status icon and speed text are faded to zero alpha rather than hidden, so
        // they keep their layout space.
        darkLayerContainer.setVisibility(active ? VISIBLE : GONE);
        statusIcon.setAlpha(active ? 0f : 1f);
        speedText.setAlpha(active ? 0f : 1f);
        setVisibilityIfChanged(darkLayer, active ? INVISIBLE : VISIBLE);
    }
    
    /**
     * 返回变量格式化的字符串
     */
    protected final String getFormattedString(int id, Object... args) {
        return getContext().getString(id, args);
    }
    
    protected static void setVisibilityIfChanged(View view, int visibility) {
        // Null views are ignored, and setVisibility is called only when the visibility actually
        // differs.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * 设置任务状态
     * 
     * @param status 任务状态
     */
    protected final void setTaskState(int status) {
        // Maps a task state code to the status icon image: 0 waiting, 1 running, 2 and 4 the pause
        // image, 3 the play icon. Any other code leaves the icon as it was.
        switch (status) {
        case 0:
            setVisibilityIfChanged(statusIcon, VISIBLE);
            statusIcon.setImageResource(R.drawable.download_item_state_waiting);
            break;
            
        case 1:
            setVisibilityIfChanged(statusIcon, VISIBLE);
            statusIcon.setImageResource(R.drawable.download_item_state_running);
            ((AnimationDrawable) statusIcon.getDrawable()).start();
            break;
            
        case 2:
            setVisibilityIfChanged(statusIcon, VISIBLE);
            statusIcon.setImageResource(R.drawable.download_item_state_pause);
            break;
            
        case 3:
            setVisibilityIfChanged(statusIcon, VISIBLE);
            statusIcon.setImageResource(R.drawable.ic_play);
            break;
            
        case 4:
            setVisibilityIfChanged(statusIcon, VISIBLE);
            statusIcon.setImageResource(R.drawable.download_item_state_pause);
            break;
        }
    }
    
    protected final void setTitle(String title) {
        // The title may contain HTML. Html.fromHtml(...).toString() turns it into plain text and
        // drops styling, and the text is set only when it differs, so an unchanged row is not laid
        // out again. A null or empty title clears the view.
        if (!TextUtils.isEmpty(title)) {
            CharSequence oldTitle = titleView.getText();
            CharSequence newTitle = Html.fromHtml(title).toString();
            if (!TextUtils.equals(oldTitle, newTitle)) {
                titleView.setText(newTitle);
            }
        } else {
            titleView.setText("");
        }
    }
}
