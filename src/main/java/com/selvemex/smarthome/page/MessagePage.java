/*
 * Shows stored alarm messages in two tabs, serious and normal, and keeps that list in step with
 * the server. OnLoadpage builds the layout, reads the local list from MsgUtil into lst, draws it
 * with updateMessage, then requests "getAlarms". DataRequest fetches alarms from SmartHomeClient
 * and passes the result under the same flag to DataResponse, which saves alarms not yet stored and
 * redraws. The lst field is the shared state: each path that changes stored messages reloads it
 * before calling updateMessage. Read state rests on the "readMsgTime" setting that close writes.
 */
package com.selvemex.smarthome.page;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.MsgUtil;
import com.selvemex.android.util.SettingUtil;
import com.selvemex.android.util.TimeUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.AlarmInfo;
import com.selvemex.smarthome.bean.AlarmInfoList;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;
import com.noober.menu.FloatMenu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles clicks and long presses for its own rows and tab titles; one instance is shared through
 * getInstance.
 */
public class MessagePage extends FloatPage implements View.OnClickListener, View.OnLongClickListener {
	private String TAG = MessagePage.class.getSimpleName();
	private SelvemexDialog dialog;
	private SelvemexDialog waitingDialog;
	/**
	 * Held statically so every getInstance call returns the same page, and its fields keep their
	 * values between loads.
	 */
	private static MessagePage instancePage; 
	private FloatMenu popupMenu;
	private TextView tvSeriousNum;
	private TextView tvSeriousTitle;
	private TextView tvNormalTitle;
	private View vSeriousLine;
	private View vNormalLine;
	private View vNoMessage;
	private LinearLayout vMsgList;
	/**
	 * Selected tab: 0 shows serious messages and any other value shows normal ones; updateMessage
	 * reads it to filter rows.
	 */
	private int msgType = 0;
	/**
	 * Page that was current when this one loaded, made current again by close.
	 */
	private AbstractPage previousPage;
	/**
	 * Stored messages as maps with string values under keys such as "time" and "type"; null or
	 * empty draws the empty hint.
	 */
	private List<Map> lst;

	private MessagePage() {
	}

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static MessagePage getInstance() {
		if (instancePage == null) {
			instancePage = new MessagePage();
		}
		return instancePage;
	}


	@Override
	public void ConfigurationChanged(int flag) {

	}

