/*
 * Thin lookups that cast found views to the caller's type and resolve view ids by name.
 */
package com.alnolia.tv.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 查找界面元素的辅助方法。
 */
public final class ViewUtils {
    /**
     * 获取界面元素。
     */
    public static <T extends View> T findView(Activity activity, int id) {
        // The unchecked cast targets the caller's type, so a wrong type fails with
        // ClassCastException where the result is assigned. A missing id gives null.
        T t = (T)activity.findViewById(id);
        return t;
    }

    /**
     * 获取界面元素。
     */
    public static <T extends View> T findView(View parentView, int id) {
        T imageView = (T) parentView.findViewById(id);
        return imageView;
    }

    /**
     * 获取界面元素。
     */
    public static Button findButton(View parentView, int id) {
        Button b = (Button) parentView.findViewById(id);
        return b;
    }

    public static TextView findTextView(View parentView, int id) {
        TextView b = (TextView) parentView.findViewById(id);
        return b;
    }

     public static int getIdentifier(Context context, String name) {
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        int resId = 0;
        if (resources != null) {
            // Only resources of type id in the app's own package are resolved; 0 means the id was
            // not found or there was no Resources object.
            resId = resources.getIdentifier(name, "id", packageName);
        }
        return resId;
    }
}
