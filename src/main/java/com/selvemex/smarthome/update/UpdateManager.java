/*
 * Checks a server for a newer app version, downloads the APK, and hands it to the system
 * installer. checkUpdateInfo shows a waiting dialog and runs the check on a worker thread. The
 * result reaches mHandler as CHECK_NEW_VERSION, which can open the notice dialog. Confirming that
 * dialog opens the progress dialog and starts the download thread. That thread reports DOWN_UPDATE
 * while reading, then DOWN_OVER (install) or DOWN_ABORT (failure prompt). The worker threads write
 * upgradeInfo, progress and the download outcome, while the handler reads them on the thread that
 * created this object. interceptFlag goes the other way, from the cancel button to the download
 * loop.
 */
package com.selvemex.smarthome.update;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.BaseUtil;
import com.selvemex.android.util.CommUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.bean.UpgradeInfo;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.page.dialogs.calls.DialogCall;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.selvemex.smarthome.view.util.PermissionUtil;
import com.selvemex.window.ErrWindow;
import com.torvivex.smarthomemobile.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateManager {
	private static final String TAG = UpdateManager.class.getSimpleName();
	// 下载中
	private static final int DOWN_UPDATE = 1;
	// 下载完毕
	private static final int DOWN_OVER = 2;
	//下载停止
	private static final int DOWN_ABORT = 3;
	//检查新版本
	private static final int CHECK_NEW_VERSION = 4;

	/**
	 * Computed once at class load; every download overwrites the same fixed file name.
	 */
	private static final String savePath = Environment.getExternalStorageDirectory().getPath() + "/";
	private static final String saveFileName = savePath + "SmartHomeMobileUpdate.apk";

	/**
	 * Set by showDownloadDialog and null if the progress dialog could not be built.
	 */
	private ProgressBar mProgress;
	private Dialog noticeDialog;
	private Dialog downloadDialog;
	// 进度值
	private int progress;

	//停止下载
	private boolean interceptFlag = false;

	private Thread downLoadThread;

	private Activity mActivity;
	private UpgradeInfo upgradeInfo;

	/**
	 * Held so the CHECK_NEW_VERSION handler can close it when the result arrives.
	 */
	private Dialog waitingDialog = null;

	public UpdateManager(Activity activity) {
		this.mActivity = activity;
	}

	//check whether has new version
	public void checkUpdateInfo() {
		//show prompt dialog
		waitingDialog = DialogUtil.showWaitingDialog(mActivity);

		//start new thread to check if has upgrade version
		new Thread() {
			public void run() {
				//call network to check whether has upgrade version
				Message msg = new Message();
				msg.what = CHECK_NEW_VERSION;
				// hasNewVersion runs on this worker thread; its code (0 new, 1 none, 2 failure)
				// travels to the handler in arg1.
				msg.arg1 = hasNewVersion();
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	private int hasNewVersion() {
		try {
			// Assigned to the shared field before use; a null result throws inside the try and is
			// reported as 2.
			upgradeInfo = SmartHomeHelper.checkUpgrade();
			Log.i(TAG, "hasNewVersion(): upgrade = " + upgradeInfo);
			if (upgradeInfo.code != 0) {
				return 2;// 获取版本信息失败
			}

			// Both conditions must hold; a flag of true with an empty download URL counts as no
			// new version.
			if (upgradeInfo.flag && !TextUtils.isEmpty(upgradeInfo.downloadURL)) {
				return 0;// 有新版本
			} else {
				return 1;// 无新版本
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return 2;// 获取版本信息失败
		}
	}

	/**
	 * prompt dialog for upgrade
	 */
	private void showNoticeDialog(){
		View.OnClickListener yesClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog d = (Dialog) v.getTag();
				d.dismiss();

				//init intercept flag
				interceptFlag = false;

				//show dialog for download apk
				showDownloadDialog();
			}
		};
		// 稍后更新
		View.OnClickListener noClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog d = (Dialog) v.getTag();
				d.dismiss();
			}
		};

		//show confirm dialog
		String strMsg = String.format(mActivity.getString(R.string.fmt_upgrade), CommUtil.getAppVersion(mActivity), upgradeInfo.newVersion, TextUtils.isEmpty(upgradeInfo.description) ? mActivity.getString(R.string.new_version_prompt) : upgradeInfo.description);
		DialogUtil.showConfirmDialog(mActivity, mActivity.getString(R.string.version_update), strMsg, mActivity.getString(R.string.btn_download), mActivity.getString(R.string.btn_after), yesClickListener, null, null);
	}

	/**
	 * 显示软件下载对话框
	 */
	private void showDownloadDialog() {
		// if click cancel btn, then set intercept flag to true
		View.OnClickListener cancelClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog d = (Dialog) v.getTag();
				d.dismiss();
				//set on intercept flag to true
				interceptFlag = true;
			}
		};

		//show dialog
		mProgress = showUpgradeDialog(cancelClickListener);
		Log.i(TAG, "showDownloadDialog(): mProgress = " + mProgress);
		//download apk
		downloadApk();
	}

	private ProgressBar showUpgradeDialog(final View.OnClickListener cancelClickListener) {
		try {
			DialogCall call = new DialogCall() {
				@Override
				public void call(Dialog dlg) {
					try {
						// The dialog cannot be dismissed by back or outside touch, so only the
						// cancel button closes it and sets interceptFlag.
						dlg.setCancelable(false);
						dlg.setCanceledOnTouchOutside(false);
						//set fix width/height;and scale fit
						Base360Util.setViewLayoutParames(dlg.findViewById(R.id.dialog_upgrade));
						Base360Util.setViewLayoutParames(dlg.findViewById(R.id.dialog_upgrade_title));
						Base360Util.setViewLayoutParames(dlg.findViewById(R.id.dialog_upgrade_image));
						Base360Util.setViewLayoutParames(dlg.findViewById(R.id.dialog_upgrade_progress));
						Base360Util.setViewLayoutParames(dlg.findViewById(R.id.dialog_upgrade_cancel));

						//set shape background
						ViewUtil.setBackground(dlg.findViewById(R.id.dialog_upgrade), ViewUtil.getBackGround(Color.WHITE, Base360Util.getCornetRadius(8)));
						ViewUtil.setBackground(dlg.findViewById(R.id.dialog_upgrade_cancel), ViewUtil.getBackGround(Color.WHITE, -9731611, Base360Util.getCornetRadius(22), Base360Util.getWidth(1)));

						//set listener
						dlg.findViewById(R.id.dialog_upgrade_cancel).setTag(dlg);
						dlg.findViewById(R.id.dialog_upgrade_cancel).setOnClickListener(cancelClickListener);
					} catch (final Exception ex_) {
						Log.e(TAG, "", ex_);
						ErrWindow.getInstance().open(AbstractPage.getActivity().getApplicationContext(), ex_);
					}
				}
			};

			//init dialog
			SelvemexDialog dlg = new SelvemexDialog(mActivity, R.layout.dialog_upgrade, call);
			dlg.setGravityDirection(Gravity.CENTER);
			// Width and height are set to the screen size, so the layout is centred over the whole
			// screen.
			dlg.setWidth(BaseUtil.getScreenWidth(false));
			dlg.setHeight(BaseUtil.getScreenHeight(false));

			//show dialog
			dlg.show();

			//get progressBar
			downloadDialog = dlg;
			ProgressBar progressBar = (ProgressBar) dlg.findViewById(R.id.dialog_upgrade_progress);
			return progressBar;
		} catch (Exception ex) {
			Log.e(TAG, "showUpgradeDialog", ex);
			return null;
		}
	}

	/**
	 * Resolves a string resource and delegates to the text overload.
	 */
	private void showPromptDialog(int msgId) {
		String strMsg = mActivity.getString(msgId);
		showPromptDialog(strMsg);
	}

	private void showPromptDialog(String strMsg) {
		DialogUtil.showPromptDialog(mActivity, mActivity.getString(R.string.version_update), strMsg, mActivity.getString(R.string.haode), null);
	}

	/**
	 * 下载apk,下载完成，则进行安装提示
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			// Becomes true only when a read reaches end of stream, so an error or a cancel leaves
			// it false.
			boolean isDownloadSuccess = false;
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				Log.i(TAG, "start download, apkUrl = " + upgradeInfo.downloadURL);
				URL url = new URL(upgradeInfo.downloadURL);
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();

				// Used as the denominator for progress: with length 1,024,000 and count 512,000
				// the bar shows 50.
				int length = conn.getContentLength();
				is = conn.getInputStream();
				File file = new File(savePath);
				// Creates the save directory if it is missing, so the FileOutputStream below can
				// open.
				if (!file.exists()) {
					file.mkdir();
				}

				String apkFile = saveFileName;
				File ApkFile = new File(apkFile);
				fos = new FileOutputStream(ApkFile);
				int count = 0;
				byte[] buf = new byte[1024];

				while (true) {
					int numread = is.read(buf);
					Log.i(TAG, "downloading, numread = " + numread);
					count += numread;
					// 计算进度条的当前位置
					progress = (int) (((float) count / length) * 100);
					// 更新进度条
					mHandler.sendEmptyMessage(DOWN_UPDATE);

					if (numread < 0) {
						//flag set true for download success
						isDownloadSuccess = true;
						break;
					}
					fos.write(buf, 0, numread);

					// if need to intercept, break the download process
					if (interceptFlag) {
						break;
					}
				} // end while

				fos.close();
				is.close();
				Log.i(TAG, "end download, count = " + count);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.e(TAG, "abort download, e = ", e);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "abort download, e = ", e);
			} finally {
				// Runs on both normal and exception exits; closeQuietly skips nulls and only logs
				// close errors.
				closeQuietly(fos);
				closeQuietly(is);
				if (conn != null) {
					conn.disconnect();
				}
			}

			// A cancel takes priority over success or failure: the partial file is deleted and no
			// message is sent, since the cancel listener already closed the dialog.
			if (interceptFlag) {
				//cancelled by user, remove partial file
				new File(saveFileName).delete();
				return;
			}

			if (isDownloadSuccess) {
				//if download success
				mHandler.sendEmptyMessage(DOWN_OVER);
			} else {
				//else exception occur and download fail
				mHandler.sendEmptyMessage(DOWN_ABORT);
			}
		}
	};

	/**
	 * 下载apk
	 */
	private void downloadApk() {
		// A new thread is created on each call; cancellation is signalled only through
		// interceptFlag.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
	}

	/**
	 * 安装apk
	 */
	public void installApk() {
		try {
			File apkFile = new File(saveFileName);
			Log.i(TAG, "installApk(): apkFile = " + apkFile);
			// A missing APK ends the method silently with only a log line.
			if (!apkFile.exists()) {
				Log.i(TAG, "installApk(): no exist file, apkFile = " + apkFile);
				return;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// From Android N, file URIs cannot be passed to other apps, so a FileProvider content
			// URI with read grant is used. Its authority, package name plus ".fileprovider", must
			// match the provider declared in the manifest.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				//添加读写权限
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				Uri apkUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", apkFile);
				intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			} else {
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			}
			mActivity.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 更新UI
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DOWN_UPDATE:
					// progress is written by the download thread; the handler only reads it for
					// display.
					mProgress.setProgress(progress);
					break;

				case DOWN_OVER:
					if (downloadDialog != null) {
						downloadDialog.cancel();
						downloadDialog = null;
					}
					//install apk format
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						boolean installAllowed = mActivity.getPackageManager().canRequestPackageInstalls();
						Log.i(TAG, "handleMessage(DOWN_OVER): installAllowed = " + installAllowed);
						if (installAllowed) {
							installApk();
						} else {
							//open install apk
							PermissionUtil.requestPermissions(mActivity, Manifest.permission.REQUEST_INSTALL_PACKAGES);
						}
					} else {
						installApk();
					}
					break;

				case DOWN_ABORT:
					if (downloadDialog != null) {
						downloadDialog.cancel();
						downloadDialog = null;
					}
					showPromptDialog(R.string.msg_download_failure);
					break;
				case CHECK_NEW_VERSION:
					//dismiss dialog
					if (waitingDialog != null) {
						waitingDialog.cancel();
						waitingDialog = null;
					}

					//check result
					if (msg.arg1 == 0) {
						//has upgrade info
						showNoticeDialog();
					} else if (msg.arg1 == 1) {
						//has no newer version
						showPromptDialog(R.string.no_new_version);
					} else {
						//fail for get version info
						String msgStr = mActivity.getString(R.string.fail_get_version);
						// The server's own message is shown only when it answered with a non-zero
						// code and text. Exceptions, where upgradeInfo may be null or have code 0,
						// keep the default text.
						if (upgradeInfo != null && upgradeInfo.code != 0 && !TextUtils.isEmpty(upgradeInfo.message)) {
							msgStr = upgradeInfo.message;
						}
						showPromptDialog(msgStr);
					}
					break;
			} // end switch
		}// end handleMessage
	};
}// end UpdateManager
