/*
 * Shows a scrollable list of the user's submitted fault reports, fetched page by page from
 * SmartHomeClient. OnLoadpage builds the view, opens a waiting dialog and starts a request tagged
 * "getfault". DataRequest fetches the page and pushes the result back under the same tag, and
 * DataResponse matches that tag. DataResponse then updates the paging state, appends to the shared
 * list and redraws every row through updateMessage. Pulling to refresh restarts from page one, and
 * loading more asks for the next page while one remains.
 */
package com.selvemex.smarthome.page;

import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.FaultInfo;
import com.selvemex.smarthome.bean.FaultInfoList;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;
import com.jwenfeng.library.pulltorefresh.BaseRefreshListener;
import com.jwenfeng.library.pulltorefresh.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class MyFeedbackPage extends FloatPage implements View.OnClickListener {
	/**
	 * Created lazily and reused, so its fields outlive a single showing; OnLoadpage resets pageNo
	 * and lst for that reason.
	 */
	private static MyFeedbackPage instancePage;
	private String TAG = MyFeedbackPage.class.getSimpleName();
	private AbstractPage previousPage;
	private LinearLayout vMsgList;
	private PullToRefreshLayout vPullToRefreshLayout;
	private SelvemexDialog dialog, waitingDialog;
	/**
	 * pageNo starts at 1, and both fields are overwritten by the values the server reports in each
	 * successful response.
	 */
	private int pageNo = 1, totalPage;
	/**
	 * Holds the rows of every page loaded so far, because updateMessage redraws all of them each
	 * time.
	 */
	private List<FaultInfo> lst = new ArrayList<FaultInfo>();
	private static final int NUM_IN_PAGE = 50;

	private MyFeedbackPage() {
	}

	public static MyFeedbackPage getInstance() {
		if (instancePage == null) {
			instancePage = new MyFeedbackPage();
		}
		return instancePage;
	}

	@Override
	public void ConfigurationChanged(int flag) {
	}

	@Override
	public void OnLoadpage(FloatActivity activity) throws Exception{
		// Remembered so that close can make it the current page again.
		previousPage = currentPage;
		currentPage = this;
		
		View v = activity.getLayoutInflater().inflate(R.layout.myfeedback, null);
		activity.addView(v);
		
		Base360Util.setViewLayoutParames(v.findViewById(R.id.myfeedback_title_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.myfeedback_title_back));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.myfeedback_title_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.myfeedback_scroll));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.myfeedback_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.myfeedback_list));

		v.findViewById(R.id.myfeedback_title_back).setOnClickListener(this);
		vMsgList = (LinearLayout) v.findViewById(R.id.myfeedback_list);

		waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
		
		pageNo = 1;
		lst.clear();
		
		execute("getfault");
		
		vPullToRefreshLayout = (PullToRefreshLayout)v.findViewById(R.id.myfeedback_pulltorefresh);
		// Stays off until the first response shows that more pages exist.
		vPullToRefreshLayout.setCanLoadMore(false);
		vPullToRefreshLayout.setRefreshListener(new BaseRefreshListener() {
			@Override
			public void refresh() {
				lst.clear();
				pageNo = 1;
				execute("getfault");
			}

			
			@Override
			public void loadMore() {
				// For example, at page 2 of 3 this requests page 3; at page 3 of 3 it does
				// nothing.
				if(pageNo < totalPage){
					pageNo ++;
					execute("getfault");
				}
			}
		});
	}

	@Override
	protected void DataRequest(Object... prames) throws Exception{
		if (prames[0].toString().equals("getfault")) {
			try {
				FaultInfoList faultInfoList = SmartHomeClient.getFault(pageNo, NUM_IN_PAGE, 0);
				pushData(faultInfoList, "getfault");
			} catch (Exception e) {
				Log.e(TAG, "", e);
				// A failure is pushed as null, so DataResponse shows the failure prompt instead of
				// leaving the spinner running.
				pushData(null, "getfault");
			}
		}
	}

	@Override
	protected void DataResponse(Object result, String flag) throws Exception{
		if (flag.equals("getfault")) {
			try {
				//关闭进度圈
				if (waitingDialog != null) {
					// Only the first load opens this dialog; clearing it means later refreshes
					// skip this step.
					waitingDialog.cancel();
					waitingDialog = null;
				}
				// Both indicators are stopped whichever gesture started the request.
				vPullToRefreshLayout.finishRefresh();
				vPullToRefreshLayout.finishLoadMore();

				FaultInfoList faultInfoList = (FaultInfoList) result;
				Log.i(TAG, "DataResponse(getfault): faultInfoList = " + faultInfoList);
				if(faultInfoList != null && faultInfoList.code == 0){
					pageNo = faultInfoList.pageNo;
					totalPage = faultInfoList.totalPage;
					
					if(faultInfoList.fInfos != null){
						lst.addAll(faultInfoList.fInfos);
					}
					updateMessage();
					
					// For example, page 1 of 3 enables loading more, and page 3 of 3 disables it.
					vPullToRefreshLayout.setCanLoadMore(pageNo < totalPage);
				}else{
					// The server's message is shown when one exists, otherwise a generic
					// load-failed text; confirming the prompt leaves the page.
					String msg = floatActivity.getString(R.string.load_failed);
					if(faultInfoList != null && !TextUtils.isEmpty(faultInfoList.message)){
						msg = faultInfoList.message;
					}
					DialogUtil.showPromptDialog(floatActivity, msg, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The dialog to close is expected as the clicked view's tag.
							Dialog dialog = (Dialog) v.getTag();
							dialog.cancel();
							floatActivity.exit();
						}
					});
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
	}

	@Override
	public void onReceive(int flag, Object data) {
	}

	@Override
	public void close() throws Exception{
		Log.i(TAG, "close(): previousPage = " + previousPage);
		AbstractPage.currentPage = previousPage;
		// The page object is reused, so stale rows are dropped here.
		lst.clear();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.myfeedback_title_back) {
			floatActivity.exit();
		}
	}

	
	private void updateMessage(){
		if(lst == null || lst.size() == 0){
			vMsgList.removeAllViews();
			return;
		}
		
		// All rows are rebuilt from lst, which holds every page, so appending a page redraws the
		// earlier ones too.
		vMsgList.removeAllViews();
		for (int i = 0; i < lst.size(); i++) {
			FaultInfo f = lst.get(i);
			View vItem = floatActivity.getLayoutInflater().inflate(R.layout.myfeedback_item, null);
			vMsgList.addView(vItem);

			TextView tvTime = (TextView) vItem.findViewById(R.id.myfeedback_item_time);
			TextView tvFlag = (TextView) vItem.findViewById(R.id.myfeedback_item_flag);
			TextView tvText = (TextView) vItem.findViewById(R.id.myfeedback_item_text);

			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.myfeedback_item_div));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.myfeedback_item_text));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.myfeedback_item_flag));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.myfeedback_item_time));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.myfeedback_item_line));
			
			// show only the date part of the timestamp
			String time = f.createtime;
			int s = time.indexOf("T");
			// A "date T time" value is cut to the date; if no "T" is found, or it is the first
			// character, the full string is kept.
			if (s > 0) {
				time = time.substring(0, s);
			}
			tvTime.setText(time);
			tvText.setText(f.faultdes);
			// Statuses other than 1 and 2 leave the flag text as the layout defines it.
			if(f.status == 1){
				tvFlag.setText(R.string.fault_no_accept);
			}else if(f.status == 2){
				tvFlag.setText(R.string.fault_has_accept);
			}
			
			ViewUtil.setBackground(vItem.findViewById(R.id.myfeedback_item_div), 
					ViewUtil.getBackGround(Color.WHITE, Base360Util.getCornetRadius(8)));
		}

	}
}
