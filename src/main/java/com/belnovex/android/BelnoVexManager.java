/*
 * Exposes each server operation of the SDK as a method that takes a listener. send checks for an
 * app key, merges the common parameters from FPUtility.buildParams with the call's own, and hands
 * them to NetworkUtility, whose answer arrives on the main thread. Credentials set before any
 * context exists wait in static fields until getInstance provides one. Some operations update
 * local state through then or their own listener before answering. getInstance must be called
 * before any instance method, because each method reads the context it last received.
 */
package com.belnovex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.belnovex.android.NetworkUtility.NetworkBitmapListener;
import com.belnovex.android.NetworkUtility.ObjectListener;
import com.belnovex.android.interfaces.OnCampaignClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * The SDK's entry point. Every request starts from FPUtility.buildParams (app key, push key and
 * the signature that the push key makes) and is answered on the main thread with the server's
 * code, message and data.
 */
public class BelnoVexManager {
	/**
	 * Codes this class reports itself, without a request. Server and network codes from
	 * NetworkUtility reach listeners unchanged.
	 */
	public static final String NO_APP_KEY = "1001";
	public static final String NO_TOKEN = "1002";
	public static final String INVALID_INPUT = "1003";
	public static final String NO_CAMPAIGN = "1004";
	public static final String NOT_FRAGMENT_ACTIVITY = "1005";

	/**
	 * There is one shared instance, and each getInstance call replaces its context, so the last
	 * caller's context is used by all later requests and by showInAppPush.
	 */
	private static BelnoVexManager instance;
	/** Kept until a context lets them be stored: the plugin sets them before any getInstance. */
	private static String appKey;
	private static String appSecret;

	private Context context;

	/**
	 * Like FPPreferences.init: one instance, which takes the latest context.
	 */
	public static BelnoVexManager getInstance(Context context) {
		if (instance == null) {
			instance = new BelnoVexManager();
		}
		instance.context = context;
		FPUtility.initInstance(context);
		FPPreferences.init(context);
		// Runs after FPUtility.initInstance, so credentials waiting in the static fields can be
		// stored as soon as a context is available.
		storeCredentials();
		return instance;
	}

	public static void setAppKey(String appKey) {
		BelnoVexManager.appKey = appKey;
		storeCredentials();
	}

	public static void setAppSecret(String appSecret) {
		BelnoVexManager.appSecret = appSecret;
		storeCredentials();
	}

	/**
	 * Does nothing until FPUtility has a context. After that, each waiting value is written once
	 * and its field is cleared. For example, setAppKey("a") made before any context keeps "a"
	 * until the first getInstance, while a later setAppKey writes it at once.
	 */
	private static void storeCredentials() {
		if (FPUtility.context == null) {
			return;
		}
		if (appKey != null) {
			FPUtility.getInstance().setAppKey(appKey);
			appKey = null;
		}
		if (appSecret != null) {
			FPUtility.getInstance().setPushKey(appSecret);
			appSecret = null;
		}
	}

	/**
	 * @return the push token that the FCM service received
	 */
	public static String getToken(Context context) {
		return FPUtility.initInstance(context).getTnValue();
	}

	/**
	 * Sends the request with the common parameters and the given ones; without an app key the
	 * listener gets NO_APP_KEY and nothing is sent.
	 */
	private void send(String path, HashMap<Object, Object> extra, ObjectListener listener) {
		FPUtility utility = FPUtility.initInstance(context);
		String key = utility.getAppKey();
		// A false result means the listener has already been told NO_APP_KEY, so send returns
		// without a request.
		if (!utility.notifyIfEmptyError(key, NO_APP_KEY, "app key is not set", listener)) {
			return;
		}
		HashMap<Object, Object> params = utility.buildParams(key, utility.getPushKey());
		// The call's own parameters are added last, so a name that is also a common parameter
		// overrides the common value.
		params.putAll(extra);
		NetworkUtility.request(path, params, listener);
	}

