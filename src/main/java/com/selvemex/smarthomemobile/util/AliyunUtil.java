/*
 * Wraps a push-messaging SDK service behind a lazily created singleton and turns incoming push
 * payloads into app broadcasts. getInstance creates the shared object and fetches the SDK's
 * CloudPushService once, and the binding methods then issue SDK calls whose outcome only reaches
 * the log through a CommonCallback, so callers get no result back. rebindTag chains the results of
 * listTags into further unbind calls so that only one account tag is left. handleDelivery parses a
 * JSON message, copies its header fields into the nested content object and hands that object to
 * BroadcastEvent under the matching event type.
 */
package com.selvemex.smarthomemobile.util;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.selvemex.smarthome.notify.BroadcastEvent;

import org.json.JSONArray;
import org.json.JSONObject;

public class AliyunUtil {

	private static final String TAG = AliyunUtil.class.getSimpleName();

	private static AliyunUtil instance = null;
	/**
	 * Static, so every instance shares it. It is assigned only inside getInstance, so an
	 * AliyunUtil created with new before any getInstance call would find it null.
	 */
	private static CloudPushService mPushService = null;

	public static final String KEY = "GATEWAY_MSG";

	/**
	 * Creates the singleton and the service reference separately, each only while it is still
	 * null. Repeated calls return the same object and do not fetch the service again.
	 */
	public static AliyunUtil getInstance() {
		if (instance == null) {
			instance = new AliyunUtil();
		}

		if (mPushService == null) {
			mPushService = PushServiceFactory.getCloudPushService();
		}

		return instance;
	}

	/**
	 * A null or empty account is skipped without any log line. Otherwise the outcome, either
	 * success or an error code and message, is only logged from the callback.
	 */
	public void bindAccount(final String account) {
		if (!TextUtils.isEmpty(account)) {
			mPushService.bindAccount(account, new CommonCallback() {
				@Override
				public void onSuccess(String response) {
					Log.i(TAG, "bind account " + account + " success" + "\n");
				}

				@Override
				public void onFailed(String errorCode, String errorMsg) {
					Log.i(TAG, "bind account " + account + " failed." + "errorCode: " + errorCode
							+ ", errorMsg:" + errorMsg);
				}
			});
		}
	}

	/**
	 * Unlike the bind methods, this has no input guard because it takes no argument. The outcome
	 * is only logged.
	 */
	public void unBindAccount() {
		mPushService.unbindAccount(new CommonCallback() {
			@Override
			public void onSuccess(String response) {
				Log.i(TAG, "unbind account success" + "\n");
			}

			@Override
			public void onFailed(String errorCode, String errorMsg) {
				Log.i(TAG, "bind account failed." + "errorCode: " + errorCode
						+ ", errorMsg:" + errorMsg + "\n");
			}
		});
	}

	/**
	 * The number is bound only when it is non-empty, but the device id lookup below runs on every
	 * call.
	 */
	public void bindPhoneNumber(final String phoneNumber) {
		if (!TextUtils.isEmpty(phoneNumber)) {
			mPushService.bindPhoneNumber(phoneNumber, new CommonCallback() {
				@Override
				public void onSuccess(String response) {
					Log.i(TAG, "bind phone number " + phoneNumber + " success"
							+ "\n");
				}

				@Override
				public void onFailed(String errorCode, String errorMsg) {
					Log.i(TAG, "bind phone number " + phoneNumber + " failed."
							+ "errorCode: " + errorCode + ", errorMsg:"
							+ errorMsg + "\n");
				}
			});
		}

		try {
			// Fetches the service from the factory again rather than using the cached field. Any
			// exception is logged instead of thrown, so this diagnostic step never makes the
			// method fail.
			String deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
			Log.i(TAG, "bindPhoneNumber(): deviceId = " + deviceId);
		} catch (Exception e) {
			Log.e(TAG, "bindPhoneNumber(): e = ", e);
		}
	}

