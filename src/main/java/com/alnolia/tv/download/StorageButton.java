/*
 * Builds a focusable, fixed-size button styled from resources and labels it with a storage
 * volume's name followed by its free space in parentheses.
 */
package com.alnolia.tv.download;

import android.content.Context;
import android.util.TypedValue;
import android.widget.Button;

import com.alnolia.tv.download.storage.StorageVolume;
import com.alnolia.tv.util.AppUtils;
import com.cyvolio.kankan.tv.R;

public final class StorageButton extends Button {

    public StorageButton(Context context) {
        super(context);
        setBackgroundResource(R.drawable.download_profile_bt_bkg);
        setFocusable(true);
        setTextColor(context.getResources().getColorStateList(R.color.check_btn_text_color));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.download_selection_storages_title_textsize));
        setWidth(getResources().getDimensionPixelSize(R.dimen.download_selection_storage_width));
        setHeight(getResources().getDimensionPixelSize(R.dimen.download_selection_profile_height));
    }

    public final void setStorageInfo(StorageVolume storageVolume) {
        long availableBytes = storageVolume.getAvailableBytes();
        // Free space above 1 GiB, 1,073,741,824 bytes, is formatted with two decimals and anything
        // smaller with none; a volume with exactly 1 GiB free still gets none.
        String freeSize = AppUtils.formatSize(availableBytes, availableBytes > 1024 * 1024 * 1024 ? 2 : 0);
        setText(new StringBuilder(String.valueOf(storageVolume.getDisplayName(getContext()))).append("(")
                .append(freeSize).append(")").toString());
    }
}
