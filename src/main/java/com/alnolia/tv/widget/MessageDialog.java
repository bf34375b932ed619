package com.alnolia.tv.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.kankan.tv.R;

/**
 * The app's dialog: a title, a message or a progress bar, and up to three buttons. A button click
 * calls its listener with BUTTON_POSITIVE, BUTTON_NEUTRAL or BUTTON_NEGATIVE, then closes the
 * dialog. Setters return the dialog, so calls can be chained.
 */
public class MessageDialog extends Dialog {

    private final TextView titleView;
    private final TextView messageView;
    private final ProgressBar progressBar;
    private final TextView progressText;
    private final Button positiveButton;
    private final Button neutralButton;
    private final Button negativeButton;

    private String progressFormat;
    private Runnable positiveAction;

    public MessageDialog(Context context) {
        // requestWindowFeature must come before setContentView, or the platform throws. The
        // layout's own title view replaces the window title.
        super(context, android.R.style.Theme_Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_dialog);
        titleView = (TextView) findViewById(R.id.dialog_title);
        messageView = (TextView) findViewById(R.id.dialog_message);
        progressBar = (ProgressBar) findViewById(R.id.dialog_progress);
        progressText = (TextView) findViewById(R.id.dialog_progress_text);
        positiveButton = (Button) findViewById(R.id.dialog_positive);
        neutralButton = (Button) findViewById(R.id.dialog_neutral);
        negativeButton = (Button) findViewById(R.id.dialog_negative);
    }

    /**
     * The same dialog, for callers that chain setPositiveText, setNegativeText,
     * setPositiveAction and build.
     */
    public MessageDialog(Context context, byte builder) {
        this(context);
    }

    public MessageDialog setTitleText(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public MessageDialog setMessageText(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }

    public MessageDialog setMessageGravity(int gravity) {
        messageView.setGravity(gravity);
        return this;
    }

    public MessageDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        return setButton(positiveButton, text, listener, BUTTON_POSITIVE);
    }

    public MessageDialog setNeutralButton(String text, DialogInterface.OnClickListener listener) {
        return setButton(neutralButton, text, listener, BUTTON_NEUTRAL);
    }

    public MessageDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        return setButton(negativeButton, text, listener, BUTTON_NEGATIVE);
    }

    /**
     * A negative button that only closes the dialog.
     */
    public MessageDialog setNegativeButton(String text) {
        return setButton(negativeButton, text, null, BUTTON_NEGATIVE);
    }

    /**
     * The positive button runs the action given to setPositiveAction.
     */
    public MessageDialog setPositiveText(String text) {
        // The action is read at click time, so setPositiveAction may come before or after this
        // call. With no action, the click only closes the dialog.
        return setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (positiveAction != null) {
                    positiveAction.run();
                }
            }
        });
    }

    public MessageDialog setNegativeText(String text) {
        return setNegativeButton(text);
    }

    public MessageDialog setPositiveAction(Runnable action) {
        positiveAction = action;
        return this;
    }

    public MessageDialog build() {
        return this;
    }

    /**
     * The text of the single button that mode 1 shows; it only closes the dialog.
     */
    public MessageDialog setButtonText(String text) {
        // This uses the positive button slot. A later setPositiveButton or setPositiveText
        // replaces it, and the reverse also holds.
        return setButton(positiveButton, text, null, BUTTON_POSITIVE);
    }

    /**
     * Mode 1 shows the single button of setButtonText and no others.
     */
    public MessageDialog setMode(int mode) {
        // Other modes change nothing. A neutral or negative button set after setMode(1) becomes
        // visible again, because setButton shows it.
        if (mode == 1) {
            neutralButton.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        }
        return this;
    }

    public MessageDialog enableProgress() {
        progressBar.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Format of the progress text, given the progress and the maximum, e.g. "%1d/%2dKB".
     */
    public MessageDialog setProgressFormat(String format) {
        progressFormat = format;
        progressText.setVisibility(View.VISIBLE);
        // The text is rebuilt on every format, max or progress change, so these setters can be
        // called in any order.
        updateProgressText();
        return this;
    }

    public MessageDialog setMax(int max) {
        progressBar.setMax(max);
        updateProgressText();
        return this;
    }

    public MessageDialog setProgress(int progress) {
        // ProgressBar clamps the value to 0..max, and the text shows the clamped value.
        progressBar.setProgress(progress);
        updateProgressText();
        return this;
    }

    private void updateProgressText() {
        if (progressFormat != null) {
            // Progress is the first argument and max the second. With "%d/%dKB", progress 30 and
            // max 120, the text is "30/120KB". A format that does not fit two ints throws.
            progressText.setText(String.format(progressFormat, progressBar.getProgress(), progressBar.getMax()));
        }
    }

    private MessageDialog setButton(Button button, String text,
            final DialogInterface.OnClickListener listener, final int which) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // The listener runs before dismiss, while the dialog is still showing. A null listener
        // still closes the dialog. A listener that throws skips dismiss.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(MessageDialog.this, which);
                }
                dismiss();
            }
        });
        return this;
    }
}
