/*
 * Tile for one XLLixianTask. setData fills in the title and picks the look from
 * LixianManager.getTaskType. Type 1 gets a title bar, a video thumbnail and the file suffix in
 * upper case, while type 2 gets a folder icon with no title bar background and no suffix. Action
 * mode shows a checkbox, and focus changes scale the container. updateBackground reapplies the
 * frame or folder image from taskType and focused after each such change.
 */
package com.alnolia.tv.lixian;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.tv.util.Logger;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.kankan.tv.R;

public class LixianItemView extends LinearLayout {
    private static final Logger LOG = Logger.getLogger(LixianItemView.class.getName());

    private ImageView thumbnail;
    private View darkLayer;
    private ImageView checkBox;
    private TextView titleView;
    private View container;
    private TextView fileTypeView;
    private RelativeLayout titleBar;

    /**
     * Last task given to setData, returned by getData; null before the first call.
     */
    private XLLixianTask task;
    /**
     * Changed only through setFocused, and read by updateBackground.
     */
    private boolean focused;
    /**
     * Type code from LixianManager. Types 0 and 1 use the frame backgrounds, type 2 uses the
     * folder images, and updateBackground leaves any other value unstyled.
     */
    private int taskType;
    
    public LixianItemView(Context context) {
        super(context);
        inflate(context, R.layout.view_lixian_item, this);

        thumbnail = (ImageView) findViewById(R.id.iv_pic);
        darkLayer = findViewById(R.id.ll_dark_layer);
        checkBox = (ImageView) findViewById(R.id.cb_check);
        titleView = (TextView) findViewById(R.id.tv_title);
        container = findViewById(R.id.container);
        fileTypeView = (TextView) findViewById(R.id.tv_file_type);
        titleBar = (RelativeLayout) findViewById(R.id.title_rl);
    }

    public void setData(XLLixianTask task) {
        this.task = task;
        
        // Requires the task and its detail info to be non-null.
        titleView.setText(this.task.getDetailInfo().taskname);
        taskType = LixianManager.getTaskType(task);

        switch (taskType) {
            case 1: 
                titleBar.setBackgroundResource(R.drawable.title_bg);
                thumbnail.setImageResource(R.drawable.lixian_video_bkg);
                // For example, a suffix of "mp4" shows as "MP4".
                fileTypeView.setText(this.task.getDetailInfo().filetype.getSuffix().toUpperCase());
                break;
            case 2:
                // A transparent colour hides the title bar background for folders.
                titleBar.setBackgroundColor(Color.TRANSPARENT);
                thumbnail.setImageResource(R.drawable.lixian_bt_folder_normal);
                fileTypeView.setText("");
                break;
            default:
                break;
        }
        
        updateBackground();
    }

    public XLLixianTask getData() {
        return task;
    }

    public void setActionMode(boolean actionModel) {
        if (actionModel) {
            checkBox.setVisibility(VISIBLE);
            checkBox.setImageResource(R.drawable.user_center_checkbox);

            // The dark layer covers only type 1 tiles in action mode; leaving action mode hides it
            // for every type.
            if (taskType == 1) {
                darkLayer.setVisibility(View.VISIBLE);
            }
        } else {
            checkBox.setVisibility(GONE);
            darkLayer.setVisibility(View.GONE);
        }
    }

    public void setChecked(boolean check) {
        // Only the image changes and no checked state is kept, so setActionMode(true) shows the
        // box unchecked again.
        checkBox.setImageResource(check
                ? R.drawable.user_center_checkbox_checked
                : R.drawable.user_center_checkbox);

        updateBackground();
    }

    /**
     * 更新焦点颜色
     */
    public void setFocused(boolean focused) {
        // Skips the redraw, the log and the animation when the state has not changed.
        if (this.focused != focused) {
            this.focused = focused;

            updateBackground();

            // A focused tile grows by 10% over 200 ms; the scale is applied to the inner
            // container, not to this view.
            final float scale = this.focused ? 1.1f : 1.0f;

            LOG.info("item focus:" + this.focused + " name:" + task.getDetailInfo().taskname);
            container.animate().scaleX(scale).scaleY(scale).setDuration(200).start();
        }

    }

    private void updateBackground() {
        switch (taskType) {
        case 0:
        case 1:
            container.setBackgroundResource(focused
                    ? R.drawable.video_item_image_frame_focus
                    : R.drawable.video_item_image_frame_unfocus);

            break;
        case 2:
            // Folders keep the unfocused frame and show focus by swapping the folder icon, which
            // replaces the thumbnail set in setData.
            container.setBackgroundResource(R.drawable.video_item_image_frame_unfocus);
            thumbnail.setImageResource(focused
                            ? R.drawable.lixian_bt_folder_focused
                            : R.drawable.lixian_bt_folder_normal);
            break;
        default:
        }
    }

}
