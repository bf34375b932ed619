/*
 * Episode cell that wraps an inner button and a mark image. Click listeners and tags are forwarded
 * to the button, so the button is the actual focus and click target, and the text colour follows
 * both the checked flag and the button's focus.
 */
package com.alnolia.tv.download;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvolio.kankan.tv.R;

/**
 * 下载目录分集
 */

public class DownloadEpisodeItem extends RelativeLayout implements View.OnFocusChangeListener {
    private Button titleButton;
    private ImageView markView;
    private boolean checked;
    
    public DownloadEpisodeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.episode_item, this, true);
        titleButton = (Button) findViewById(R.id.title);
        markView = (ImageView) findViewById(R.id.mark);
        // Every focus change on the button recomputes the text colour.
        titleButton.setOnFocusChangeListener(this);
    }
    
    public void setMarkVisible(boolean visible) {
        markView.setVisibility(visible ? VISIBLE : GONE);
    }
    
    public void setText(CharSequence text) {
        titleButton.setText(text);
    }
    
    public float getTextSize() {
        return titleButton.getTextSize();
    }
    
    public void setTextGravity(int gravity) {
        titleButton.setGravity(gravity);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        titleButton.setOnClickListener(l);
    }

    @Override
    public void setTag(Object tag) {
        // Tags are stored on the button, so code that holds the focused button and code that holds
        // this layout read the same tag.
        titleButton.setTag(tag);
    }

    @Override
    public void setTag(int key, Object tag) {
        titleButton.setTag(key, tag);
    }

    @Override
    public Object getTag() {
        return titleButton.getTag();
    }

    @Override
    public Object getTag(int key) {
        return titleButton.getTag(key);
    }
    
    public void setChecked(boolean on) {
        this.checked = on;
        updateTextColor();
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        updateTextColor();
    }
    
    private void updateTextColor() {
        // Text is blue only when the cell is checked and not focused; focus always gives white.
        // Example: checked=true and focused=false gives 0xFF0066CC, while checked=true and
        // focused=true gives 0xFFFFFFFF.
        int color = !titleButton.isFocused() && checked ? 0xFF0066CC : 0xFFFFFFFF;
        titleButton.setTextColor(color);
    }
}