	private static HashMap<Object, Object> param(String name, Object value) {
		HashMap<Object, Object> params = new HashMap<>();
		params.put(name, value);
		return params;
	}

	/**
	 * Answers the listener only after the local work for a success is done.
	 */
	private static ObjectListener then(ObjectListener listener, Runnable onSuccess) {
		return new ObjectListener() {
			@Override
			public void onComplete(String code, String message, JSONObject data) {
				// onSuccess runs before the listener, so when the caller hears of success the
				// local copy already matches the server. Errors skip it and leave local state
				// unchanged.
				onSuccess.run();
				listener.onComplete(code, message, data);
			}

			@Override
			public void onError(String code, String message) {
				listener.onError(code, message);
			}
		};
	}

	private boolean isValid(String value, ObjectListener listener) {
		if (FPUtility.initInstance(context).isValidInput(value)) {
			return true;
		}
		// Rejected input gets INVALID_INPUT and sends nothing, and the rule itself is
		// FPUtility.isValidInput.
		listener.onError(INVALID_INPUT, "invalid value: " + value);
		return false;
	}

	/**
	 * Registers this device with its push token and device data; the device id that the server
	 * returns is stored (ti) and written to the XML record.
	 */
	public void setDevice(ObjectListener listener) {
		FPUtility utility = FPUtility.initInstance(context);
		// Old preference keys are moved before anything is read, so values stored under the old
		// keys count as present below.
		utility.migrateOldPrefs();
		String key = utility.getAppKey();
		String token = utility.getTnValue();
		if (!utility.notifyIfEmptyError(key, NO_APP_KEY, "app key is not set", listener)
				|| !utility.notifyIfEmptyError(token, NO_TOKEN, "push token is not set", listener)) {
			return;
		}
		// A device id is made from a random UUID only when none is stored yet, and later
		// registrations reuse it.
		if (utility.getIValue().isEmpty()) {
			utility.saveIdentifier(UUID.randomUUID().toString());
		}
		utility.storeDeviceHash();
		// These values are read once and captured, so the values stored on success are those read
		// before the request.
		String versionName = utility.getVersionName();
		int versionCode = utility.getVersionCode();
		int countryCode = utility.getCountryCode();
		int timezone = utility.getTimezoneOffsetMinutes();
		HashMap<Object, Object> params = param("token", token);
		params.put("device_id", utility.getIValue());
		params.put("model", utility.getDeviceModel());
		params.put("os", utility.getOsVersion());
		params.put("api", utility.getSdkIntString());
		params.put("app_version", versionName);
		params.put("app_version_code", versionCode);
		params.put("timezone", timezone);
		params.put("sdk", utility.getSdkId());
		send("/device", params, new ObjectListener() {
			@Override
			public void onComplete(String code, String message, JSONObject data) {
				// A reply without data passes an empty string to setTiValue instead of keeping the
				// earlier value.
				String ti = data == null ? "" : data.optString("ti");
				utility.setTiValue(ti);
				utility.setCdTime(System.currentTimeMillis());
				utility.setAvnValue(versionName);
				utility.setAvcCount(versionCode);
				utility.setCcCount(countryCode);
				utility.setTzValue(timezone);
				utility.writeXmlNode(key, ti, token);
				listener.onComplete(code, message, data);
			}

			@Override
			public void onError(String code, String message) {
				listener.onError(code, message);
			}
		});
	}

	/**
	 * Reports the push whose payload (the notification's extras) is given as opened.
	 */
	public void checkPush(Bundle bundle, ObjectListener listener) {
		send("/push/open", param("payload", FPUtility.initInstance(context).bundleToJson(bundle)), listener);
	}

	public void getAllTag(ObjectListener listener) {
		send("/tag/all", new HashMap<>(), listener);
	}

