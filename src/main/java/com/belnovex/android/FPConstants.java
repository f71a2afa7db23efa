/*
 * Gathers the fixed strings the SDK shares behind one lazily made instance, so every reader uses
 * the same names: preference keys, the XML record's names, the common request parameter names and
 * the crypto algorithm names. Each accessor returns a literal. Changing one therefore renames
 * stored data, and values already stored under the old name are no longer found.
 */
package com.belnovex.android;

/**
 * Names the SDK keeps in one place: preference keys (the d* ones are the old keys in the default
 * preferences, which migrateOldPrefs moves), the XML record's element and attribute names, the
 * common request parameters, and the digest, key, cipher and signature formats.
 */
public class FPConstants {
	/** Off by default: the XML record on external storage is read and written only when set. */
	public static boolean fileAccessEnabled = false;

	/**
	 * Created on first use without synchronisation. The instance holds no state, so if two threads
	 * each make one, the result is the same.
	 */
	private static FPConstants instance;

	public static FPConstants getInstance() {
		if (instance == null) {
			instance = new FPConstants();
		}
		return instance;
	}

	public String pn() { return "belnovex_prefs"; }

	public String ak() { return "ak"; }
	public String dak() { return "dak"; }
	public String pk() { return "pk"; }
	public String tn() { return "tn"; }
	public String dtn() { return "dtn"; }
	public String ti() { return "ti"; }
	public String dti() { return "dti"; }
	public String sv() { return "sv"; }
	public String dsv() { return "dsv"; }
	public String fpv() { return "fpv"; }
	public String dfpv() { return "dfpv"; }
	public String avn() { return "avn"; }
	public String davn() { return "davn"; }
	public String avc() { return "avc"; }
	public String davc() { return "davc"; }
	public String cc() { return "cc"; }
	public String dcc() { return "dcc"; }
	public String tz() { return "tz"; }
	public String dtz() { return "dtz"; }
	public String i() { return "i"; }
	public String di() { return "di"; }
	public String iei() { return "iei"; }
	public String diei() { return "diei"; }
	public String pr() { return "pr"; }
	public String dpr() { return "dpr"; }
	public String apr() { return "apr"; }
	public String dapr() { return "dapr"; }
	public String dt() { return "dt"; }
	public String ddt() { return "ddt"; }
	public String cd() { return "cd"; }
	public String cm() { return "cm"; }
	public String dcmi() { return "dcmi"; }
	public String dcmird() { return "dcmird"; }

	public String xfp() { return "BELNOVEX"; }
	public String xpkg() { return "PKG"; }
	/** getXmlFileValue compares with the literal "APP". */
	public String xak() { return "APP"; }
	public String xakatr() { return "key"; }
	public String xix() { return "IDX"; }
	public String xtk() { return "TOKEN"; }
	public String xml() { return "MODEL"; }
	public String xos() { return "API"; }
	/** xosn and xsk both name the OS version element: a new file writes one, updates read the other. */
	public String xosn() { return "OS"; }
	public String xsk() { return "OS"; }

	/**
	 * Names under which the common parameters travel in every request's JSON body.
	 */
	public String pak() { return "app_key"; }
	public String psk() { return "push_key"; }
	public String pti() { return "signature"; }
	public String pdt() { return "device_type"; }
	public String pdc() { return "country_code"; }

	/**
	 * Standard Java algorithm names, accepted by MessageDigest.getInstance and Cipher.getInstance:
	 * SHA-256, RSA, and RSA in ECB mode with PKCS#1 v1.5 padding.
	 */
	public String esa() { return "SHA-256"; }
	public String era() { return "RSA"; }
	public String erap() { return "RSA/ECB/PKCS1Padding"; }
	/** The signed text: the device id and the UTC time, yyyyMMddHHmm. */
	public String fis() { return "%s|%s"; }
}
