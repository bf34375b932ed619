/*
 * Dialog button listener that closes the dialog whichever button was pressed; the which value is
 * ignored.
 */
package com.alnolia.tv.homepage;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
		final ChannelFragment fragment;

		DismissDialogListener(ChannelFragment channel) {
			fragment = channel;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}

	}
