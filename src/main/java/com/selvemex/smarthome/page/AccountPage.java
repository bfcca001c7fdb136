/*
 * Runs the account settings page. On load it shows the account's phone number and nickname and
 * downloads the icon on a background thread. Every tap on a row or dialog button goes to the
 * single onClick. Nickname, password, icon upload and logout are sent with execute(flag, ...);
 * DataRequest receives that flag first, calls SmartHomeClient and passes the result to pushData
 * under the same flag, and DataResponse switches on it to close waitingDialog and update the
 * screen. A new icon comes from the album (request 2) or the camera (request 1, opened after the
 * camera permission is granted). callback then hands either picture to startPhotoZoom, and request
 * 3 reads the cropped image, shows it and uploads it.
 */
package com.selvemex.smarthome.page;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.BaseUtil;
import com.selvemex.android.util.ImageUtil;
import com.selvemex.android.util.PasswordUtil;
import com.selvemex.android.util.TimeUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.http.ServiceUtil;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.Account;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.page.dialogs.calls.DialogCall;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.selvemex.smarthome.view.util.PermissionUtil;
import com.selvemex.smarthomemobile.util.AliyunUtil;
import com.selvemex.window.ErrWindow;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

public class AccountPage extends FloatPage implements View.OnClickListener {
	private String TAG = AccountPage.class.getSimpleName();
	/**
	 * Created once and reused, so fields such as resultIntent and myAccount outlive a single visit
	 * to the page.
	 */
	private static AccountPage instancePage;
	/**
	 * Whatever page was current when this one loaded; close() puts it back as the current page.
	 */
	private AbstractPage previousPage;
	/**
	 * Read again from the inherited data field on every load; when it is null the text views keep
	 * whatever the layout gives them.
	 */
	private Account myAccount;
	/**
	 * Created on the first successful nickname or icon change and then reused, so a "name" extra
	 * and an "icon" extra can both be on the activity result the caller receives.
	 */
	private Intent resultIntent;
	/**
	 * dialog holds whichever edit or confirm dialog was opened last, and the dialog-button
	 * branches of onClick read their fields from it. waitingDialog is shown before each execute
	 * call and cancelled by the matching branch of DataResponse.
	 */
	private SelvemexDialog dialog, waitingDialog;

	private TextView tvUser, tvNickName, tvSex, tvBirthday, tvMobile;
	private ImageView ivIcon;

	/**
	 * Private so the page is only obtained through getInstance.
	 */
	private AccountPage() {
	}
	
	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static AccountPage getInstance(){
		if( instancePage==null ){
			instancePage = new AccountPage();
		}
		return instancePage;
	}

	@Override
	public void ConfigurationChanged(int flag) {
		
	}

