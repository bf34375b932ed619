/*
 * Text view that shows the caption covering a playback position, reading parsed captions from the
 * CaptionManager singleton. setCaptionPath resets the view and starts a RefreshThread, which waits
 * on lock until no refresh is in flight, takes the manager's parsedCaptions and posts STOP to the
 * handler; the handler clears loading and wakes any waiting thread. showCaptionAt is called with
 * each new position, stops while the manager's state is CLOSE, FAIL or NO_SUPPORT, and
 * binary-searches captions for the matching cue. An empty list triggers another refresh, so a
 * later call can pick the captions up once the manager has parsed them.
 */
package com.alnolia.tv.player.caption;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.alnolia.tv.player.caption.CaptionManager.LoadState;

import java.util.List;

public class CaptionTextView extends TextView {

    /**
     * The only message the handler acts on; RefreshThread sends it after taking the list.
     */
    private static final int STOP = 0;
    private String captionPath;
    private int position = 0;
    /**
     * Refers to the manager's parsedCaptions object rather than a copy, so clearing it in either
     * place empties it for both.
     */
    public List<Caption> captions;
    private RefreshThread refreshThread;
    /**
     * loading is true from the moment a RefreshThread takes the list until the handler has run; it
     * is read and written only while holding lock.
     */
    protected boolean loading;
    protected Object lock = new Object();

    /**
     * Created without a Looper argument, so messages run on the thread that constructed the view.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case STOP:
                    if (captions != null && captions.size() > 0) {
                        showCaptionAt(position);
                    }
                    // Clearing loading and notifying lets the next waiting RefreshThread proceed;
                    // without it every later refresh would wait forever.
                    synchronized (lock) {
                        loading = false;
                        lock.notify();
                    }
                    break;
            }
        }
    };

    public CaptionTextView(Context context) {
        super(context);
    }

    public CaptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CaptionTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCaptionPath(String path) {
        // Null and unchanged paths are ignored; a new path clears the text, makes the view visible
        // and reloads.
        if (path != null) {
            Log.d("capdebug", "path=[" + path + "]");
            if (!path.equals(captionPath)) {
                captionPath = path;
                setText("");
                setVisibility(VISIBLE);

                reloadCaptions();
            }
        }
    }

    private void reloadCaptions() {
        // When captions still refers to the manager's list, this clear empties that list as well.
        if (captions != null) {
            captions.clear();
        }
        refreshThread = new RefreshThread();
        refreshThread.start();
    }

    final class RefreshThread extends Thread {

        @Override
        public final void run() {
            synchronized (lock) {
                // Waits in a loop so a thread woken while another refresh has claimed the flag
                // goes back to waiting.
                while (loading) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                loading = true;
                // Takes a reference, which is null if the manager has not parsed anything yet.
                captions = CaptionManager.getInstance(getContext()).parsedCaptions;
                handler.obtainMessage(STOP).sendToTarget();
            }
        }

    }

    public final void showCaptionAt(int position) {
        Caption caption = null;
        // Repeated positions are skipped; this.position starts at 0, so a call with 0 does nothing
        // until another position has been shown.
        if (captionPath != null && this.position != position) {
            LoadState state = CaptionManager.getInstance(getContext()).state;
            // Captions are not shown while the manager reports closed, failed or unsupported.
            if (state == LoadState.CLOSE || state == LoadState.FAIL || state == LoadState.NO_SUPPORT) {
                Log.d("capdebug", "loadText加载失败 return");
                return;
            }
            if (captions != null && captions.size() > 0) {

                // Binary search assumes captions are sorted by start time and do not overlap.
                int left = 0;
                int right = captions.size() - 1;
                int pos = position;
                while (left >= 0 && right >= 0 && left <= right) {
                    // Taking the midpoint as left plus half the span keeps it from overflowing
                    // int.
                    int middle = left + (right - left) / 2;
                    Caption middleCaption = middle < captions.size() ? captions.get(middle) : null;
                    // Example with cues 0-1000, 2000-3000, 4000-5000: position 2500 matches middle
                    // 1 at once; position 1500 moves right to 0, then left to 1, the loop ends
                    // with no cue and the text is cleared.
                    if (middleCaption.start <= pos && middleCaption.end >= pos) {
                        caption = middleCaption;
                        break;
                    } else if (middleCaption.end < pos) {
                        left = middle + 1;
                    } else if (middleCaption.start <= pos) {
                        break;
                    } else {
                        right = middle - 1;
                    }
                }

                if (caption != null) {
                    String capContent = caption.content;
                    //remove <br> end
                    if (capContent.endsWith("<br>")) {
                        capContent = capContent.substring(0, capContent.lastIndexOf("<br>"));
                    }
                    Log.d("capdebug", "capContent=" + capContent);
                    setText(Html.fromHtml(capContent));
                } else {
                    setText("");
                }
            } else {
                // No captions yet: fetch the manager's list again.
                reloadCaptions();
            }
            // Recorded even after a reload, so the same position is not tried again.
            this.position = position;
        }
    }
}
