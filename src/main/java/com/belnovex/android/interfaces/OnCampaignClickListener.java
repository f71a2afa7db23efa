/*
 * Callbacks that a campaign popup invokes; onFailed alone receives an error code and message
 * rather than the popup's JSON.
 */
package com.belnovex.android.interfaces;

import org.json.JSONObject;

/**
 * Events of an in-app campaign popup; data is the popup's arguments as JSON.
 */
public interface OnCampaignClickListener {
	void onClose(JSONObject data);

	void onClick(JSONObject data);

	void onNotToday(JSONObject data);

	void onFailed(String errorCode, String errorMessage);
}
