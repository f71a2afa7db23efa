/*
 * Builds one JSON list of every country that Locale knows, pairing each alpha-2 code with its
 * alpha-3 code from Locale and its numeric code from ICU's Region.
 */
package com.belnovex.android;

import android.icu.util.Region;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * ISO 3166 country codes, read from the platform's region data.
 */
public class BelnoVexCountryCode {
	/**
	 * @return one object a country: cd_2 (alpha-2), cd_3 (alpha-3) and cd_num (numeric code)
	 */
	public static JSONArray getCountryCodes() throws JSONException {
		JSONArray codes = new JSONArray();
		for (String cd2 : Locale.getISOCountries()) {
			JSONObject code = new JSONObject();
			code.put("cd_2", cd2);
			code.put("cd_3", new Locale("", cd2).getISO3Country());
			// The numeric code is stored as an int, so a code written 004 comes out as 4, without
			// its leading zeros.
			code.put("cd_num", Region.getInstance(cd2).getNumericCode());
			codes.put(code);
		}
		return codes;
	}
}
