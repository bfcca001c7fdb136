package com.selvemex.smarthome.view.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.selvemex.android.util.BaseUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.page.dialogs.calls.DialogCall;
import com.torvivex.smarthomemobile.R;

/**
 * The app's waiting, prompt and confirm dialogs, built like MainActivity's showPromptDialog: a
 * centred SelvemexDialog sized in BaseUtil's 750 x 1334 design units. None closes by Back or by a
 * touch outside. Each button carries its dialog as the view's tag; a click closes the dialog and
 * then calls the caller's listener, if any, with the button, so the listener may also read the
 * dialog from v.getTag().
 */
public class DialogUtil {
	private static final String TAG = DialogUtil.class.getSimpleName();

	/**
	 * A spinner that stays until the caller cancels the returned dialog.
	 */
	public static SelvemexDialog showWaitingDialog(Activity activity) {
		DialogCall call = new DialogCall() {
			@Override
			public void call(Dialog dialog) {
				try {
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_waiting));
					BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_waiting_loading));
				} catch (Exception e) {
					Log.e(TAG, "showWaitingDialog", e);
				}
			}
		};
		return show(activity, R.layout.dialog_waiting, call, 200, 200);
	}

	/**
	 * A message with one OK button (text btn_ok) and no title.
	 */
	public static SelvemexDialog showPromptDialog(Activity activity, String msg, View.OnClickListener okListener) {
		return showPromptDialog(activity, null, msg, null, okListener);
	}

	/**
	 * A title, a message and one button. An empty title hides the title; a null button text
	 * gives btn_ok.
	 */
	public static SelvemexDialog showPromptDialog(Activity activity, final String title, final String msg,
			final String btnText, final View.OnClickListener okListener) {
		DialogCall call = new DialogCall() {
			@Override
			public void call(Dialog dialog) {
				try {
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_prompt));
					BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_prompt_title));
					BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_prompt_message));
					BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_prompt_ok));
					View root = dialog.findViewById(R.id.dialog_prompt);
					root.setTag(dialog);
					ViewUtil.setBackground(root, ViewUtil.getBackGround(0xffffffff, 14));
					setTitle((TextView) dialog.findViewById(R.id.dialog_prompt_title), title);
					((TextView) dialog.findViewById(R.id.dialog_prompt_message)).setText(msg);
					TextView tvOk = (TextView) dialog.findViewById(R.id.dialog_prompt_ok);
					if (btnText == null) {
						tvOk.setText(R.string.btn_ok);
					} else {
						tvOk.setText(btnText);
					}
					setButton(dialog, tvOk, okListener);
				} catch (Exception e) {
					Log.e(TAG, "showPromptDialog", e);
				}
			}
		};
		return show(activity, R.layout.dialog_prompt, call, 570, 450);
	}

	/**
	 * A title, a message and two buttons. An empty title hides the title; null button texts give
	 * btn_ok and btn_cancel. The dismiss listener, if any, runs when the dialog goes away.
	 */
	public static SelvemexDialog showConfirmDialog(Activity activity, final String title, final String msg,
			final String yesText, final String noText, final View.OnClickListener yesListener,
			final View.OnClickListener noListener, DialogInterface.OnDismissListener dismissListener) {
		DialogCall call = new DialogCall() {
			@Override
			public void call(Dialog dialog) {
				try {
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_confirm));
					BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_confirm_title));
					BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_confirm_message));
					BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_confirm_btn));
					BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_confirm_yes));
					BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_confirm_no));
					View root = dialog.findViewById(R.id.dialog_confirm);
					root.setTag(dialog);
					ViewUtil.setBackground(root, ViewUtil.getBackGround(0xffffffff, 14));
					setTitle((TextView) dialog.findViewById(R.id.dialog_confirm_title), title);
					((TextView) dialog.findViewById(R.id.dialog_confirm_message)).setText(msg);
					TextView tvYes = (TextView) dialog.findViewById(R.id.dialog_confirm_yes);
					TextView tvNo = (TextView) dialog.findViewById(R.id.dialog_confirm_no);
					if (yesText == null) {
						tvYes.setText(R.string.btn_ok);
					} else {
						tvYes.setText(yesText);
					}
					if (noText == null) {
						tvNo.setText(R.string.btn_cancel);
					} else {
						tvNo.setText(noText);
					}
					setButton(dialog, tvYes, yesListener);
					setButton(dialog, tvNo, noListener);
				} catch (Exception e) {
					Log.e(TAG, "showConfirmDialog", e);
				}
			}
		};
		SelvemexDialog dlg = show(activity, R.layout.dialog_confirm, call, 570, 450);
		if (dismissListener != null) {
			dlg.setOnDismissListener(dismissListener);
		}
		return dlg;
	}

	private static void setTitle(TextView tvTitle, String title) {
		if (TextUtils.isEmpty(title)) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(title);
			tvTitle.setVisibility(View.VISIBLE);
		}
	}

	private static void setButton(Dialog dialog, View button, final View.OnClickListener listener) {
		button.setTag(dialog);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dlg = (Dialog) v.getTag();
				dlg.cancel();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}

	/**
	 * Shows the layout centred, sized in BaseUtil design units.
	 */
	private static SelvemexDialog show(Activity activity, int layout, DialogCall call, int width, int height) {
		SelvemexDialog dlg = new SelvemexDialog(activity, layout, call);
		dlg.setGravityDirection(Gravity.CENTER);
		dlg.setWidth(BaseUtil.getWidth(width));
		dlg.setHeight(BaseUtil.getHeight(height));
		try {
			dlg.show();
		} catch (Exception e) {
			Log.e(TAG, "show", e);
		}
		return dlg;
	}
}
