package com.selvemex.smarthome.page.dialogs.calls;

import android.app.Dialog;

/**
 * SelvemexDialog.onCreate invokes this once, after the layout is set, so an implementation can bind
 * views and listeners on that dialog.
 */
public abstract class DialogCall {
	public abstract void call(Dialog dialog);
}
