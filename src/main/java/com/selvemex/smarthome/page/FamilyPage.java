/*
 * Shows the family member list in a floating page, and lets the user add a member by mobile
 * number, view a member's details, remove a member or leave the family. Requests go through
 * execute; DataRequest runs each command and hands its result to pushData, and DataResponse
 * updates the UI for the same command string. The waitingDialog and promptDialog fields are shared
 * by every flow, so each dialog shown replaces the previous reference that later clicks cancel.
 * Removing the current user's own number also tears down pairing, stops the VPN, clears the scene
 * and device caches and restarts the service link.
 */
package com.selvemex.smarthome.page;

import android.app.Dialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.BaseUtil;
import com.selvemex.android.util.SettingUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.Account;
import com.selvemex.smarthome.bean.AccountList;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.page.dialogs.calls.DialogCall;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.selvemex.window.ErrWindow;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.cache.DeviceCache;
import com.torvivex.smarthomemobile.cache.FamilyCache;
import com.torvivex.smarthomemobile.cache.ImageCache;
import com.torvivex.smarthomemobile.cache.SceneCache;

import java.util.List;

public class FamilyPage extends FloatPage implements OnClickListener  {
    private String TAG = FamilyPage.class.getSimpleName();

    /**
     * The single shared instance, so field values persist between visits to the page.
     */
    private static FamilyPage instancePage;
    /**
     * Page that was current when OnLoadpage ran; close puts it back as AbstractPage.currentPage.
     */
    private AbstractPage previousPage;

    /**
     * Shown before each server request. A getAccounts response or a failed add or delete cancels
     * it, so after a successful add or delete it stays up until the chained reload returns.
     */
    private SelvemexDialog waitingDialog;
    /**
     * Holds whichever dialog is open: add-member, member details, delete confirmation or the
     * load-failure prompt. onClick cancels through this field, so it must point at the dialog
     * whose button was pressed.
     */
    private SelvemexDialog promptDialog;

    /**
     * Row container. close sets it to null, and DataResponse checks for that before drawing rows.
     */
    private LinearLayout vItems;
    /**
     * Latest account list, written by DataRequest on getAccounts and read by updateItems and the
     * exit-family search.
     */
    private List<Account> items;

    private FamilyPage() {
    }

    /**
     * Lazily creates the instance on first call and returns the same one after that.
     */
    public static FamilyPage getInstance() {
        if (instancePage == null) {
            instancePage = new FamilyPage();
        }
        return instancePage;
    }

    public void ConfigurationChanged(int newOrientation) {

    }

