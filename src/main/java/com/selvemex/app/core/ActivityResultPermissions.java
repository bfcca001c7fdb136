/*
 * Callback that receives the outcome of a runtime permission request.
 */
package com.selvemex.app.core;

public interface ActivityResultPermissions {
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