	@Override
	public void OnLoadpage(FloatActivity activity) throws Exception {
		// Makes this the current page and remembers the old one so close() can restore it.
		previousPage = currentPage;
		currentPage = this;
		
		// The page is loaded with the account as its data; any non-null value that is not an
		// Account throws ClassCastException here.
		myAccount = (Account)data;
		
		View v = activity.getLayoutInflater().inflate(R.layout.account, null);
		activity.addView(v);
		// Every view of the layout is passed to Base360Util.setViewLayoutParames before it is
		// used, section by section; a row added to the layout should get the same call.
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_title_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_title_back));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_title_text));
		
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_base_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_base));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_user));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_user_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_user_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_user_arrow));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_user_line));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_icon_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_icon_image));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_icon_arrow));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_icon_line));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_nickname));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_nickname_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_nickname_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_nickname_arrow));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_nickname_line));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_sex));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_sex_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_sex_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_sex_arrow));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_sex_line));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_birthday));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_birthday_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_birthday_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_birthday_arrow));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_birthday_line));
		
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_security_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_security));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_mobile));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_mobile_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_mobile_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_mobile_arrow));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_mobile_line));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_password));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_password_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_password_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_password_arrow));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_password_line));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_gateway));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_gateway_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_gateway_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_gateway_arrow));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_gateway_line));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_canceled));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_canceled_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_canceled_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_canceled_arrow));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.account_logout));

		// The two section cards become white with corner radius getCornetRadius(8). The logout
		// button gets a coloured border of width getWidth(1) and radius getCornetRadius(22).
		ViewUtil.setBackground(v.findViewById(R.id.account_base), ViewUtil.getBackGround(Color.WHITE, Base360Util.getCornetRadius(8)));
		ViewUtil.setBackground(v.findViewById(R.id.account_security), ViewUtil.getBackGround(Color.WHITE, Base360Util.getCornetRadius(8)));
		ViewUtil.setBackground(v.findViewById(R.id.account_logout), ViewUtil.getBackGround(Color.WHITE, -9731611, Base360Util.getCornetRadius(22), Base360Util.getWidth(1)));

		// These views are kept in fields because DataResponse, the dialogs and the icon thread
		// update them later.
		tvUser = (TextView)v.findViewById(R.id.account_user_text);
		ivIcon = (ImageView)v.findViewById(R.id.account_icon_image);
		tvNickName = (TextView)v.findViewById(R.id.account_nickname_text);
		tvSex = (TextView)v.findViewById(R.id.account_sex_text);
		tvBirthday = (TextView)v.findViewById(R.id.account_birthday_text);
		tvMobile = (TextView)v.findViewById(R.id.account_mobile_text);
		
		// Every clickable row uses this page as its listener. The phone-number row (account_user)
		// gets none, so tapping it does nothing.
		v.findViewById(R.id.account_title_back).setOnClickListener(AccountPage.this);
		v.findViewById(R.id.account_icon).setOnClickListener(AccountPage.this);
		v.findViewById(R.id.account_nickname).setOnClickListener(AccountPage.this);
		v.findViewById(R.id.account_sex).setOnClickListener(AccountPage.this);
		v.findViewById(R.id.account_birthday).setOnClickListener(AccountPage.this);
		v.findViewById(R.id.account_mobile).setOnClickListener(AccountPage.this);
		v.findViewById(R.id.account_password).setOnClickListener(AccountPage.this);

		v.findViewById(R.id.account_gateway).setOnClickListener(AccountPage.this);
		v.findViewById(R.id.account_canceled).setOnClickListener(AccountPage.this);
		v.findViewById(R.id.account_logout).setOnClickListener(AccountPage.this);

		if( myAccount!=null ){
			tvUser.setText(myAccount.phoneNumber);
			tvNickName.setText(myAccount.nickname);
			
			// The icon is downloaded on a new Thread with a GET through ServiceUtil.request2. The
			// decoded bitmap is handed to the UI thread with runOnUiThread, because views may only
			// be changed there.
			if( !TextUtils.isEmpty(myAccount.iconURL) ){
				final String iconUrl = myAccount.iconURL;
				Thread thread = new Thread(){
					public void run (){
						try {
							byte[] b = ServiceUtil.request2("GET", null, iconUrl, null);
							final Bitmap bmp = ImageUtil.getPicFromBytes(b, null);
							Log.i( TAG, "OnLoadpage(): bmp = "+bmp+", b = "+b+", ivIcon = "+ivIcon );
							// close() sets ivIcon to null. This check, and the second one inside
							// the Runnable, stop the bitmap being applied when the page closes
							// during the download or before the post runs.
							if( bmp==null || ivIcon==null ){
								return;
							}

							AbstractPage.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if( ivIcon!=null ){
										ivIcon.setImageBitmap(bmp);
									}
								}
							});
						} catch (Exception e) {
							// Download or decode failures are only printed, and the icon keeps its
							// layout image.
							e.printStackTrace();
						}
					};
				};
				thread.start();
			}

		}
	}

	@Override
	protected void DataRequest(final Object... prames) throws Exception {
		// prames[0] is always the flag. The remaining elements depend on it: a nickname String,
		// image bytes, or the old and then the new password.
		String flag = prames[0].toString();
		if( flag.equals("nickname") ){
			try {
				// Any exception, including a bad cast, becomes pushData(null), which DataResponse
				// shows as the modify_failed toast.
				String nickname = (String)prames[1];
				ResponseData rlt = SmartHomeClient.modifyNickName(nickname);
				pushData(rlt, "nickname");
			} catch (Exception e) {
				pushData(null, "nickname");
			}
		}else if( flag.equals("uploadIcon") ){
			try {
				// This branch reports a Boolean rather than a ResponseData. A thrown exception is
				// reported as false, so DataResponse can always unbox it.
				byte[] image = (byte[])prames[1];
				boolean rlt = SmartHomeClient.uploadUserIcon(image);
				pushData(rlt, "uploadIcon");
			} catch (Exception e) {
				pushData(false, "uploadIcon");
			}
		}else if( flag.equals("password") ){
			try {
				// onClick passes the old password first, but modifyNewPassword takes the new one
				// first, so the two are swapped on this call.
				String oldPassword = (String)prames[1], newPassword = (String)prames[2];
				ResponseData rlt = SmartHomeClient.modifyNewPassword( newPassword, oldPassword );
				// The token is refreshed only on code 0, before DataResponse runs. A null rlt
				// throws NullPointerException here, which is caught and reported as null.
				if( rlt.code==0 ){
					SmartHomeHelper.refreshToken();
				}
				pushData(rlt, "password");
			} catch (Exception e) {
				Log.e(TAG, "", e);
				pushData(null, "password");
			}
		}else if( flag.equals("logout") ){
			try{
				// null is pushed whether the server call succeeds or throws, so the local logout
				// in DataResponse always runs.
				SmartHomeClient.logout();
				pushData(null, "logout");
			}catch(Exception e){
				Log.e(TAG, "", e);
				pushData(null, "logout");
			}
		}
	}

	@Override
	protected void DataResponse(final Object result, String flag) throws Exception {
		// Each branch cancels waitingDialog first, so the spinner goes away on success and on
		// failure.
		if( flag.equals("nickname") ){
			ResponseData rlt = (ResponseData)result;
			Log.i( TAG, "DataResponse(nickname): rlt = "+rlt );
			waitingDialog.cancel();
			if( rlt==null ){
				ToastUtil.showToast(floatActivity, R.string.modify_failed);
			}else if( rlt.code==0 ){
				// The new name is read back from the nickname dialog, which is still open at this
				// point. That is why the dialog is only cancelled after a successful reply.
				String name = ((EditText)dialog.findViewById(R.id.dialog_nickname_value)).getText().toString();
				tvNickName.setText(name);
				dialog.cancel();
				
				if( resultIntent==null ){
					resultIntent = new Intent();
				}
				// The caller learns about the new name through the activity result, not through a
				// callback.
				resultIntent.putExtra("name", name);
				floatActivity.setResult(Activity.RESULT_OK, resultIntent);
			}else{
				ToastUtil.showToast(floatActivity, rlt.message);
			}
		}else if( flag.equals("uploadIcon") ){
			// DataRequest always pushes a Boolean for this flag, so the unboxing cannot meet null.
			boolean rlt = (Boolean)result;
			Log.i( TAG, "DataResponse(uploadIcon): rlt = "+rlt );
			waitingDialog.cancel();
			if( !rlt ){
				ToastUtil.showToast(floatActivity, R.string.upload_failed);
			}else{
				if( resultIntent==null ){
					resultIntent = new Intent();
				}
				resultIntent.putExtra("icon", true);
				floatActivity.setResult(Activity.RESULT_OK, resultIntent);
			}
		}else if( flag.equals("password") ){
			ResponseData rlt = (ResponseData)result;
			Log.i( TAG, "DataResponse(password): rlt = "+rlt );
			waitingDialog.cancel();
			// A null result means an exception was thrown in DataRequest. A non-zero code shows
			// the server's message and leaves the dialog open for another try.
			if( rlt==null ){
				ToastUtil.showToast(floatActivity, R.string.password_failed );
			}else if( rlt.code==0 ){
				dialog.cancel();
				ToastUtil.showToast(floatActivity, R.string.modify_success );
			}else{
				ToastUtil.showToast(floatActivity, rlt.message);
			}
		}else if( flag.equals("logout") ){
			// Logout steps in order: turn off push, exit the float activity, clear MainActivity's
			// isLogin flag, then run MainActivity.logout.
			AliyunUtil.getInstance().turnOffPush();
			floatActivity.exit();

			if(MainActivity.getInstance().isLogin){
				MainActivity.getInstance().isLogin=false;
			}
			MainActivity.getInstance().logout();
		}
	}

	@Override
	public void close() throws Exception {
		Log.i( TAG, "close(): previousPage = "+previousPage );
		// Restores the page that was current before load. Clearing ivIcon tells the icon download
		// thread to drop its result.
		AbstractPage.currentPage = previousPage;
		ivIcon = null;
	}

	@Override
	public void onReceive(int flag, Object data) {
		
	}

	@Override
	public void callback(Activity activity, int requestCode, int resultCode, final Intent data) throws Exception {
		Log.i( TAG, "callback(): requestCode = "+requestCode+", resultCode = "+resultCode );
        // A cancelled camera, album or crop activity returns another result code and is ignored.
        if( resultCode==Activity.RESULT_OK){
			switch (requestCode) {
			// Camera result: the photo is in the file behind cameraPhotoUri, the file URI stored
			// by showCamera even when the camera received a FileProvider URI.
			case 1:
				Log.i( TAG, "callback(1): cameraPhotoUri = "+cameraPhotoUri );
				startPhotoZoom(activity, cameraPhotoUri);
				break;
			case 2:
				// Album result: the picked image's URI comes from the returned Intent.
				Log.i( TAG, "callback(2): data.getData() = "+data.getData().toString() );
				startPhotoZoom(activity, data.getData());
				break;
			case 3:
				// Crop result. When uritempFile is null, nothing is shown or uploaded.
				if( uritempFile!=null ){
					InputStream in = floatActivity.getContentResolver().openInputStream(uritempFile);
					Bitmap bitmap;
					try {
						// The stream is closed in finally, so it is released even when decoding
						// throws.
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
					ivIcon.setImageBitmap(bitmap);

					// The bitmap is shown at once, then converted to bytes and uploaded under the
					// "uploadIcon" flag while the waiting dialog is up.
					byte[] b = ImageUtil.Bitmap2Bytes(bitmap);
					waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
					execute("uploadIcon", b);
				}
				
				break;
			}
        }
	}

	@Override
	public void onResultPermissions(FloatActivity floatActivity, int requestCode, String[] permissions, int[] grantResults) throws Exception {
		super.onResultPermissions(floatActivity, requestCode, permissions, grantResults);
		Log.i( TAG, "onResultPermissions(): requestCode = "+requestCode+", permissions = "+permissions+", grantResults = "+grantResults );
		// Only request code 123 is handled here. Every entry of grantResults must be
		// PERMISSION_GRANTED, and an empty array, which Android delivers when a request is
		// interrupted, counts as refused.
		if( requestCode==123 ){
			boolean isGranded = true;
			if( grantResults.length>0 ){
				for( int i=0; i<grantResults.length; i++ ){
					if( grantResults[i]!=PackageManager.PERMISSION_GRANTED ){
						isGranded = false;
					}
				}
			}else{
				isGranded = false;
			}
			if( isGranded ){
				// The camera opens here after the request made from showIconDialog has been
				// granted.
				showCamera();
			}else{
				ToastUtil.showToast(floatActivity, R.string.authority_refused);
			}
		}
	}

	@Override
	public void onClick(View v) {
		Log.i( TAG, "onClick(): v = "+v );
		// Dispatches on view id. It covers the page's rows and also the buttons inside dialogs,
		// since the dialog setup code registers this page as their listener.
		if( v.getId()==R.id.account_title_back ){
			floatActivity.exit();
		}else if( v.getId()==R.id.account_icon ){
			// Icon, nickname and password first check MainActivity.hasNetwork, and without a
			// network they open InvalidNetworkPage instead. If the check throws, the exception is
			// printed and the dialog still opens.
			try {
				if (!MainActivity.getInstance().hasNetwork) {
					InvalidNetworkPage.getInstance().load(null);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			showIconDialog();
		}else if( v.getId()==R.id.account_nickname ){
			try {
				if (!MainActivity.getInstance().hasNetwork) {
					InvalidNetworkPage.getInstance().load(null);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			showNicknameDialog( tvNickName.getText().toString() );
		}else if( v.getId()==R.id.account_sex ){
			// Sex and birthday only change the text view; none of the shown branches sends them to
			// the server.
			showSexDialog( tvSex.getText().toString() );
		}else if( v.getId()==R.id.account_birthday ){
			showDatePickDlg( tvBirthday.getText().toString() );
		}else if( v.getId()==R.id.account_mobile ){
			showMoblileDialog();
		}else if( v.getId()==R.id.account_password ){
			try {
				if (!MainActivity.getInstance().hasNetwork) {
					InvalidNetworkPage.getInstance().load(null);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			showPasswordDialog();
		}else if( v.getId()==R.id.account_gateway ){
			showGatewayDialog();
		}else if( v.getId()==R.id.account_logout ){
			// The confirm dialog is stored in the shared dialog field so both buttons can cancel
			// it. Confirming then starts the logout request.
			dialog = DialogUtil.showConfirmDialog(floatActivity,
					floatActivity.getString(R.string.logout), floatActivity.getString(R.string.confirm_logout),
					floatActivity.getString(R.string.confirm_exit), floatActivity.getString(R.string.think_again),
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.cancel();
							execute("logout");
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.cancel();
						}
					}, null);
		}else if( v.getId()==R.id.dialog_nickname_btn_yes ){
			// An empty nickname is rejected with a toast. Otherwise the nickname dialog stays open
			// until DataResponse reads the value back from it.
			String nickname = ((EditText)dialog.findViewById(R.id.dialog_nickname_value)).getText().toString();
			if( TextUtils.isEmpty(nickname) ){
				ToastUtil.showToast(floatActivity, R.string.pls_input_nickname);
				return ;
			}
			
			waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
			execute("nickname", nickname);
		}else if( v.getId()==R.id.dialog_nickname_btn_no ){
			dialog.cancel();
		}else if( v.getId()==R.id.dialog_sex_male ){
			// The chosen string is written to tvSex, and the next showSexDialog uses that text to
			// decide which check mark to show.
			dialog.cancel();
			tvSex.setText( R.string.male );
		}else if( v.getId()==R.id.dialog_sex_female ){
			dialog.cancel();
			tvSex.setText( R.string.female );
		}else if( v.getId()==R.id.dialog_mobile_btn_yes ){
		}else if( v.getId()==R.id.dialog_mobile_btn_no ){
			dialog.cancel();
		}else if( v.getId()==R.id.dialog_password_btn_yes ){
			// Checks in order: each empty field gets a toast and focus; then PasswordUtil.isValid
			// is checked on the new password; then the two new entries must match. The first
			// failing check ends the click.
			String oldPassword = ((EditText)dialog.findViewById(R.id.dialog_password_old)).getText().toString();
			String newPassword = ((EditText)dialog.findViewById(R.id.dialog_password_new)).getText().toString();
			String newPassword2 = ((EditText)dialog.findViewById(R.id.dialog_password_new2)).getText().toString();
			if( TextUtils.isEmpty(oldPassword) ){
				ToastUtil.showToast(floatActivity, R.string.pls_input_password);
				dialog.findViewById(R.id.dialog_password_old).requestFocus();
				return ;
			}
			if( TextUtils.isEmpty(newPassword) ){
				ToastUtil.showToast(floatActivity, R.string.pls_input_password);
				dialog.findViewById(R.id.dialog_password_new).requestFocus();
				return ;
			}
			if( TextUtils.isEmpty(newPassword2) ){
				ToastUtil.showToast(floatActivity, R.string.pls_input_password);
				dialog.findViewById(R.id.dialog_password_new2).requestFocus();
				return ;
			}
			if( !PasswordUtil.isValid(newPassword) ){
				ToastUtil.showToast(floatActivity, R.string.pls_input_password_6);
				dialog.findViewById(R.id.dialog_password_new).requestFocus();
				return ;
			}
			if( !newPassword2.equals(newPassword) ){
				ToastUtil.showToast(floatActivity, R.string.dissame_password);
				return ;
			}
			
			waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
			execute("password", oldPassword, newPassword);
		}else if( v.getId()==R.id.dialog_password_btn_no ){
			dialog.cancel();
		}else if( v.getId()==R.id.dialog_gateway_btn_yes ){
		}else if( v.getId()==R.id.dialog_gateway_btn_no ){
			dialog.cancel();
		}else if (v.getId() == R.id.account_canceled) {
			try {
				floatActivity.exit();
				CanceledPage.getInstance().load(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The DialogCall is handed to SelvemexDialog together with the dialog_nickname layout, and its
	 * call method sets up the views of the Dialog it receives. The dialog is sized to the full
	 * screen width and height from Base360Util, and the edit field is pre-filled with the current
	 * nickname.
	 */
	private void showNicknameDialog(final String nickname) {
		try {
			DialogCall call = new DialogCall() {
				@Override
				public void call(Dialog dialog) {
					try {
						dialog.setCancelable(true);
						dialog.setCanceledOnTouchOutside(true);
						
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_nickname));
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_nickname_title));
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_nickname_value));
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_nickname_btn));
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_nickname_btn_yes));
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_nickname_btn_no));
						
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_nickname_value), ViewUtil.getBackGround(Color.WHITE, -5920579, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_nickname), ViewUtil.getBackGround(Color.WHITE, Base360Util.getCornetRadius(8)));
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_nickname_btn_yes), ViewUtil.getBackGround(Color.WHITE, -9731611, Base360Util.getCornetRadius(22), Base360Util.getWidth(1)));
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_nickname_btn_no), ViewUtil.getBackGround(-9731611, Base360Util.getCornetRadius(22)));
						dialog.findViewById(R.id.dialog_nickname_btn_yes).setOnClickListener(AccountPage.this);
						dialog.findViewById(R.id.dialog_nickname_btn_no).setOnClickListener(AccountPage.this);
						
						((EditText)dialog.findViewById(R.id.dialog_nickname_value)).setText(nickname);
						
					} catch (Exception e) {
						Log.e(TAG, "", e);
						// A setup error is logged and shown in ErrWindow, using the application
						// context.
						ErrWindow.getInstance().open(AbstractPage.getActivity().getApplicationContext(), e);
					}

				}
			};
			dialog = new SelvemexDialog(floatActivity, R.layout.dialog_nickname, call);

			dialog.setGravityDirection(Gravity.CENTER);
			dialog.setWidth(Base360Util.getScreenWidth(false));
			dialog.setHeight(Base360Util.getScreenHeight(false));
			dialog.show();
		} catch (Exception e) {
			Log.e(TAG, "showNicknameDialog", e);
		}
	}
	/**
	 * The current text gets " 00:00:00" appended and is parsed with TimeUtil.date2ms. If it is
	 * empty or unparsable, the picker opens on today's date.
	 */
	private void showDatePickDlg(String date) {
		Calendar calendar = Calendar.getInstance();

		if (!TextUtils.isEmpty(date)){
			try {
				calendar.setTimeInMillis(TimeUtil.date2ms(date + " 00:00:00"));
			} catch (Exception e) {
				Log.e( TAG, "showDatePickDlg(): e = ", e );
			}
		}

		DatePickerDialog datePickerDialog = new DatePickerDialog(floatActivity, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

				// The picker's month is 0-based, hence +1. For example, year 2001, monthOfYear 0
				// and dayOfMonth 9 give "2001-01-09". %4d pads a year below 1000 with spaces
				// rather than zeros.
				tvBirthday.setText(String.format("%4d-%02d-%02d", year, monthOfYear+1, dayOfMonth));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}
	/**
	 * The dialog is sized with BaseUtil (570 by 198) rather than Base360Util. When the current
	 * text equals the male or female string, only that check mark is visible; when the text is
	 * empty, both flags keep their layout visibility.
	 */
	private void showSexDialog(final String sex) {
		try {
			DialogCall call = new DialogCall() {
				@Override
				public void call(Dialog dialog) {
					try {
						dialog.setCancelable(true);
						dialog.setCanceledOnTouchOutside(true);
						
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_sex));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_sex_male));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_sex_male_text));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_sex_male_flag));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_sex_line));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_sex_female));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_sex_female_text));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_sex_female_flag));

						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_sex), ViewUtil.getBackGround(Color.WHITE, 30));
						
						dialog.findViewById(R.id.dialog_sex_male).setOnClickListener(AccountPage.this);
						dialog.findViewById(R.id.dialog_sex_female).setOnClickListener(AccountPage.this);
						
						if( !TextUtils.isEmpty(sex) ){
							dialog.findViewById(R.id.dialog_sex_male_flag).setVisibility( sex.equals(floatActivity.getString(R.string.male)) ? View.VISIBLE : View.GONE );
							dialog.findViewById(R.id.dialog_sex_female_flag).setVisibility( sex.equals(floatActivity.getString(R.string.female)) ? View.VISIBLE : View.GONE );
						}
					} catch (Exception e) {
						Log.e(TAG, "", e);
						ErrWindow.getInstance().open(AbstractPage.getActivity().getApplicationContext(), e);
					}

				}
			};
			dialog = new SelvemexDialog(floatActivity, R.layout.dialog_sex, call);

			dialog.setGravityDirection(Gravity.CENTER);
			dialog.setWidth(BaseUtil.getWidth(570));
			dialog.setHeight(BaseUtil.getHeight(198));
			dialog.show();
		} catch (Exception e) {
			Log.e(TAG, "showSexDialog", e);
		}
	}
	/**
	 * Opens the dialog_mobile layout at a fixed BaseUtil size of 570 by 610. Its yes and no
	 * buttons report to this page's onClick.
	 */
	private void showMoblileDialog() {
		try {
			DialogCall call = new DialogCall() {
				@Override
				public void call(Dialog dialog) {
					try {
						dialog.setCancelable(true);
						dialog.setCanceledOnTouchOutside(true);
						
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_mobile));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_mobile_title));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_mobile_title_line));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_mobile_old));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_mobile_old_line));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_mobile_new_div));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_mobile_new));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_mobile_new_code));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_mobile_new_line));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_mobile_hint));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_mobile_btn));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_mobile_btn_yes));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_mobile_btn_no));
						
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_mobile), ViewUtil.getBackGround(Color.WHITE, 30));
						// The code field and the yes button get borders of width
						// BaseUtil.getWidth(4), and the buttons use a radius of 90.
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_mobile_new_code), ViewUtil.getBackGround(15921906, -797241, 90, BaseUtil.getWidth(4)));
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_mobile_btn_yes), ViewUtil.getBackGround(Color.WHITE, -6053214, 90, BaseUtil.getWidth(4)));
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_mobile_btn_no), ViewUtil.getBackGround(-9731611, 90));
						dialog.findViewById(R.id.dialog_mobile_btn_yes).setOnClickListener(AccountPage.this);
						dialog.findViewById(R.id.dialog_mobile_btn_no).setOnClickListener(AccountPage.this);
					} catch (Exception e) {
						Log.e(TAG, "", e);
						ErrWindow.getInstance().open(AbstractPage.getActivity().getApplicationContext(), e);
					}

				}
			};
			dialog = new SelvemexDialog(floatActivity, R.layout.dialog_mobile, call);

			dialog.setGravityDirection(Gravity.CENTER);
			dialog.setWidth(BaseUtil.getWidth(570));
			dialog.setHeight(BaseUtil.getHeight(610));
			dialog.show();
		} catch (Exception e) {
			Log.e(TAG, "showMoblileDialog", e);
		}
	}
	/**
	 * Built the same way as the nickname dialog, full screen with Base360Util sizing. The three
	 * fields start empty and are read and validated in onClick when yes is pressed.
	 */
	private void showPasswordDialog() {
		try {
			DialogCall call = new DialogCall() {
				@Override
				public void call(Dialog dialog) {
					try {
						dialog.setCancelable(true);
						dialog.setCanceledOnTouchOutside(true);
						
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_password));
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_password_title));
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_password_old));
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_password_new));
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_password_new2));
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_password_btn));
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_password_btn_yes));
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_password_btn_no));

						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_password_old), ViewUtil.getBackGround(Color.WHITE, -5920579, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_password_new), ViewUtil.getBackGround(Color.WHITE, -5920579, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_password_new2), ViewUtil.getBackGround(Color.WHITE, -5920579, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_password), ViewUtil.getBackGround(Color.WHITE, Base360Util.getCornetRadius(8)));
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_password_btn_yes), ViewUtil.getBackGround(Color.WHITE, -9731611, Base360Util.getCornetRadius(22), Base360Util.getWidth(1)));
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_password_btn_no), ViewUtil.getBackGround(-9731611, Base360Util.getCornetRadius(22)));
						dialog.findViewById(R.id.dialog_password_btn_yes).setOnClickListener(AccountPage.this);
						dialog.findViewById(R.id.dialog_password_btn_no).setOnClickListener(AccountPage.this);
					} catch (Exception e) {
						Log.e(TAG, "", e);
						ErrWindow.getInstance().open(AbstractPage.getActivity().getApplicationContext(), e);
					}

				}
			};
			dialog = new SelvemexDialog(floatActivity, R.layout.dialog_password, call);

			dialog.setGravityDirection(Gravity.CENTER);
			dialog.setWidth(Base360Util.getScreenWidth(false));
			dialog.setHeight(Base360Util.getScreenHeight(false));
			dialog.show();
		} catch (Exception e) {
			Log.e(TAG, "showPasswordDialog", e);
		}
	}
	/**
	 * Opens the dialog_gateway layout at a BaseUtil size of 570 by 512; its two buttons report to
	 * onClick.
	 */
	private void showGatewayDialog() {
		try {
			DialogCall call = new DialogCall() {
				@Override
				public void call(Dialog dialog) {
					try {
						dialog.setCancelable(true);
						dialog.setCanceledOnTouchOutside(true);
						
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_gateway));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_gateway_title));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_gateway_hint));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_gateway_btn));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_gateway_btn_yes));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_gateway_btn_no));
						
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_gateway), ViewUtil.getBackGround(Color.WHITE, 30));
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_gateway_btn_yes), ViewUtil.getBackGround(Color.WHITE, -6053214, 90, BaseUtil.getWidth(4)));
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_gateway_btn_no), ViewUtil.getBackGround(-9731611, 90));
						dialog.findViewById(R.id.dialog_gateway_btn_yes).setOnClickListener(AccountPage.this);
						dialog.findViewById(R.id.dialog_gateway_btn_no).setOnClickListener(AccountPage.this);
					} catch (Exception e) {
						Log.e(TAG, "", e);
						ErrWindow.getInstance().open(AbstractPage.getActivity().getApplicationContext(), e);
					}

				}
			};
			dialog = new SelvemexDialog(floatActivity, R.layout.dialog_gateway, call);

			dialog.setGravityDirection(Gravity.CENTER);
			dialog.setWidth(BaseUtil.getWidth(570));
			dialog.setHeight(BaseUtil.getHeight(512));
			dialog.show();
		} catch (Exception e) {
			Log.e(TAG, "showGatewayDialog", e);
		}
	}
	/**
	 * A plain list dialog: item 0 opens the album, item 1 opens the camera, and item 2 (cancel)
	 * does nothing beyond closing the list. The local listener named dialog hides the field of the
	 * same name, so the shared dialog field is not changed here.
	 */
	private void showIconDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(floatActivity);
		DialogInterface.OnClickListener dialog = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					if (which == 0) {
						showAlbum();
					} else if (which == 1) {
						// Without the camera permission, the permission is requested and this
						// click ends there; onResultPermissions opens the camera once it is
						// granted.
						if (!PermissionUtil.selfPermissionGranted(floatActivity, Manifest.permission.CAMERA)) {
							PermissionUtil.requestPermissions(floatActivity, Manifest.permission.CAMERA );
							return;
						}
						showCamera();
					}
				} catch (Exception e) {
					Log.e(TAG, "showIconDialog(): click: mistake, e: ", e );
				}
			}
		};
		alert.setItems(new String[] { 
			floatActivity.getString(R.string.menu_select_from_album), 
			floatActivity.getString(R.string.menu_take_photo), 
			floatActivity.getString(R.string.menu_cancel),
		}, dialog);
		alert.show();
	}
	/**
	 * Opens an image picker on external media; the result arrives in callback as request 2.
	 */
	private void showAlbum() throws Exception {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		floatActivity.startActivityForResult(intent, 2 );
	}
	
	/**
	 * Nothing starts unless some app resolves ACTION_IMAGE_CAPTURE. cameraPhotoUri keeps the plain
	 * file URI so callback can read the photo back.
	 */
	private void showCamera() throws Exception {
		Intent registerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (registerIntent.resolveActivity(floatActivity.getPackageManager( )) != null) {
			File mTmpFile = createFile(floatActivity.getApplicationContext());
			cameraPhotoUri = Uri.fromFile(mTmpFile);
			if( Build.VERSION.SDK_INT >= 24 ){
				registerIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(floatActivity, floatActivity.getApplicationContext().getPackageName() + ".fileprovider", mTmpFile));
			}else{
				registerIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
			}
			// MediaStore defines 1 for EXTRA_VIDEO_QUALITY as high quality.
			registerIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			floatActivity.startActivityForResult(registerIntent, 1);
		} else {
			ToastUtil.showToast(floatActivity, R.string.failed_to_start_camera);
		}
	}

	/**
	 * Builds a file name from the current time in milliseconds plus ".jpg"; for example, a time of
	 * 12345 gives 12345.jpg. The file is put at the root of external storage when it is mounted
	 * and in the app cache directory otherwise. Only a File object is made here; the camera app
	 * writes the photo into it.
	 */
	private File createFile(Context context) throws Exception {
		File file;
		if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) ){
			String timeStamp = String.valueOf(new Date().getTime());
			Log.i( TAG, "createFile(): timeStamp = "+timeStamp );
			file  = new File(Environment.getExternalStorageDirectory() + File.separator + timeStamp + ".jpg");
			Log.i( TAG, "createFile(): file = "+file.getAbsolutePath() );
		}else{
			File cacheDir = context.getCacheDir();
			String timeStamp = String.valueOf(new Date().getTime());
			Log.i( TAG, "createFile(): cacheDir = "+cacheDir+", timeStamp = "+timeStamp );
			file  = new File( cacheDir, timeStamp + ".jpg");
			Log.i( TAG, "createFile(): file = "+file.getAbsolutePath() );
		}
		return file;
	}
	
}
