/*
 * Callback for one activity result: request code, result code and returned Intent.
 */
package com.selvemex.app.core;

import android.content.Intent;

public interface ActivityResultCall {
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