	@Override
	public void OnLoadpage(FloatActivity activity) throws Exception {
		// Saved before currentPage is replaced so close can restore it.
		previousPage = AbstractPage.currentPage;
		currentPage = this;
		View v = activity.getLayoutInflater().inflate(R.layout.message, null);
		activity.addView(v);
		// Every view of the title bar, tab strip, list body and empty hint goes through
		// Base360Util before use.
		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_title_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_title_back));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_title_text));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_item_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_item_serious));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_item_serious_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_item_serious_num));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_item_serious_line));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_item_normal));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_item_normal_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_item_normal_line));
		
		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_body));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_scroll));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_list));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_end));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_null));		
		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_null_icon));		
		Base360Util.setViewLayoutParames(v.findViewById(R.id.message_null_hint));		

		// Backgrounds: the list card gets rounded corners, the unread serious badge a round fill,
		// and each tab a rounded underline.
		ViewUtil.setBackground(v.findViewById(R.id.message_list), 
				ViewUtil.getBackGround(-1, Base360Util.getCornetRadius(8)));
		ViewUtil.setBackground(v.findViewById(R.id.message_item_serious_num), 
				ViewUtil.getBackGround(0xffff804a, 360));
		ViewUtil.setBackground(v.findViewById(R.id.message_item_serious_line), 
				ViewUtil.getBackGround(0xff258ffc, Base360Util.getCornetRadius(2)));
		ViewUtil.setBackground(v.findViewById(R.id.message_item_normal_line), 
				ViewUtil.getBackGround(0xff258ffc, Base360Util.getCornetRadius(2)));
		
		// Only the back button and the two tab titles get click listeners here; row listeners are
		// attached in updateMessage.
		v.findViewById(R.id.message_title_back).setOnClickListener(this);

		v.findViewById(R.id.message_item_serious_title).setOnClickListener(this);
		v.findViewById(R.id.message_item_normal_title).setOnClickListener(this);
	
		tvSeriousTitle = (TextView) v.findViewById(R.id.message_item_serious_title);
		tvSeriousNum = (TextView) v.findViewById(R.id.message_item_serious_num);
		vSeriousLine = v.findViewById(R.id.message_item_serious_line);

		tvNormalTitle = (TextView) v.findViewById(R.id.message_item_normal_title);
		vNormalLine = v.findViewById(R.id.message_item_normal_line);

		vNoMessage = v.findViewById(R.id.message_null);
		vMsgList = (LinearLayout) v.findViewById(R.id.message_list);
		// Every load starts on the serious tab and draws the locally stored list before the server
		// reply arrives.
		msgType = 0;
		lst = MsgUtil.getMsgList(floatActivity);
		updateMessage();
		
		// The reply comes back through DataRequest and DataResponse under this same flag.
		this.execute("getAlarms");		
	}
	
	@Override
	protected void DataRequest(Object... prames) throws Exception {
		// Any failure in the fetch is logged and turned into a null result, so DataResponse still
		// runs for this flag.
		if (prames[0].toString().equals("getAlarms")) {
			try {
				AlarmInfoList alarmInfoList = SmartHomeClient.getAlarms();
				pushData(alarmInfoList, "getAlarms");
			} catch (Exception e) {
				Log.e(TAG, "", e);
				pushData(null, "getAlarms");
			}
		}
	}
	
	@Override
	protected void DataResponse(Object object, String flag) throws Exception {
		if (flag.equals("getAlarms")) {
			AlarmInfoList alarmInfoList = (AlarmInfoList) object;
			Log.i(TAG, "DataResponse(getAlarms): alarmInfoList = " + alarmInfoList);
			try {
			// Only a reply with code 0 and at least one alarm is merged; a null reply throws here
			// and ends in the catch below, which only logs.
			if (alarmInfoList.code == 0 && alarmInfoList.lst.size() > 0) {
				Log.i(TAG, "DataResponse(getAlarms): alarmInfoList.lst.size() = " + alarmInfoList.lst.size());
				if (lst != null) {
					// Indexes stored messages by time, so a server alarm counts as already stored
					// when any local message has the same time string; equal times collapse to one
					// key.
					Map<String, String> existMsgs = new HashMap<String, String>();
					for (int i=0; i < lst.size(); i ++) {
						Map m = lst.get(i);
						String time = (String) m.get("time");
						String status = (String) m.get("status");
						String name = (String) m.get("name");
						String location = (String) m.get("location");
						String type = (String) m.get("type");
						
						existMsgs.put(time, type);						
					}
					Log.i(TAG, "DataResponse(getAlarms): existMsgs.size() = " + existMsgs.size());
					boolean isChanged = false;
					int lostCount = 0;
					// The previous sync time is read before the new one is written, so each reply
					// is compared with the time of the sync before it.
					String syncMsgTime = SettingUtil.getString(floatActivity, "syncMsgTime");
					SettingUtil.putString(floatActivity, "syncMsgTime", TimeUtil.currentdate());
					// On the first sync there is no earlier time: the current time is stored and
					// nothing from the server is saved.
					if (TextUtils.isEmpty(syncMsgTime)) {
						syncMsgTime = TimeUtil.currentdate();
						return;
					}
					for (int j = 0; j < alarmInfoList.lst.size(); j++) {
						AlarmInfo ai = alarmInfoList.lst.get(j);
						// An alarm at time T is saved when no stored message has time T and T
						// sorts after the previous sync time by string comparison; an alarm
						// sharing a stored message's time is skipped.
						if (!existMsgs.containsKey(ai.time) 
								&& (TextUtils.isEmpty(syncMsgTime) || ai.time.compareTo(syncMsgTime) > 0)) {
							// Server alarms are always saved as serious, with content, title and
							// an empty fourth value.
							MsgUtil.saveMsg(floatActivity, ai.time, ai.content, ai.title, "", BroadcastEvent.EVENT_LEVEL_SERIOUS);
							isChanged = true;
							lostCount ++;
						}
					}
					Log.i(TAG, "DataResponse(getAlarms): isChanged = " + isChanged + ", lostCount = " + lostCount);
					// The list is reloaded from storage rather than patched, so it matches what
					// MsgUtil saved.
					if (isChanged) {
						lst = MsgUtil.getMsgList(floatActivity);
						Log.i(TAG, "DataResponse(getAlarms): lst.size() = " + lst.size());
						updateMessage();
					}
				}
			}
			} catch(Exception e) {
				Log.i(TAG, "DataResponse(getAlarms): e = " + e);
			}
		}
	}

	@Override
	public void close() throws Exception {
		Log.i(TAG, "close(): previousPage = " + previousPage);
		// Besides restoring the earlier page, stores the current time as the read cut-off, so
		// messages up to now count as read in the next updateMessage.
		AbstractPage.currentPage = previousPage;
		SettingUtil.putString(floatActivity, "readMsgTime", TimeUtil.currentdate());
	}

	@Override
	public void onReceive(int flag, Object data) {
		// Only flag 0 with the "receive_new_msg" string triggers a reload; other broadcasts are
		// ignored.
		if (flag == 0) {
			if (data != null && data.equals("receive_new_msg")) {
				lst = MsgUtil.getMsgList(floatActivity);
				updateMessage();

			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.message_title_back) {
			floatActivity.exit();
		}
		else if (v.getId() == R.id.message_item_more) {			
			showMoreDialog(v);
		}
		else if (v.getId() == R.id.dialog_message_more_delete) {
			dialog.cancel();
			boolean rlt = false;
			try {
				View vItem = (View) v.getTag();
				Map m = (Map) vItem.getTag();
				rlt = MsgUtil.deleteMsg(floatActivity, m);
				if (rlt) {
					vMsgList.removeView((View) vItem.getParent());
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			// A failed delete or any exception leaves rlt false and shows the failure toast.
			if (!rlt) {
				ToastUtil.showToast(floatActivity, R.string.delete_failed);
			}
		}
		else if (v.getId() == R.id.dialog_message_more_deleteall) {
			dialog.cancel();
			// Clearing all messages reloads lst so the tab counts and empty hint are redrawn.
			MsgUtil.deleteAllMsg(floatActivity);
			lst = MsgUtil.getMsgList(floatActivity);
			updateMessage();
		}
		else if (v.getId() == R.id.dialog_message_more_cancel) {
			dialog.cancel();
		}
		else if (v.getId() == R.id.message_item_serious_title) {
			// Switching tabs swaps the title colours and underline, then redraws; tapping the tab
			// already shown does nothing.
			if (msgType != 0) {
				msgType = 0;
				tvSeriousTitle.setTextColor(0xff2a2f37);
				vSeriousLine.setVisibility(View.VISIBLE);
				tvNormalTitle.setTextColor(0xff7b828a);
				vNormalLine.setVisibility(View.GONE);
				updateMessage();
			}
		}
		else if (v.getId() == R.id.message_item_normal_title) {
			if (msgType != 1) {
				msgType = 1;
				tvSeriousTitle.setTextColor(0xff7b828a);
				vSeriousLine.setVisibility(View.GONE);
				tvNormalTitle.setTextColor(0xff2a2f37);
				vNormalLine.setVisibility(View.VISIBLE);
				updateMessage();
			}
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		// A long press on a row opens the same menu as its more icon; returning true consumes the
		// event.
		if (v.getId() == R.id.message_item) {
			showMoreDialog(v);
			return true;
		}
		return false;
	}
	
	/**
	 * Rebuilds the whole list for the current tab and recounts unread messages in both tabs; a
	 * message is unread when its time is after readMsgTime. Example: two serious messages after
	 * readMsgTime and one normal message before it give unReadSerious 2 and unReadNormal 0; on tab
	 * 0 the two serious rows are drawn, the badge shows 2 and the normal title has no count.
	 */
	private void updateMessage() {
		int unReadSerious = 0;
		int unReadNormal = 0;
		int totalSerious = 0;
		int totalNormal = 0;

		// With a null or empty list, rows are cleared and the hint shown; the counts stay 0, so
		// the badge is hidden below.
		if (lst == null || lst.size() == 0) {
			vMsgList.removeAllViews();
			vNoMessage.setVisibility(View.VISIBLE);
		}
		else {
			vMsgList.removeAllViews();
			String readMsgTime = SettingUtil.getString(floatActivity, "readMsgTime");
			if (TextUtils.isEmpty(readMsgTime)) {
				// With no stored read time, the current time is used as the cut-off.
				readMsgTime = TimeUtil.currentdate();
			}
			for (int i=0; i < lst.size(); i ++) {
				Map m = lst.get(i);
				String time = (String) m.get("time");
				String status = (String) m.get("status");
				String name = (String) m.get("name");
				String location = (String) m.get("location");
				String type = (String) m.get("type");

				boolean isUnreadMsg = false;
				// Unread counts are taken before the tab filter, so both tab labels reflect all
				// messages.
				if (TimeUtil.compareTime(time, readMsgTime) > 0) {
					isUnreadMsg = true;
					if (type.equals(BroadcastEvent.EVENT_LEVEL_SERIOUS))
						unReadSerious ++;
					else
						unReadNormal ++;
				}

				// Messages of the other tab are counted, then skipped before any row is inflated.
				if (msgType == 0) {
					if (type.equals(BroadcastEvent.EVENT_LEVEL_SERIOUS)) {
						totalSerious ++;
					}
					else {
						totalNormal ++;
						continue;
					}
				}
				else {
					if (type.equals(BroadcastEvent.EVENT_LEVEL_SERIOUS)) {
						totalSerious ++;
						continue;
					}
					else {
						totalNormal ++;
					}
				}
				
				if (!TextUtils.isEmpty(location) && location.equals(floatActivity.getString(R.string.no_setting))) {
				}
								
				View vItem = floatActivity.getLayoutInflater().inflate(R.layout.message_item, null);
				// Each row is inserted at index 0, so the last message in lst ends up at the top.
				vMsgList.addView(vItem, 0);

				ImageView ivIcon = (ImageView) vItem.findViewById(R.id.message_item_icon);
				TextView tvTitle = (TextView) vItem.findViewById(R.id.message_item_title);
				TextView tvFlag = (TextView) vItem.findViewById(R.id.message_item_flag);
				TextView tvTime = (TextView) vItem.findViewById(R.id.message_item_time);
				ImageView ivMore = (ImageView) vItem.findViewById(R.id.message_item_more);

				if (type.equals(BroadcastEvent.EVENT_LEVEL_SERIOUS)) {
					ivIcon.setVisibility(View.VISIBLE);
					tvTitle.setText(R.string.msg_type_serious);
				}
				else {
					ivIcon.setVisibility(View.GONE);
					tvTitle.setText(R.string.msg_type_normal);
				}
				
				tvTime.setText(TimeUtil.getShowTime(floatActivity, time));
				// The status text replaces the type title set just above.
				tvTitle.setText(status);

				// Unread rows get dark text and a visible flag view; read rows get grey text and
				// the flag hidden.
				if (isUnreadMsg) {
					tvTitle.setTextColor(0xff2a2f37);
					tvFlag.setVisibility(View.VISIBLE);
				}
				else {
					tvTitle.setTextColor(0xff838a95);
					tvFlag.setVisibility(View.GONE);
				}

				// Both the row and its more icon carry the message map, which the delete path in
				// showMoreDialog reads back.
				ivMore.setTag(m);
				ivMore.setOnClickListener(this);
				vItem.setTag(m);
				vItem.setOnLongClickListener(this);
				
				Base360Util.setViewLayoutParames(vItem.findViewById(R.id.message_item_icon));
				Base360Util.setViewLayoutParames(vItem.findViewById(R.id.message_item_title));
				Base360Util.setViewLayoutParames(vItem.findViewById(R.id.message_item_flag));
				Base360Util.setViewLayoutParames(vItem.findViewById(R.id.message_item_time));
				Base360Util.setViewLayoutParames(vItem.findViewById(R.id.message_item_more));
				Base360Util.setViewLayoutParames(vItem.findViewById(R.id.message_item_line));
				
				ViewUtil.setBackground(vItem.findViewById(R.id.message_item_flag), 
						ViewUtil.getBackGround(0xffff804a, 360));
			}
			
			// The hint follows the shown tab's total, so it appears when the other tab has
			// messages but this one has none.
			if (msgType == 0) {
				vNoMessage.setVisibility(totalSerious == 0 ? View.VISIBLE : View.GONE);
			}
			else {
				vNoMessage.setVisibility(totalNormal == 0 ? View.VISIBLE : View.GONE);				
			}
			
			Log.i(TAG, "updateMessage(): totalSerious = " + totalSerious + ", totalNormal = " + totalNormal + ", total = " + lst.size()
					+ ", unReadSerious = " + unReadSerious + ", unReadNormal = " + unReadNormal);
		}
		
		// The serious count goes into the badge; the normal count is appended to the tab title, so
		// 3 unread normal messages give the label followed by "(3)".
		if (unReadSerious > 0) {
			tvSeriousNum.setText("" + unReadSerious);			
			tvSeriousNum.setVisibility(View.VISIBLE);
		}
		else {
			tvSeriousNum.setVisibility(View.GONE);
		}

		if (unReadNormal > 0) {
			tvNormalTitle.setText(String.format("%s(%d)", floatActivity.getString(R.string.message_normal), unReadNormal));
		}
		else {
			tvNormalTitle.setText(R.string.message_normal);
		}
		
		// Each redraw clears the new-message state held by MainActivity.
		MainActivity.getInstance().clearNewMsg();
	}

    /**
     * Opens a menu anchored at v, which is either a row (long press) or its more icon; v is tinted
     * while the menu is open and set back to white on dismiss.
     */
    private void showMoreDialog(final View v) {
		try {
			v.setBackgroundColor(0x1f000000);
		    popupMenu = new FloatMenu(floatActivity, v);
		    popupMenu.inflate(R.menu.message);

			popupMenu.setOnItemClickListener(new FloatMenu.OnItemClickListener() {
			
				@Override
				public void onClick(View item, int position) {
					// Item 0 deletes the tagged message and only its row; item 1 deletes all
					// messages and redraws from storage.
					if (position == 0) {
						boolean rlt = false;
						try {
							Map m = (Map) v.getTag();
							rlt = MsgUtil.deleteMsg(floatActivity, m);
							if (rlt) {
								// v is the row (long press) or its "more" icon: the row leaves the list
								View row = v;
								// Climbs parents until reaching the direct child of vMsgList,
								// which is the row view.
								while (row.getParent() != vMsgList) {
									row = (View) row.getParent();
								}
								// Only the view is removed; lst is not reloaded here, so counts
								// change on the next updateMessage.
								vMsgList.removeView(row);
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
						if (!rlt) {
							ToastUtil.showToast(floatActivity, R.string.delete_failed);
						}
					}
					else if (position == 1){
						MsgUtil.deleteAllMsg(floatActivity);
						lst = MsgUtil.getMsgList(floatActivity);
						updateMessage();
					}
				}
		    });
	
		    popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					v.setBackgroundColor(0xffffffff);
				}
			});
	    
		    popupMenu.show(point);

		}
		catch(Exception e) {
			// Any error while building or showing the menu is only logged.
			Log.e(TAG, "showMoreDialog", e);
		}
    }
}
