package com.milevio.agent;

import android.content.Context;

/** Stand-in for the analytics SDK's crash callback (outside code, missing from the tree). */
public interface ExceptionListener {
    void onException(Context context, Throwable throwable);
}