	public void getDeviceTag(ObjectListener listener) {
		send("/tag/device", new HashMap<>(), new ObjectListener() {
			@Override
			public void onComplete(String code, String message, JSONObject data) {
				// Every success replaces the local tag list with the device's tags, and a reply
				// without a tags array leaves an empty list.
				ArrayList<String> tags = new ArrayList<>();
				JSONArray array = data == null ? null : data.optJSONArray("tags");
				for (int i = 0; array != null && i < array.length(); i++) {
					tags.add(array.optString(i));
				}
				FPUtility.getInstance().saveDtList(tags);
				listener.onComplete(code, message, data);
			}

			@Override
			public void onError(String code, String message) {
				listener.onError(code, message);
			}
		});
	}

	public void setTag(String tag, ObjectListener listener) {
		if (!isValid(tag, listener)) {
			return;
		}
		send("/tag/add", param("tag", tag), then(listener, () -> {
			ArrayList tags = FPUtility.getInstance().getDtList();
			// A tag already present is not added again, so setTag("news") succeeding twice leaves
			// one entry.
			if (!tags.contains(tag)) {
				tags.add(tag);
			}
			FPUtility.getInstance().saveDtList(tags);
		}));
	}

	public void removeTag(String tag, ObjectListener listener) {
		if (!isValid(tag, listener)) {
			return;
		}
		send("/tag/remove", param("tag", tag), then(listener, () -> {
			ArrayList tags = FPUtility.getInstance().getDtList();
			// remove(Object) drops the first equal entry only, and a tag missing locally leaves
			// the list as it was.
			tags.remove(tag);
			FPUtility.getInstance().saveDtList(tags);
		}));
	}

	public void removeAllTag(ObjectListener listener) {
		send("/tag/remove_all", new HashMap<>(), then(listener, () -> FPUtility.getInstance().clearDtKeys()));
	}

	public void setIdentity(String identity, ObjectListener listener) {
		if (isValid(identity, listener)) {
			send("/identity/set", param("identity", identity), listener);
		}
	}

	public void removeIdentity(ObjectListener listener) {
		send("/identity/remove", new HashMap<>(), listener);
	}

	/**
	 * Sets an identity that no other device of the app keeps; with isReceiveMessage those devices
	 * get the message.
	 */
	public void setUniqueIdentity(String identity, boolean isReceiveMessage, String message, ObjectListener listener) {
		if (!isValid(identity, listener)) {
			return;
		}
		HashMap<Object, Object> params = param("identity", identity);
		params.put("receive_message", isReceiveMessage);
		params.put("message", message);
		send("/identity/unique", params, listener);
	}

	public void setPushEnable(boolean enable, ObjectListener listener) {
		// The local flag changes only after the server accepts the change, and an error leaves it
		// as it was.
		send("/push/enable", param("enable", enable), then(listener, () -> FPUtility.getInstance().setPrFlag(enable)));
	}

	public void setAdvertisePushEnable(boolean enable, ObjectListener listener) {
		send("/push/advertise", param("enable", enable), then(listener, () -> FPUtility.getInstance().setAprFlag(enable)));
	}

	public void setPushAlive(boolean isAlive, ObjectListener listener) {
		send("/push/alive", param("alive", isAlive), listener);
	}

	public void getDeviceInfo(ObjectListener listener) {
		send("/device/info", new HashMap<>(), listener);
	}

	public void getAppReport(ObjectListener listener) {
		send("/app/report", new HashMap<>(), listener);
	}

	public void getPushList(ObjectListener listener) {
		send("/push/list", new HashMap<>(), listener);
	}

	public void getPushListPage(int page, int listCnt, ObjectListener listener) {
		// Uses the same path as getPushList, with page and list_cnt added to the parameters.
		HashMap<Object, Object> params = param("page", page);
		params.put("list_cnt", listCnt);
		send("/push/list", params, listener);
	}

	public void getPushContent(String tag, String mode, ObjectListener listener) {
		HashMap<Object, Object> params = param("tag", tag);
		params.put("mode", mode);
		send("/push/content", params, listener);
	}

	public void readCampaignMessage(String cIdx, String mIdx, ObjectListener listener) {
		send("/campaign/read", campaignParams(cIdx, mIdx), listener);
	}

