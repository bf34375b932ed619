/*
 * Draws a wide image and pans it horizontally in one-pixel steps toward a target offset that is
 * set through messages. sendScrollMessage posts to ScrollHandler, which moves targetOffset and
 * invalidates. Each onDraw then moves scrollOffset one pixel closer and invalidates again until
 * the two values meet. onLayout sizes the drawable to the screen and reports the resulting width
 * to the listener.
 */
package com.alnolia.tv.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.alnolia.util.ActivityHelper;
import com.alnolia.tv.topic.TopicFragment.OnWidthChangeListener;

public class AutoScrollImageView extends View {
    /**
     * Both offsets are static, so every instance reads and writes the same two values, and each
     * constructor resets them through init.
     */
    private static int targetOffset = 0;
    private static int scrollOffset = 0;
    private Bitmap scrollBitmap;
    private BitmapDrawable scrollDrawable, initDrawable;

    private ScrollHandler handler;
    private OnWidthChangeListener widthChangeListener;

    @SuppressWarnings("unused")
    private Context context;

    public AutoScrollImageView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public AutoScrollImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public AutoScrollImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        scrollOffset = 0;
        targetOffset = 0;
        // The Handler binds to the Looper of the thread that constructs the view.
        handler = new ScrollHandler();
        handler.removeCallbacksAndMessages(null);
        // With arg1 left at 0, what 1 subtracts nothing, so this only triggers a redraw after 300
        // ms.
        handler.sendEmptyMessageDelayed(1, 300);
    }

    public final class ScrollHandler extends Handler {

        // what: 0 = scroll forward by arg1, 1 = scroll back by arg1, 2 = reset
        @Override
        public final void handleMessage(Message msg) {

            int index = msg.arg1;
            switch (msg.what) {

                case 0:
                    targetOffset += index;
                    break;
                case 1:
                    targetOffset -= index;
                    break;
                case 2:
                    targetOffset = 0;
                    break;
            }

            // Values of what other than 0, 1 and 2 change nothing but still cause a redraw.
            invalidate();
        }

    }

    @Override protected void onDraw(Canvas canvas) {
        // Move one pixel per frame towards the target offset
        if (scrollOffset < targetOffset) {
            // The animation lasts as many draws as the distance: going from 0 to a target of 120
            // takes 120 draws.
            scrollOffset++;
            invalidate();
        }

        if (scrollOffset > targetOffset) {
            scrollOffset--;
            invalidate();
        }

        // When the offset is between 0 and the bitmap width (exclusive), the content shifts left
        // by the offset. At 0, below 0 or beyond the width, the canvas is translated by the raw
        // offset, so a negative offset also shifts left and a large one shifts right.
        if(scrollOffset > 0 && scrollDrawable != null && scrollOffset < scrollDrawable.getBitmap().getWidth()) {
            canvas.translate(-scrollOffset, 0);
        } else {
            canvas.translate(scrollOffset, 0);
        }

        if (scrollDrawable != null) {
            scrollDrawable.draw(canvas);
        } else if (initDrawable != null) {
            initDrawable.draw(canvas);
        }

        super.onDraw(canvas);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Drawable bounds are assigned only here, and only when the layout changed.
        if (changed) {
            int width = 0;

            if (scrollDrawable != null && scrollBitmap != null) {

                double bitWidth = scrollDrawable.getBitmap().getWidth();
                double bitHeight = scrollDrawable.getBitmap().getHeight();
                double activityWidth = ActivityHelper.getScreenWidth();
                double activityHeight = ActivityHelper.getScreenHeight();

                if (bitWidth > activityWidth) {

                    scrollDrawable.setBounds(0, 0, scrollBitmap.getWidth(),
                            scrollBitmap.getHeight());
                    width = scrollBitmap.getWidth();

                } else {

                    // A narrower image is scaled to screen height, keeping its aspect. For
                    // example, an 800x600 bitmap on a 1920x1080 screen gives ratio 1.8 and width
                    // 1440.
                    double ratio = (double)activityHeight / bitHeight;
                    scrollDrawable.setBounds(0, 0, (int)( ratio * bitWidth) ,ActivityHelper.getScreenHeight());
                    width = (int) (ratio * bitWidth);

                }

            } else if (initDrawable != null) {

                initDrawable.setBounds(0, 0, ActivityHelper.getScreenWidth(), ActivityHelper.getScreenHeight());
                width = ActivityHelper.getScreenWidth();

            }

            // A width of 0, which happens when neither drawable is set, is not reported.
            if(widthChangeListener != null && width != 0) {
                widthChangeListener.onWidthChanged(width);
            }
        }

    }

    /**
     * flag becomes what and x becomes arg1: sendScrollMessage(50, 0) raises the target by 50, flag
     * 1 lowers it, and flag 2 resets it to 0.
     */
    public final void sendScrollMessage(int x, int flag) {

        Message msg = new Message();
        msg.what = flag;
        msg.arg1 = x;

        handler.sendMessage(msg);

    }

    public Bitmap getScrollImage() {
        return scrollBitmap;
    }

    public void setScrollImage(Bitmap bitmap) {
        scrollBitmap = bitmap;
        scrollDrawable = new BitmapDrawable(bitmap);
        invalidate();
    }

    public void setInitBitmap(Bitmap bitmap) {
        initDrawable = new BitmapDrawable(bitmap);
    }

    public void setOnChangeWidthListener(OnWidthChangeListener listener) {
        widthChangeListener = listener;
    }

}