	public void unbindPhoneNumber() {
		mPushService.unbindPhoneNumber(new CommonCallback() {
			@Override
			public void onSuccess(String response) {
				Log.i(TAG, "unbind phone number success" + "\n");
			}

			@Override
			public void onFailed(String errorCode, String errorMsg) {
				Log.i(TAG, "bind phone number " + " failed."
						+ "errorCode: " + errorCode + ", errorMsg:"
						+ errorMsg + "\n");
			}
		});
	}

	/**
	 * Binds one tag to the account target and passes null as the alias argument. A null or empty
	 * tag is ignored.
	 */
	public void bindTag(final String tag) {
		if (!TextUtils.isEmpty(tag)) {
			mPushService.bindTag(CloudPushService.ACCOUNT_TARGET,
					new String[] { tag }, null, new CommonCallback() {
						@Override
						public void onSuccess(String response) {
							Log.i(TAG, "bind tag " + tag + " success" + "\n");
						}

						@Override
						public void onFailed(String errorCode, String errorMsg) {
							Log.i(TAG, "bind tag " + tag + " failed.errorCode: "
									+ errorCode + ", errorMsg:" + errorMsg + "\n");
						}
					});
		}
	}

	/**
	 * Mirrors bindTag. rebindTag calls this once for each listed account tag that differs from the
	 * kept one.
	 */
	public void unbindTag(final String tag) {
		if (!TextUtils.isEmpty(tag)) {
			mPushService.unbindTag(CloudPushService.ACCOUNT_TARGET,
					new String[] { tag }, null, new CommonCallback() {
						@Override
						public void onSuccess(String response) {
							Log.i(TAG, "unbind tag " + tag + " success" + "\n");
						}

						@Override
						public void onFailed(String errorCode, String errorMsg) {
							Log.i(TAG, "unbind tag " + tag + " failed."
									+ "errorCode: " + errorCode + ", errorMsg:"
									+ errorMsg + "\n");
						}
					});
		}
	}

	/**
	 * The listed tags are only logged. rebindTag issues the same listing and acts on the result.
	 */
	public void listTags() {
		mPushService.listTags(CloudPushService.ACCOUNT_TARGET, new CommonCallback() {

			@Override
			public void onSuccess(String response) {
				Log.i(TAG, "tags:" + response + " \n");
			}

			@Override
			public void onFailed(String errorCode, String errorMessage) {
				Log.i(TAG, "list tags failed. errorCode:" + errorCode + " errorMsg:" + errorMessage);
			}
		});
	}