	public void checkCampaignMessage(String cIdx, String mIdx, ObjectListener listener) {
		send("/campaign/click", campaignParams(cIdx, mIdx), listener);
	}

	private static HashMap<Object, Object> campaignParams(String cIdx, String mIdx) {
		HashMap<Object, Object> params = param("c_idx", cIdx);
		params.put("m_idx", mIdx);
		return params;
	}

	public void getAttachedImageURL(String url, NetworkBitmapListener listener) {
		// Bypasses send: the image URL is fetched as given, with no app key check and no common
		// parameters.
		NetworkUtility.requestBitmap(url, listener);
	}

	/**
	 * Shows this device's first campaign that is not kept away for the day, on the activity that
	 * this manager was last given, as the campaign's style says: "push" the drop-down card, any
	 * other the modal bottom sheet with its image.
	 */
	public void showInAppPush(OnCampaignClickListener listener) {
		// The popups are shown through the context's support fragment manager, so an application
		// context fails here with NOT_FRAGMENT_ACTIVITY before any request is made.
		if (!(context instanceof FragmentActivity)) {
			listener.onFailed(NOT_FRAGMENT_ACTIVITY, "showInAppPush needs a FragmentActivity");
			return;
		}
		FragmentActivity activity = (FragmentActivity) context;
		// Pruning runs before the request, so containsCmValue below checks only the entries that
		// remain.
		FPUtility.getInstance().pruneOldEntries();
		send("/campaign", new HashMap<>(), new ObjectListener() {
			@Override
			public void onComplete(String code, String message, JSONObject data) {
				JSONArray list = data == null ? null : data.optJSONArray("list");
				// Campaigns are tried in the server's order and only the first one whose m_idx is
				// not recorded is shown. For a list of A and B where A's m_idx is recorded, B is
				// shown. An empty or missing list ends in NO_CAMPAIGN.
				for (int i = 0; list != null && i < list.length(); i++) {
					JSONObject campaign = list.optJSONObject(i);
					if (!FPUtility.getInstance().containsCmValue(campaign.optString("m_idx"))) {
						show(activity, campaign, listener);
						return;
					}
				}
				listener.onFailed(NO_CAMPAIGN, "no campaign to show");
			}

			@Override
			public void onError(String code, String message) {
				listener.onFailed(code, message);
			}
		});
	}

	private void show(FragmentActivity activity, JSONObject campaign, OnCampaignClickListener listener) {
		// Both styles carry c_idx and m_idx, so the popup can report which campaign it belongs to.
		Bundle args = new Bundle();
		args.putString("c_idx", campaign.optString("c_idx"));
		args.putString("m_idx", campaign.optString("m_idx"));
		// Only the style "push" takes the card path. A missing style gives "" from optString and
		// so falls through to the modal.
		if ("push".equals(campaign.optString("style"))) {
			for (String name : new String[]{"m_title", "m_msg", "m_fontcolor", "m_bgcolor", "m_img_link"}) {
				args.putString(name, campaign.optString(name));
			}
			FPPushStylePopup popup = new FPPushStylePopup();
			popup.setArguments(args);
			popup.setCampaignListener(listener);
			popup.show(activity.getSupportFragmentManager(), popup.tag);
			return;
		}
		args.putString("vmode", campaign.optString("vmode"));
		// The modal is shown only after its image has loaded. A failed or undecodable image goes
		// to onFailed, and nothing is shown.
		getAttachedImageURL(campaign.optString("m_img_link"), new NetworkBitmapListener() {
			@Override
			public void onComplete(String code, String message, Bitmap bitmap) {
				FPModalStylePopup popup = new FPModalStylePopup();
				popup.setArguments(args);
				popup.setImage(bitmap);
				popup.setCampaignListener(listener);
				popup.show(activity.getSupportFragmentManager(), popup.tag);
			}

			@Override
			public void onError(String code, String message) {
				listener.onFailed(code, message);
			}
		});
	}
}