    /**
     * Makes this the current page, builds the layout and starts the first account load.
     */
    @Override
    public void OnLoadpage(FloatActivity floatActivity) throws Exception {
        this.previousPage = AbstractPage.currentPage;
        AbstractPage.currentPage = this;

        View v = floatActivity.getLayoutInflater().inflate(R.layout.family, null);
        floatActivity.addView(v);

        // Each view is scaled through Base360Util before use.
        Base360Util.setViewLayoutParames(v.findViewById(R.id.family_title_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.family_title_back));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.family_title_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.family_title_exitfamily));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.family_title_add));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.family_items_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.family_scroll));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.family_items));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.family_add));

        // The list gets a white background with radius 8 and the add button a blue one with radius
        // 22.
        ViewUtil.setBackground(v.findViewById(R.id.family_items), ViewUtil.getBackGround(0xFFFFFFFF, Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(v.findViewById(R.id.family_add), ViewUtil.getBackGround(0xFF6B81E5, Base360Util.getCornetRadius(22)));
        // All four controls route to this page's onClick, which dispatches on view id.
        v.findViewById(R.id.family_title_back).setOnClickListener(this);
        v.findViewById(R.id.family_title_exitfamily).setOnClickListener(this);
        v.findViewById(R.id.family_title_add).setOnClickListener(this);
        v.findViewById(R.id.family_add).setOnClickListener(this);

        vItems = v.findViewById(R.id.family_items);

        // Drops any list left from an earlier visit, because the instance is reused.
        items = null;

        this.waitingDialog = DialogUtil.showWaitingDialog(this.floatActivity);
        execute("getAccounts");
    }

    /**
     * prames[0] is the command name, and prames[1] is the mobile number for addAccount and
     * deleteAccount. Any exception is logged and null is pushed with the same command, so
     * DataResponse runs its failure branch and the waiting dialog is still closed.
     */
    @Override
    protected void DataRequest(Object... prames) throws Exception {
        String cmd = prames[0].toString();

        if (cmd.equals("getAccounts")) {
            try {
                AccountList responseData = SmartHomeClient.getAccounts();

                Log.i(TAG, "DataRequest(getAccounts): responseData = " + responseData);
                // Stored before pushData so that DataResponse and the exit-family search see the
                // new list.
                this.items = responseData.accounts;

                pushData(responseData, cmd);
            }
            catch (Exception e) {
                Log.e(TAG, "", e);

                pushData(null, cmd);
            }
        }
        else if (cmd.equals("addAccount")) {
            try {
                String mobile =  prames[1].toString();

                ResponseData responseData = SmartHomeClient.addAccount(mobile);

                Log.i(TAG, "DataRequest(addAccount): responseData = " + responseData);

                pushData(responseData, cmd);
            }
            catch (Exception e) {
                Log.e(TAG, "", e);

                pushData(null, cmd);
            }
        }
        else if (cmd.equals("deleteAccount")) {
            try {
                String mobile =  prames[1].toString();

                ResponseData responseData = SmartHomeClient.deleteAccount(mobile);
                Log.i(TAG, "DataRequest(deleteAccount): responseData = " + responseData);
                // Keeps the removed number on the response so DataResponse can tell whether the
                // user removed themselves.
                responseData.obj = mobile;
                pushData(responseData, cmd);
            }
            catch (Exception e) {
                Log.e(TAG, "", e);

                pushData(null, cmd);
            }
        }
    }

    /**
     * Acts on each command's result. Add and delete both end, on success, by requesting
     * getAccounts again, so the list on screen is always redrawn from a fresh server fetch.
     */
    @Override
    protected void DataResponse(Object result, String cmd) throws Exception {
        if (cmd.equals("getAccounts")) {
            this.waitingDialog.cancel();

            // Returns early when close has already run and there are no rows left to draw into.
            if (this.vItems == null) {
                return;
            }

            AccountList responseData = (AccountList) result;

            // Success needs a non-null response, code 0 and a non-null account list. The rows are
            // drawn from items, which DataRequest set to this same list, and any open prompt is
            // closed before the family cache is refreshed.
            if (responseData != null && responseData.code == 0 && responseData.accounts != null) {
                this.updateItems(this.items);

                if (this.promptDialog != null) {
                    this.promptDialog.cancel();
                    this.promptDialog = null;
                }

                FamilyCache.updateCache(responseData.accounts);
            }
            else {
                // The default load_failed text is replaced by the server message when there is
                // one. The one error code checked here instead redraws the rows and shows the
                // no_family_member text.
                String message = this.floatActivity.getString(R.string.load_failed);

                if (responseData != null && !TextUtils.isEmpty(responseData.message)) {
                    if (responseData.errorCode.equals("C_FA_015")) {
                        this.updateItems(this.items);   // 清空列表
                        message = this.floatActivity.getString(R.string.no_family_member);
                    } else {
                        message = responseData.message;
                    }
                }

                // This prompt's only button closes the whole floating activity, so a failed load
                // leaves the page.
                this.promptDialog = DialogUtil.showPromptDialog(this.floatActivity, message, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FamilyPage.this.promptDialog.cancel();
                        FamilyPage.this.promptDialog = null;
                        FamilyPage.this.floatActivity.exit();
                    }
                });
            }
        }
        else if (cmd.equals("addAccount")) {
            ResponseData responseData = (ResponseData) result;

            // On success the waiting dialog stays up while the list reloads.
            if (responseData != null && responseData.code == 0) {
                execute("getAccounts");
            }
            else {
                this.waitingDialog.cancel();

                String message = this.floatActivity.getString(R.string.add_failed);

                if (responseData != null && !TextUtils.isEmpty(responseData.message)) {
                    // For example, a server message "X" gives the add_failed text, a newline, then
                    // "[X]".
                    message = String.format("%s\n[%s]", message, responseData.message);
                }

                ToastUtil.showToast(this.floatActivity, message);
            }
        }
        else if (cmd.equals("deleteAccount")) {
            ResponseData responseData = (ResponseData) result;

            // The reload is started first, and the self-removal cleanup below runs after it.
            if (responseData != null && responseData.code == 0) {
                execute("getAccounts");

                String mobile = (String) responseData.obj;
                // Runs only when the removed number is the user's own SDKConfig.phoneNumber.
                if (!TextUtils.isEmpty(mobile) && mobile.equals(SDKConfig.phoneNumber)) {   // 解除已绑定的关系
                    SmartHomeClient.deletePairByOther();

                    // Saves the current SDKConfig.sn under the "sn" setting key.
                    SettingUtil.putString(this.floatActivity.getApplicationContext(), "sn", SDKConfig.sn);

                    // A failure to stop the VPN is only printed, so the cache clearing and the
                    // restart below still run.
                    try
                    {
                        SmartHomeClient.stopVPN();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    SceneCache.getInstance().clear();
                    DeviceCache.getInstance().clear();
                    MainActivity.getInstance().cmdSmartHomeService("restart_mq");
                }
            }
            else {
                this.waitingDialog.cancel();

                ToastUtil.showToast(this.floatActivity, R.string.delete_failed);
            }
        }
    }

    /**
     * Hands control back to the previous page and drops the row container, which makes any late
     * getAccounts response return early.
     */
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + this.previousPage);

        currentPage = this.previousPage;

        this.vItems = null;
    }

    /**
     * Message code 0 with non-null data reloads the list without showing a waiting dialog.
     */
    @Override
    public void onReceive(int messageCode, Object data) {
        if (messageCode == 0 && data != null) {
            this.execute("getAccounts");
        }
    }

    /**
     * Handles clicks from the page and from every dialog it builds, since each dialog registers
     * this page as its listener. Buttons that act on a member read the Account from the view's
     * tag.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.family_title_back) {
            this.floatActivity.exit();
        }
        else if (v.getId() == R.id.dialog_addmember_ok) {
            // promptDialog is the add-member dialog at this point, because that dialog's OK button
            // is the only way to get here.
            final String mobile = ((EditText) this.promptDialog.findViewById(R.id.dialog_addmember_value)).getText().toString();

            // An empty number shows a toast and leaves the dialog open for another try.
            if (TextUtils.isEmpty(mobile)) {
                ToastUtil.showToast(this.floatActivity, R.string.input_mobile);
                return;
            }

            this.promptDialog.cancel();

            DialogUtil.showConfirmDialog(this.floatActivity, "", String.format(this.floatActivity.getString(R.string.fmt_confirm_visit_user_to_family), mobile), this.floatActivity.getString(R.string.btn_ok), this.floatActivity.getString(R.string.btn_cancel), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirm dialog's button view carries its own Dialog as its tag.
                    Dialog dialog = (Dialog) v.getTag();

                    dialog.cancel();

                    FamilyPage.this.waitingDialog = DialogUtil.showWaitingDialog(FamilyPage.this.floatActivity);
                    FamilyPage.this.execute("addAccount", mobile);
                }
            }, null, null);
        }
        else if (v.getId() == R.id.family_add || v.getId() == R.id.family_title_add) {
            // Opens the add-member dialog with an empty number field.
            this.showAddMemberDialog("");
        }
        else if(v.getId() == R.id.family_title_exitfamily) {
            // Leaving the family means deleting the account flagged isSelf. When no such account
            // is found, for example before the list has loaded, only a toast is shown.
            Account family = null;
            // 查找当前用户自己对应的家庭成员
            if(this.items != null && this.items.size() > 0) {
                for (int i = 0; i < this.items.size(); i++) {
                    if (this.items.get(i).isSelf) {
                        family = this.items.get(i);
                        break;
                    }
                }
            }

            // 找得到的话就弹出这个号码的删除对话框
            if(family != null) {
                showComfirmDeleteDialog(family);
            }
            else {
                ToastUtil.showToast(this.floatActivity, "您可能已不在群里了");
            }
        }
        else if (v.getId() == R.id.dialog_more_delete) {
            // Tag set in showMoreDialog. The details dialog is closed before the confirmation
            // opens in the same promptDialog slot.
            Account family = (Account) v.getTag();

            this.promptDialog.cancel();

            this.showComfirmDeleteDialog(family);
        }
        else if (v.getId() == R.id.dialog_more_cancel) {
            this.promptDialog.cancel();
        }
        else if (v.getId() == R.id.family_item_more) {
            // Tag set on the row's more button in updateItems.
            Account family = (Account) v.getTag();

            this.showMoreDialog(family);
        }
        else if (v.getId() == R.id.dialog_confirmdelete_exit) {
            this.promptDialog.cancel();
        }
        else if (v.getId() == R.id.dialog_confirmdelete_ok) {
            // Tag set in showComfirmDeleteDialog. The delete is sent by phone number, and its
            // result arrives in the deleteAccount branch of DataResponse.
            Account family = (Account) v.getTag();

            Log.i(TAG, "onClick(dialog_more_delete): family = " + family);

            this.promptDialog.cancel();

            this.waitingDialog = DialogUtil.showWaitingDialog(this.floatActivity);
            this.execute("deleteAccount", family.phoneNumber);
        }
    }

    /**
     * Rebuilds the rows from scratch, one per account. A null or empty list leaves the container
     * empty.
     */
    public void updateItems(List<Account> lst) {
        this.vItems.removeAllViews();

        if (lst != null && lst.size() > 0) {
            for (int i = 0; i < lst.size(); i++) {
                Account family = lst.get(i);
                View v = LayoutInflater.from(this.floatActivity).inflate(R.layout.family_item, null);

                this.vItems.addView(v);

                Base360Util.setViewLayoutParames(v.findViewById(R.id.family_item_image));
                Base360Util.setViewLayoutParames(v.findViewById(R.id.family_item_text));
                Base360Util.setViewLayoutParames(v.findViewById(R.id.family_item_more));
                Base360Util.setViewLayoutParames(v.findViewById(R.id.family_item_space));

                ImageView vIcon = v.findViewById(R.id.family_item_image);
                TextView vText = v.findViewById(R.id.family_item_text);

                v.findViewById(R.id.family_item_more).setOnClickListener(this);
                v.findViewById(R.id.family_item_more).setTag(family);

                // The default icon shows until the image loads, and no load is started when the
                // icon URL is empty.
                vIcon.setImageResource(R.drawable.my_icon_default);
                // The label falls back to the phone number when the nickname is empty.
                vText.setText(TextUtils.isEmpty(family.nickname) ? family.phoneNumber : family.nickname);

                if (!TextUtils.isEmpty(family.iconURL)) {
                    ImageCache.getInstance().loadImage(family.iconURL, vIcon, family.phoneNumber);
                }
            }
        }
    }

    /**
     * Opens the add-member dialog, with its field prefilled from mobile.
     */
    private void showAddMemberDialog(final String mobile) {
        try {
            // The callback configures the dialog's views from the dialog_addmember layout. An
            // error inside it is logged and shown in ErrWindow, while one while creating or
            // showing the dialog is only logged.
            DialogCall dialogCall = new DialogCall() {
                @Override
                public void call(final Dialog dialog) {
                    try {
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);

                        BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_addmember));
                        BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_addmember_title));
                        BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_addmember_title_line));
                        BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_addmember_value));
                        BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_addmember_value_line));
                        BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_addmember_ok));

                        ViewUtil.setBackground(dialog.findViewById(R.id.dialog_addmember), ViewUtil.getBackGround(0xFFFFFFFF, 30));
                        ViewUtil.setBackground(dialog.findViewById(R.id.dialog_addmember_ok), ViewUtil.getBackGround(0xFF6B81E5, 90));

                        // OK is handled by the dialog_addmember_ok branch of onClick.
                        dialog.findViewById(R.id.dialog_addmember_ok).setOnClickListener(FamilyPage.this);

                        ((EditText) dialog.findViewById(R.id.dialog_addmember_value)).setText(mobile);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "", e);

                        ErrWindow.getInstance().open(FamilyPage.this.floatActivity.getApplicationContext(), e);
                    }
                }
            };

            this.promptDialog = new SelvemexDialog(this.floatActivity, R.layout.dialog_addmember, dialogCall);
            this.promptDialog.setGravityDirection(Gravity.CENTER);
            // Sized with BaseUtil at 570 by 500, unlike the other dialogs, which use Base360Util.
            this.promptDialog.setWidth(BaseUtil.getWidth(570));
            this.promptDialog.setHeight(BaseUtil.getHeight(500));

            this.promptDialog.show();
        }
        catch (Exception e) {
            Log.e(TAG, "showAddMemberDialog", e);
        }
    }

    /**
     * Shows one member's details, with a delete button and a cancel button.
     */
    private void showMoreDialog(final Account family) {
        try {
            DialogCall dialogCall = new DialogCall() {
                @Override
                public void call(final Dialog dialog) {
                    try {
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);

                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_info));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_icon));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_icon_image));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_nickname_text));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_icon_line));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_mobile));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_mobile_title));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_mobile_text));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_mobile_arrow));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_mobile_line));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_online));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_online_title));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_online_text));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_online_arrow));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_online_line));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_remark));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_remark_title));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_remark_text));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_remark_arrow));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_btn));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_delete));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_more_cancel));

                        ViewUtil.setBackground(dialog.findViewById(R.id.dialog_more_info), ViewUtil.getBackGround(0xFFFFFFFF, Base360Util.getCornetRadius(8)));
                        ViewUtil.setBackground(dialog.findViewById(R.id.dialog_more_delete), ViewUtil.getBackGround(0xFFFFFFFF, 0xFF6B81E5, Base360Util.getCornetRadius(22), Base360Util.getWidth(1)));
                        ViewUtil.setBackground(dialog.findViewById(R.id.dialog_more_cancel), ViewUtil.getBackGround(0xFF6B81E5, Base360Util.getCornetRadius(22)));

                        dialog.findViewById(R.id.dialog_more_delete).setOnClickListener(FamilyPage.this);
                        dialog.findViewById(R.id.dialog_more_cancel).setOnClickListener(FamilyPage.this);

                        // Tagging the delete button with the account lets onClick hand it on to
                        // the confirmation dialog.
                        dialog.findViewById(R.id.dialog_more_delete).setTag(family);

                        ((TextView) dialog.findViewById(R.id.dialog_more_nickname_text)).setText(family.nickname == null ? "" : family.nickname);
                        ((TextView) dialog.findViewById(R.id.dialog_more_mobile_text)).setText(family.phoneNumber == null ? "" : family.phoneNumber);

                        ImageCache.getInstance().loadImage(family.iconURL, (ImageView)dialog.findViewById(R.id.dialog_more_icon_image), family.phoneNumber);

                        // Only a remoteStatus of 2 changes the online field, to the vpn_connected
                        // text; any other value keeps the layout's default.
                        if(family.remoteStatus == 2) {
                            ((TextView) dialog.findViewById(R.id.dialog_more_online_text)).setText(R.string.vpn_connected);
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "", e);

                        ErrWindow.getInstance().open(FamilyPage.this.floatActivity.getApplicationContext(), e);
                    }
                }
            };

            this.promptDialog = new SelvemexDialog(this.floatActivity, R.layout.dialog_more, dialogCall);
            this.promptDialog.setGravityDirection(Gravity.CENTER);
            // Sized to the full screen width and height.
            this.promptDialog.setWidth(BaseUtil.getScreenWidth(false));
            this.promptDialog.setHeight(BaseUtil.getScreenHeight(false));

            this.promptDialog.show();
        }
        catch (Exception e) {
            Log.e(TAG, "showMoreDialog", e);
        }
    }

    /**
     * Asks the user to confirm removing a member. OK carries the account in its tag to the
     * dialog_confirmdelete_ok branch of onClick.
     */
    private void showComfirmDeleteDialog(final Account family)
    {
        try {
            DialogCall dialogCall = new DialogCall() {
                @Override
                public void call(final Dialog dialog) {
                    try {
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);

                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_confirmdelete));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_confirmdelete_exit));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_confirmdelete_title));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_confirmdelete_text));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_confirmdelete_ok));

                        ViewUtil.setBackground(dialog.findViewById(R.id.dialog_confirmdelete), ViewUtil.getBackGround(0xFFFFFFFF, 15));
                        ViewUtil.setBackground(dialog.findViewById(R.id.dialog_confirmdelete_ok), ViewUtil.getBackGround(0xFF6B81E5, 90));
                        dialog.findViewById(R.id.dialog_confirmdelete_exit).setOnClickListener(FamilyPage.this);
                        dialog.findViewById(R.id.dialog_confirmdelete_ok).setOnClickListener(FamilyPage.this);
                        dialog.findViewById(R.id.dialog_confirmdelete_ok).setTag(family);

                        // The prompt names the member by nickname, or by phone number when the
                        // nickname is empty.
                        String value = TextUtils.isEmpty(family.nickname) ? family.phoneNumber : family.nickname;
                        String prompt = String.format(FamilyPage.this.floatActivity.getString(R.string.fmt_confirm_delete_member), value);
                        // When the member is the current user, a fixed self-exit prompt replaces
                        // the formatted one.
                        if(family.phoneNumber.equals(SDKConfig.phoneNumber)) {
                            prompt = "确定删除自己退出家庭？";
                        }
                        ((TextView) dialog.findViewById(R.id.dialog_confirmdelete_text)).setText(prompt);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "", e);

                        ErrWindow.getInstance().open(FamilyPage.this.floatActivity.getApplicationContext(), e);
                    }
                }
            };

            this.promptDialog = new SelvemexDialog(this.floatActivity, R.layout.dialog_confirmdelete, dialogCall);
            this.promptDialog.setGravityDirection(Gravity.CENTER);
            // Sized with Base360Util at 312 by 184.
            this.promptDialog.setWidth(Base360Util.getWidth(312));
            this.promptDialog.setHeight(Base360Util.getHeight(184));

            this.promptDialog.show();
        }
        catch (Exception e) {
            Log.e(TAG, "showComfirmDeleteDialog", e);
        }
    }
}