	/**
	 * Makes the given tag the only account tag and removes every device tag, using three SDK calls
	 * issued back to back without waiting on one another, so their callbacks may run in any order.
	 * If tag is null or empty, nothing is bound, and the account cleanup below then unbinds each
	 * non-empty listed tag, since none of them equals it.
	 */
	public void rebindTag(final String tag) {
		Log.i(TAG, "rebindTag(): tag = " + tag);
		if (!TextUtils.isEmpty(tag)) {
			mPushService.bindTag(CloudPushService.ACCOUNT_TARGET,
					new String[] { tag }, null, new CommonCallback() {
						@Override
						public void onSuccess(String response) {
							Log.i(TAG, "bind tag " + tag + " success" + "\n");
						}

						@Override
						public void onFailed(String errorCode, String errorMsg) {
							Log.i(TAG, "bind tag " + tag + " failed.errorCode: "
									+ errorCode + ", errorMsg:" + errorMsg + "\n");
						}
					});
		}

		// Drop every other account tag
		mPushService.listTags(CloudPushService.ACCOUNT_TARGET, new CommonCallback() {

			@Override
			public void onSuccess(String response) {
				Log.i(TAG, "ACCOUNT_TARGET onSuccess(): tags:" + response + " \n");
				try {
					if (TextUtils.isEmpty(response)) {
						return;
					}
					// The response is split on commas without trimming, so a listing such as "a,
					// home" yields " home", which does not equal "home" and gets unbound. Example:
					// tag "home" and response "a,b,home" lead to unbindTag("a") and
					// unbindTag("b").
					String tags[] = response.split(",");
					for (int i = 0; i < tags.length; i++) {
						if (!tags[i].equals(tag))
							unbindTag(tags[i]);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(String errorCode, String errorMessage) {
				Log.i(TAG, "ACCOUNT_TARGET onFailed(): errorCode:" + errorCode + " errorMsg:" + errorMessage);
			}
		});

		// Drop all device tags
		mPushService.listTags(CloudPushService.DEVICE_TARGET, new CommonCallback() {

			@Override
			public void onSuccess(String response) {
				Log.i(TAG, "DEVICE_TARGE onSuccess(): tags:" + response + " \n");
				try {
					if (TextUtils.isEmpty(response)) {
						return;
					}
					// Unlike the account case, the whole device tag array goes to a single
					// unbindTag call with no exclusion, so the new tag is not kept at device
					// level.
					String tags[] = response.split(",");
					mPushService.unbindTag(CloudPushService.DEVICE_TARGET, tags, null, new CommonCallback() {

						@Override
						public void onSuccess(String s) {
							Log.i(TAG, "DEVICE_TARGE unbindTag.onSuccess(): s = " + s);
						}

						@Override
						public void onFailed(String errorCode, String errorMsg) {
							Log.i(TAG, "DEVICE_TARGE unbindTag.onFailed(): errorCode: "
									+ errorCode + ", errorMsg:" + errorMsg);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(String errorCode, String errorMessage) {
				Log.i(TAG, "DEVICE_TARGE onFailed(): errorCode:" + errorCode + " errorMsg:" + errorMessage);
			}
		});
	}

	/**
	 * turnOnPush and turnOffPush only toggle the SDK push channel and log the outcome. No state is
	 * kept here.
	 */
	public void turnOnPush() {
		mPushService.turnOnPushChannel(new CommonCallback() {
			@Override
			public void onSuccess(String response) {
				Log.i(TAG, "turn on push channel success" + "\n");
			}

			@Override
			public void onFailed(String errorCode, String errorMsg) {
				Log.i(TAG, "turn on push channel failed." + "errorCode: "
						+ errorCode + ", errorMsg:" + errorMsg + "\n");
			}
		});
	}

	public void turnOffPush() {
		mPushService.turnOffPushChannel(new CommonCallback() {
			@Override
			public void onSuccess(String response) {
				Log.i(TAG, "turn off push channel success" + "\n");
			}

			@Override
			public void onFailed(String errorCode, String errorMsg) {
				Log.i(TAG, "turn off push channel failed." + "errorCode: "
						+ errorCode + ", errorMsg:" + errorMsg + "\n");
			}
		});
	}

	/**
	 * A null or empty alias is ignored, as it is in removeAlias below.
	 */
	public void addAlias(final String alias) {
		if (!TextUtils.isEmpty(alias)) {
			mPushService.addAlias(alias, new CommonCallback() {
				@Override
				public void onSuccess(String response) {
					Log.i(TAG, "add alias " + alias + " success" + "\n");
				}

				@Override
				public void onFailed(String errorCode, String errorMsg) {
					Log.i(TAG, "add alias " + alias + " failed."
							+ "errorCode: " + errorCode + ", errorMsg:"
							+ errorMsg + "\n");
				}
			});
		}
	}

	public void removeAlias(final String alias) {
		if (!TextUtils.isEmpty(alias)) {
			mPushService.removeAlias(alias, new CommonCallback() {
				@Override
				public void onSuccess(String response) {
					Log.i(TAG, "remove alias " + alias + " success" + "\n");
				}

				@Override
				public void onFailed(String errorCode, String errorMsg) {
					Log.i(TAG, "remove alias " + alias + " failed."
							+ "errorCode: " + errorCode + ", errorMsg:"
							+ errorMsg + "\n");
				}
			});
		}
	}

	/**
	 * Only logs the alias list that the SDK returns.
	 */
	public void listAlias() {
		mPushService.listAliases(new CommonCallback() {
			@Override
			public void onSuccess(String response) {
				Log.i(TAG, "aliases:" + response + " \n");
			}

			@Override
			public void onFailed(String errorCode, String errorMessage) {
				Log.i(TAG, "list aliases failed. errorCode:" + errorCode + " errorMsg:" + errorMessage);
			}
		});
	}

	/**
	 * Expects a JSON object with string fields sn, time, type, source and descption, plus an
	 * object field named content. A missing field, a wrong type or malformed text throws a
	 * JSONException that the final catch prints, so nothing is broadcast. A type that matches none
	 * of the branches is dropped without any log line.
	 */
	public void handleDelivery(String alarm) {
		try {
			JSONObject json = new JSONObject(alarm);

			String sn = json.getString("sn");
			String time = json.getString("time");
			String type = json.getString("type");
			// source is only logged and is not copied into content.
			String source = json.getString("source");
			String descption = json.getString("descption");

			JSONObject content = json.getJSONObject("content");
			Log.i(TAG, "handleDelivery(event.exchange): sn = " + sn
					+ ", time = " + time + ", type = " + type + ", source = " + source + ", descption = " + descption
					+ ", content = " + content);
			// Receivers get only content, so the header time and sn are copied in. Any time or sn
			// keys already present in content are overwritten.
			content.put("time", time);
			content.put("sn", sn);
			// An existing descption in content wins over the header one. Example: header descption
			// "A" with content {"descption":"B"} keeps "B", while an empty content gains time, sn
			// and descption "A".
			if (!content.has("descption"))
				content.put("descption", descption);

			// The type is compared ignoring case, and the first match wins. The event is sent
			// under the constant rather than the incoming spelling, and every branch except the
			// scene-event one forwards content without further checks.
			if (type.equalsIgnoreCase(BroadcastEvent.EVENT_DEVICE_ALARM)) {
				BroadcastEvent.sendEvent(BroadcastEvent.EVENT_DEVICE_ALARM, content.toString());
			} else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_OFFLINE)) {
				BroadcastEvent.sendEvent(BroadcastEvent.EVENT_OFFLINE, content.toString());
			} else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_ALARM)) {
				BroadcastEvent.sendEvent(BroadcastEvent.EVENT_ALARM, content.toString());
			} else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_THIRDPARTY)) {
				BroadcastEvent.sendEvent(BroadcastEvent.EVENT_THIRDPARTY, content.toString());
			} else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_BOOT)) {
				BroadcastEvent.sendEvent(BroadcastEvent.EVENT_BOOT, content.toString());
			} else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_RA)) {
				BroadcastEvent.sendEvent(BroadcastEvent.EVENT_RA, content.toString());
			} else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_BAIDU)) {
				BroadcastEvent.sendEvent(BroadcastEvent.EVENT_BAIDU, content.toString());
			} else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_DEVICE)) {
				BroadcastEvent.sendEvent(BroadcastEvent.EVENT_DEVICE, content.toString());
			} else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_DEVICE_EVENT)) {
				BroadcastEvent.sendEvent(BroadcastEvent.EVENT_DEVICE_EVENT, content.toString());
			} else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_BUNDLE)) {
				BroadcastEvent.sendEvent(BroadcastEvent.EVENT_BUNDLE, content.toString());
			} else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_DEVICE_MANAGE)) {
				BroadcastEvent.sendEvent(BroadcastEvent.EVENT_DEVICE_MANAGE, content.toString());
			} else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_SCENE)) {
				BroadcastEvent.sendEvent(BroadcastEvent.EVENT_SCENE, content.toString());
			} else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_SCENE_EVENT)) {
				// Reading the fields rejects scene events that lack any of them
				String sceneId = content.getString("sceneId");
				String name = content.getString("name");
				String descption1 = content.getString("descption");
				JSONArray devices = content.getJSONArray("devices");
				JSONArray images = content.getJSONArray("images");
				String messageId = content.getString("messageId");
				BroadcastEvent.sendEvent(BroadcastEvent.EVENT_SCENE_EVENT, content.toString());
			} else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_USERDATA_UPDATE)) {
				BroadcastEvent.sendEvent(BroadcastEvent.EVENT_USERDATA_UPDATE, content.toString());
			} else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_USER_DEVICE_MANAGE)) {
				BroadcastEvent.sendEvent(BroadcastEvent.EVENT_USER_DEVICE_MANAGE, content.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
