/*
 * Shows a catalog of scenes fetched from SmartHomeClient in pages of 50 and lets the user add,
 * update or delete each one, with a search box that filters the list and offers matching names in
 * a popup. OnLoadpage builds the view and requests the first page; DataRequest makes the client
 * call for a flag and hands the result to pushData, and DataResponse consumes it under the same
 * flag to refresh the screen. allItems gathers every page loaded so far, searchItems is the
 * filtered subset being shown, and mSceneList holds the scenes already added. Each row's action
 * button gets its label and its next request from compareVersion on mSceneList, and mapAction lets
 * a response relabel a button without rebuilding the list.
 */
package com.selvemex.smarthome.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.BaseUtil;
import com.selvemex.android.util.CommUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.NewScene;
import com.selvemex.smarthome.bean.NewSceneList;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.bean.Scene;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.VideoActivity;
import com.torvivex.smarthomemobile.cache.ImageCache;
import com.torvivex.smarthomemobile.cache.SceneCache;
import com.jwenfeng.library.pulltorefresh.BaseRefreshListener;
import com.jwenfeng.library.pulltorefresh.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewScenePage extends FloatPage implements View.OnClickListener
{
	private String TAG = NewScenePage.class.getSimpleName();
	
	/**
	 * The single shared page returned by getInstance; its lists survive between loads, which is
	 * why OnLoadpage clears them.
	 */
	private static NewScenePage instancePage;
	/**
	 * Captured in OnLoadpage from currentPage and restored in close.
	 */
	private AbstractPage previousPage;
	
	/**
	 * Page index sent with each fetch; after a successful response it is overwritten with the
	 * server's pageNo, and loadMore compares it with totalPage.
	 */
	private int pageNo = 0;
	private int totalPage;
	private static final int NUM_IN_PAGE = 50;
	
    private SelvemexDialog waitingDialog;

    private PullToRefreshLayout vPullToRefreshLayout;
    private LinearLayout vNewSceneList;
    
    private EditText etSearch;
    private List<NewScene> searchItems = new ArrayList<NewScene>();
    private List<String> deviceModelList = new ArrayList<String>();
    private ListPopupWindow listPopupWindow;
    private PopListAdapter popListAdapter;
    
    /**
     * Scenes already added, taken from data at load time; compareVersion reads it and
     * updateSceneList edits it after each successful add, update or delete.
     */
    private List<Scene> mSceneList;
	
	/**
	 * Every scene from every page fetched since the last load or refresh; all filtering starts
	 * from this list.
	 */
	private List<NewScene> allItems = new ArrayList<NewScene>();
	
	/**
	 * Maps sceneId to the action button of the row currently shown; rebuilt by updateNewScenes, so
	 * scenes hidden by the filter have no entry.
	 */
	private Map<String, TextView> mapAction = new HashMap<String, TextView>();
	
	private NewScenePage()
	{
	}
	
	/**
	 * Lazily creates the page on first call and returns the same object afterwards.
	 */
	public static NewScenePage getInstance()
	{
		if(instancePage == null)
		{
			instancePage = new NewScenePage();
		}
		return instancePage;
	}

	@Override
	public void ConfigurationChanged(int flag)
	{
	}

	@Override
	public void OnLoadpage(FloatActivity activity) throws Exception
	{
		previousPage = currentPage;
		currentPage = this;
		
		// Unchecked cast: the page expects data to hold the already added scenes, and null is
		// allowed, since compareVersion and updateSceneList both check for it.
		mSceneList = (List<Scene>) data;
		
		View v = activity.getLayoutInflater().inflate(R.layout.newscene, null);
		activity.addView(v);
		
		Base360Util.setViewLayoutParames(v.findViewById(R.id.newscene_title_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.newscene_title_back));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.newscene_title_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.newscene_search_layout));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.newscene_search));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.newscene_search_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.newscene_scroll));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.newscene_items));

		ViewUtil.setBackground(v.findViewById(R.id.newscene_search), ViewUtil.getBackGround(0xFFF3F4FA, 0xFFA5A8BD, 15, Base360Util.getWidth(1)));
		
		v.findViewById(R.id.newscene_title_back).setOnClickListener(this);
		
		etSearch = v.findViewById(R.id.newscene_search);
		vNewSceneList = v.findViewById(R.id.newscene_items);
		
		// Cleared because the singleton keeps items from an earlier load; the popup is dropped so
		// a fresh one is made against this load's search box.
		allItems.clear();
		searchItems.clear();
		listPopupWindow = null;
		etSearch.addTextChangedListener(new TextChangeWatcher());
		etSearch.requestFocus();
        
        // Shown before the first fetch and cancelled by the getnewscenes branch of DataResponse,
        // whether or not the fetch succeeded.
        waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
		pageNo = 0;
		execute("getnewscenes");
        
        vPullToRefreshLayout = v.findViewById(R.id.newscene_pulltorefresh);
        // Load-more stays off until a response shows that more pages exist.
        vPullToRefreshLayout.setCanLoadMore(false);
        vPullToRefreshLayout.setRefreshListener(new BaseRefreshListener() 
        {
			@Override
			public void refresh()
			{
				// A refresh starts again from page 0 with empty lists, so pages are not appended
				// twice.
				allItems.clear();
				searchItems.clear();
				pageNo = 0;
				execute("getnewscenes");
			}

			@Override
			public void loadMore()
			{
				// Guards against fetching past the last page; for example with pageNo 2 and
				// totalPage 2 nothing is requested.
				if(pageNo < totalPage)
				{
					pageNo ++;
					execute("getnewscenes");
				}
			}
        });
	}

	@Override
	protected void DataRequest(Object... prames) throws Exception
	{
		// The first argument is the flag; for addscene, updatescene and deletescene the second
		// argument is the NewScene passed to execute by onClick.
		String flag = prames[0].toString();
		if(flag.equals("getnewscenes"))
		{
			try
			{
				// Asks for page pageNo with NUM_IN_PAGE items; a failure is pushed as null so
				// DataResponse still runs and shows the load failure.
				NewSceneList lst = SmartHomeClient.getNewScenes(pageNo, NUM_IN_PAGE, 2);
				this.pushData(lst, "getnewscenes");
			} catch (Exception e)
			{
				Log.e(TAG, "", e);
				this.pushData(null, "getnewscenes");
			}
		} 
		else if(flag.equals("addscene"))
		{
			try
			{
				NewScene scene = (NewScene) prames[1];
				Scene response = SmartHomeClient.addScene(scene);
				this.pushData(response, "addscene");
			} catch (Exception e)
			{
				Log.e(TAG, "", e);
				this.pushData(null, "addscene");
			}
		}
		else if(flag.equals("updatescene"))
		{
			try
			{
				NewScene scene = (NewScene) prames[1];
				Scene response = SmartHomeClient.updateScene(scene);
				this.pushData(response, "updatescene");
			} catch (Exception e)
			{
				Log.e(TAG, "", e);
				this.pushData(null, "updatescene");
			}
		}
		else if(flag.equals("deletescene"))
		{
			try
			{
				NewScene scene = (NewScene) prames[1];
				// deleteScene returns only a status, so a Scene is filled from the status and the
				// NewScene's fields; DataResponse can then treat delete like add and update,
				// matching on scene.id and passing the object to updateSceneList.
				ResponseData response = SmartHomeClient.deleteScene(scene.sceneId);
				Scene s = new Scene();
				s.code = response.code;
				s.errorCode = response.errorCode;
				s.message = response.message;
				s.id = scene.sceneId;
				s.name = scene.sceneName;
				s.shortDescription = scene.sceneShortDescription;
				s.longDescription = scene.sceneLongDescription;
				s.iconURL = scene.iconUrl;
				s.serviceURL = scene.sceneIndex;
				s.version = scene.sceneVersion;
				this.pushData(s, "deletescene");
			} catch (Exception e)
			{
				Log.e(TAG, "", e);
				this.pushData(null, "deletescene");
			}
		}
	}

	@Override
	protected void DataResponse(Object result, String flag) throws Exception
	{
		if(flag.equals("getnewscenes"))
		{
			try
			{
				// Cancelled before the result is checked so the spinner and the pull-to-refresh
				// indicators stop on failure too.
				if(this.waitingDialog != null)
				{
					this.waitingDialog.cancel();
					this.waitingDialog = null;
				}
				this.vPullToRefreshLayout.finishRefresh();
				this.vPullToRefreshLayout.finishLoadMore();
	
				NewSceneList lst = (NewSceneList) result;
				Log.i(TAG, "DataResponse(getnewscenes): lst = " + lst);
				if((lst != null) && (lst.code == 0))
				{
					// The server's page numbers replace the local ones, and new items are appended
					// to what earlier pages loaded.
					pageNo = lst.pageNo;
					totalPage = lst.totalPage;
					if(lst.lst != null)
					{
						allItems.addAll(lst.lst);
					}
					
					// Reapplies the current search text to the grown list so a fetch made while
					// filtering keeps the filter: with text "Light", a new scene named "Night
					// Lights" is shown and "Morning" is not.
					searchItems.clear();
					String model = etSearch.getText().toString();
					if(TextUtils.isEmpty(model))
					{
						searchItems.addAll(allItems);
					} else
					{
						for(int index = 0; index < allItems.size(); index ++)
						{
							if(allItems.get(index).sceneName != null && allItems.get(index).sceneName.contains(model))
							{
								searchItems.add(allItems.get(index));
							}
						}
					}
					
					this.updateNewScenes(searchItems);
					
					// Load-more is enabled only while pageNo is below totalPage; with pageNo 1 and
					// totalPage 3 it stays on.
					vPullToRefreshLayout.setCanLoadMore((pageNo >= totalPage) ? false : true);
				}
				else
				{
					// A failed fetch shows the server message if one came back, otherwise the
					// generic text; dismissing the dialog also exits the activity, since the page
					// has nothing to show.
					String msg = floatActivity.getString(R.string.load_failed);
					if((lst != null) && !TextUtils.isEmpty(lst.message))
					{
						msg = lst.message;
					}
					DialogUtil.showPromptDialog(floatActivity, msg, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							// The prompt dialog is read from the clicked view's tag, as
							// DialogUtil's prompt listener is used throughout this class.
							Dialog dialog = (Dialog) v.getTag();
							dialog.cancel();
							floatActivity.exit();
						}
					});
				}
			} catch (final Exception e)
			{
				Log.e(TAG, "", e);
			}
		} 
		else if(flag.equals("addscene"))
		{
			if(this.waitingDialog != null)
			{
				this.waitingDialog.cancel();
				this.waitingDialog = null;
			}
			
			final Scene scene = (Scene) result;
			Log.i(TAG, "DataResponse(addscene): scene = " + scene);
			if((scene != null) && (scene.code == 0))
			{
				// After a successful add the button switches to delete (tag 0), so the next tap
				// sends deletescene; the row may not be shown if the filter hides it.
				if(mapAction.containsKey(scene.id))
				{
					TextView tv = mapAction.get(scene.id);
					tv.setTag(R.id.tag_update, 0);
					tv.setText(R.string.delete);
					tv.setVisibility(View.VISIBLE);
				}
				updateSceneList(scene, false);
				ToastUtil.showToast(floatActivity, R.string.add_success);
			} else
			{
				// The server message, when present, is appended in parentheses on a new line after
				// the generic failure text.
				String msg = floatActivity.getString(R.string.add_failed);
				if(scene != null && !TextUtils.isEmpty(scene.message))
				{
					msg += "\n(" + scene.message + ")";
				}
				DialogUtil.showPromptDialog(floatActivity, msg, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Dialog dialog = (Dialog) v.getTag();
						dialog.cancel();
					}
				});
			}
		} 
		else if(flag.equals("updatescene"))
		{
			if(this.waitingDialog != null)
			{
				this.waitingDialog.cancel();
				this.waitingDialog = null;
			}
			
			final Scene scene = (Scene) result;
			Log.i(TAG, "DataResponse(updatescene): scene = " + scene);
			if((scene != null) && (scene.code == 0))
			{
				// An updated scene counts as added at the current version, so the button becomes
				// delete with tag 0, the same as after an add.
				if(mapAction.containsKey(scene.id))
				{
					TextView tv = mapAction.get(scene.id);
					tv.setTag(R.id.tag_update, 0);
					tv.setText(R.string.delete);
					tv.setVisibility(View.VISIBLE);
				}
				updateSceneList(scene, false);
				ToastUtil.showToast(floatActivity, R.string.update_success);
			} else
			{
				String msg = floatActivity.getString(R.string.update_failed);
				if(scene != null && !TextUtils.isEmpty(scene.message))
				{
					msg += "\n(" + scene.message + ")";
				}
				DialogUtil.showPromptDialog(floatActivity, msg, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Dialog dialog = (Dialog) v.getTag();
						dialog.cancel();
					}
				});
			}
		}
		else if(flag.equals("deletescene"))
		{
			if(this.waitingDialog != null)
			{
				this.waitingDialog.cancel();
				this.waitingDialog = null;
			}

			final Scene scene = (Scene) result;
			Log.i(TAG, "DataResponse(deletescene): scene = " + scene);
			if((scene != null) && (scene.code == 0))
			{
				// After a delete the button goes back to add with tag -1, and updateSceneList
				// removes the scene so later renders also offer add.
				if(mapAction.containsKey(scene.id))
				{
					TextView tv = mapAction.get(scene.id);
					tv.setTag(R.id.tag_update, -1);
					tv.setText(R.string.add);
					tv.setVisibility(View.VISIBLE);
				}
				updateSceneList(scene, true);
				ToastUtil.showToast(floatActivity, R.string.delete_success);
			} else
			{
				String msg = floatActivity.getString(R.string.delete_failed);
				if(scene != null && !TextUtils.isEmpty(scene.message))
				{
					msg += "\n(" + scene.message + ")";
				}
				DialogUtil.showPromptDialog(floatActivity, msg, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Dialog dialog = (Dialog) v.getTag();
						dialog.cancel();
					}
				});
			}
		}
	}

	@Override
	public void close() throws Exception
	{
		Log.i(TAG, "close(): previousPage = " + previousPage);
		// Hands control back to the page that was current when this one loaded.
		AbstractPage.currentPage = previousPage;
	}

	@Override
	public void onReceive(int flag, Object data)
	{
		Log.i(TAG, "onReceive(): flag = " + flag + ", data = " + data);
		// Only flag 0 with one of the three change strings triggers a reload of the scene cache's
		// "scenes" list; other messages are only logged.
		if((flag == 0) && (data != null))
		{
			if(data.equals("add") || data.equals("modify") || data.equals("delete"))
			{
				SceneCache.getInstance().updateList("scenes");
			}
		}
	}

	@Override
	public void callback(Activity activity, int requestCode, int resultCode, Intent data) throws Exception
	{
		Log.i(TAG, "callback(): requestCode = " + requestCode + ", resultCode = " + resultCode);
	}

	@Override
	public void onResultPermissions(FloatActivity floatActivity, int requestCode, String[] permissions, int[] grantResults) throws Exception
	{
		Log.i(TAG, "onResultPermissions(): requestCode = " + requestCode + ", permissions = " + permissions + ", grantResults = " + grantResults);
	}
	
	public void onClick(View v)
	{
		if(v.getId() == R.id.newscene_title_back)
		{
			floatActivity.exit();
		}
		else if(v.getId() == R.id.newscene_item_action)
		{
			// The row's NewScene and its action code were stored on the button by updateNewScenes
			// and may have been changed by DataResponse.
			final NewScene newScene = (NewScene) v.getTag();
			int update = (Integer)v.getTag(R.id.tag_update);
			// A scene with no sceneIndex is not sent at all; the toast is shown and no request or
			// waiting dialog is made.
			if(TextUtils.isEmpty(newScene.sceneIndex))
			{
				ToastUtil.showToast(getActivity(), "serviceURL地址不存在");
				return;
			}
			
			// With no gateway connection the tap returns early; no toast is shown here.
			if(!MainActivity.getInstance().isConnectedGWIfNoToast(getActivity()))
			{
				return;
			}
			
			waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
			
			// Action codes follow compareVersion: 1 sends update, 0 sends delete, and -1 sends
			// add.
			if(update > 0)
			{
				execute("updatescene", newScene);
			}
			else if(update == 0)
			{
				execute("deletescene", newScene);
			}
			else
			{
				execute("addscene", newScene);
			}
		}
		else if(v.getId() == R.id.newscene_item_play)
		{
			// The play button's tag holds the scene's video URL, set in updateNewScenes; it is
			// passed to VideoActivity as the playUrl extra.
			String playURL = (String)v.getTag();
            if(TextUtils.isEmpty(playURL))
            {
            	ToastUtil.showToast(getActivity(), "预览视频不存在！");
                return;
            }
            
            Intent intent = new Intent(floatActivity, VideoActivity.class);
        	intent.putExtra("playUrl", playURL);
            floatActivity.startActivity(intent);
		}
	}
	
	// 1: a newer version is available, 0: already added, -1: not added
	private int compareVersion(NewScene newScene)
	{
		// Finds the first added scene with the same id; if none matches, mSceneList is null or
		// empty, or the lookup throws, the result is -1, so the row offers add.
		try
		{
			String id = newScene.sceneId;
			if((mSceneList != null) && (mSceneList.size() > 0))
			{
				for(int i = 0; i < mSceneList.size(); i ++)
				{
					if(mSceneList.get(i).id.equals(id))
					{
						// Returns 1 when CommUtil.isNewVersion is true for the installed version
						// and the catalog version, otherwise 0.
						if(CommUtil.isNewVersion(mSceneList.get(i).version, newScene.sceneVersion))
						{
							return 1;
						}
						return 0;
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return -1;
	}
	
	private void updateSceneList(Scene scene, boolean isDelete)
	{
		if(mSceneList != null)
		{
			// Removes at most the first scene with the same id, then for add or update appends the
			// new one; an updated scene therefore moves to the end of the list.
			for(int i = 0; i < mSceneList.size(); i ++)
			{
				if(mSceneList.get(i).id.equals(scene.id))
				{
					mSceneList.remove(i);
					break;
				}
			}
			if(!isDelete)
			{
				mSceneList.add(scene);
			}
		} 
		else
		{
			// With no list from data, one is created so later compareVersion calls see the added
			// scene.
			mSceneList = new ArrayList<Scene>();
			if(!isDelete)
			{
				mSceneList.add(scene);
			}
		}
	}
	
	private void updateNewScenes(List<NewScene> lst)
	{
		// Rebuilds every row from scratch, so mapAction is cleared with the views and refilled
		// below.
		vNewSceneList.removeAllViews();
		mapAction.clear();
		if((lst != null) && (lst.size() > 0))
		{
			for (int i = 0; i < lst.size(); i ++)
			{
				NewScene d = lst.get(i);
				View vItem = getActivity().getLayoutInflater().inflate(R.layout.newscene_item, null);
				vNewSceneList.addView(vItem);
				
				Base360Util.setViewLayoutParames(vItem.findViewById(R.id.newscene_item));
				Base360Util.setViewLayoutParames(vItem.findViewById(R.id.newscene_item_icon));
				Base360Util.setViewLayoutParames(vItem.findViewById(R.id.newscene_item_title));
				Base360Util.setViewLayoutParames(vItem.findViewById(R.id.newscene_item_description));
				Base360Util.setViewLayoutParames(vItem.findViewById(R.id.newscene_item_action));
				Base360Util.setViewLayoutParames(vItem.findViewById(R.id.newscene_item_play));
				
				// Rows get a light grey rounded background and the action button a blue
				// pill-shaped one.
				ViewUtil.setBackground(vItem.findViewById(R.id.newscene_item), ViewUtil.getBackGround(0xFFF5F5F5, Base360Util.getCornetRadius(8)));
				ViewUtil.setBackground(vItem.findViewById(R.id.newscene_item_action), ViewUtil.getBackGround(0xFF6B81E5, 90));
				
				vItem.findViewById(R.id.newscene_item_action).setTag(d);
				vItem.findViewById(R.id.newscene_item_action).setOnClickListener(this);
				vItem.findViewById(R.id.newscene_item_play).setTag(d.videoFileUrl);
				vItem.findViewById(R.id.newscene_item_play).setOnClickListener(this);
				
				ImageView ivIcon = vItem.findViewById(R.id.newscene_item_icon);
				TextView tvTitle = vItem.findViewById(R.id.newscene_item_title);
				TextView tvDescription = vItem.findViewById(R.id.newscene_item_description);
				TextView tvAction = vItem.findViewById(R.id.newscene_item_action);
				ImageView ivPlay = vItem.findViewById(R.id.newscene_item_play);
				
				tvTitle.setText(d.sceneName);
				tvDescription.setText(d.sceneShortDescription);
				if(!TextUtils.isEmpty(d.iconUrl))
				{
					ImageCache.getInstance().loadImage(d.iconUrl, ivIcon, d.sceneId);
				}
				
				// The code is stored on the button so onClick can pick the request without
				// recomputing it; later responses overwrite it.
				int update = compareVersion(d);
				tvAction.setTag(R.id.tag_update, update);
				
				if(update > 0)
				{
					tvAction.setText(R.string.update);
					tvAction.setVisibility(View.VISIBLE);
				}
				else if(update == 0)
				{
					tvAction.setText(R.string.delete);
					tvAction.setVisibility(View.VISIBLE);
				}
				else
				{
					tvAction.setText(R.string.add);
					tvAction.setVisibility(View.VISIBLE);
				}
				
				// The play icon is hidden when the scene has no video, so the empty-URL toast in
				// onClick is reached only if the tag is changed elsewhere.
				if(TextUtils.isEmpty(d.videoFileUrl))
				{
					ivPlay.setVisibility(View.GONE);
				} else
				{
					ivPlay.setVisibility(View.VISIBLE);
				}
				
				// If two scenes share an id, the later row's button replaces the earlier one in
				// the map.
				mapAction.put(d.sceneId, tvAction);
			}
		}
	}
	
	/**
	 * Keeps the popup of suggested names and the shown rows in step with the search box; matching
	 * is a case-sensitive substring test on sceneName.
	 */
	class TextChangeWatcher implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			Log.i(TAG, "beforeTextChanged(): s = " + s);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			Log.i(TAG, "onTextChanged(): s = " + s);
			// Suggestions are rebuilt from allItems for each change; clearing the box hides the
			// popup instead.
			if(s.length() > 0)
			{
				deviceModelList.clear();
				// Suggestions come from allItems. Because afterTextChanged has not run yet,
				// searchItems still holds the filter for the previous text.
				for(int index = 0; index < allItems.size(); index ++)
				{
					String model = allItems.get(index).sceneName;
					if(model != null && model.contains(s))
					{
						deviceModelList.add(model);
					}
				}
				showListPopupWindow(deviceModelList);
			} 
			else
			{
				hideListPopupWindow();
			}
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			Log.i(TAG, "afterTextChanged(): s = " + s);
			// An empty box shows every loaded scene; otherwise only scenes whose name contains the
			// text, so "Light" matches "Morning Lights" but "light" does not.
			if(s.length() == 0)
			{
				searchItems.clear();
				searchItems.addAll(allItems);
				updateNewScenes(searchItems);
			} 
			else
			{
				searchItems.clear();
				String model = s.toString();
				for(int index = 0; index < allItems.size(); index ++)
				{
					if(allItems.get(index).sceneName != null && allItems.get(index).sceneName.contains(model))
					{
						searchItems.add(allItems.get(index));
					}
				}
				updateNewScenes(searchItems);
			}
		}
	}
	
	/**
	 * The first call creates and shows the popup over the search box; later calls only notify the
	 * adapter, which reads deviceModelList, the list that onTextChanged refills before calling
	 * here.
	 */
	private void showListPopupWindow(final List<String> list)
	{
		Log.i(TAG, "showListPopupWindow(): listPopupWindow = " + listPopupWindow + ", list.size() = " + list.size());
		if(listPopupWindow == null)
		{
			listPopupWindow = new ListPopupWindow(floatActivity);
			popListAdapter = new PopListAdapter();
			listPopupWindow.setAdapter(popListAdapter);
			listPopupWindow.setAnchorView(etSearch);
			listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	        {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
				{
					Log.i(TAG, "onItemClick(): position = " + position);
					// The name is read before setText, since setText runs the watcher again and
					// rebuilds deviceModelList.
					String model = deviceModelList.get(position);
					etSearch.setText(model);
					
					// The popup is dismissed and dropped after the text change, so the next typed
					// character makes a new popup.
					listPopupWindow.dismiss();
					listPopupWindow = null;
					
					// Repeats the filter with the chosen name so the rows match it even though
					// afterTextChanged has already run for the same text.
					searchItems.clear();
					for(int index = 0; index < allItems.size(); index ++)
					{
						if(allItems.get(index).sceneName != null && allItems.get(index).sceneName.contains(model))
						{
							searchItems.add(allItems.get(index));
						}
					}
					updateNewScenes(searchItems);
				}
			});
			listPopupWindow.show();
		} 
		else
		{
			popListAdapter.notifyDataSetChanged();
		}
	}
	
	private void hideListPopupWindow()
	{
		Log.i(TAG, "hideListPopupWindow(): listPopupWindow = " + listPopupWindow);
		// Dropping the reference makes showListPopupWindow build a new popup the next time there
		// are suggestions.
		if(listPopupWindow != null)
		{
			listPopupWindow.dismiss();
			listPopupWindow = null;
		}
	}
	
	/**
	 * Serves the suggestion names from deviceModelList by position; each item id is simply its
	 * position.
	 */
	class PopListAdapter extends BaseAdapter
	{
	    @Override
	    public int getCount()
	    {
	        return deviceModelList.size();
	    }
	
	    @Override
	    public Object getItem(int position)
	    {
	        return deviceModelList.get(position);
	    }
	
	    @Override
	    public long getItemId(int position)
	    {
	        return position;
	    }
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        View view;
	        // Layout parameters are applied only when a row is inflated; a reused row already has
	        // them, and only its text is reset.
	        if(convertView == null) 
	        {
	            view = LayoutInflater.from(floatActivity).inflate(R.layout.poplist_item, parent, false);
	            BaseUtil.setViewLayoutParames(view.findViewById(R.id.poplist_item_title));
	        } else
	        {
	            view = convertView;
	        }
	        
	        TextView textView = (TextView) view.findViewById(R.id.poplist_item_title);
	        textView.setText(deviceModelList.get(position));
	
	        return view;
	    }
	}
}
