/*
 * Gathers the SDK's shared helpers on one process-wide instance: screen and device queries, typed
 * values kept through FPPreferences, hashing and public-key encryption for request parameters, and
 * an XML file in a hidden directory on external storage. Most stored values exist under two key
 * names from FPConstants, a plain one and one with a leading d. Getters read the plain key first
 * and fall back to the d key, and migrateOldPrefs moves d keys out of the default preferences onto
 * the plain ones. The static context must be set through initInstance before any method that
 * touches preferences, packages or system services. The XML routines call ensureXmlDir first,
 * which sets the xmlFile field that parseXmlDocument and deleteXmlNode read.
 */
package com.belnovex.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * utility 클래스
 *
 */
public class FPUtility {


    /**
     * Shared by every instance method, static ones included. Only initInstance assigns it, so
     * calling getInstance alone leaves it null and the preference helpers would then fail.
     */
    public static Context context;
    /**
     * Created lazily by initInstance or getInstance, and then reused for the life of the process.
     */
    public static FPUtility instance;

    /**
     * Worked out once when the class loads, from the external storage root, and shared by every
     * app that reaches the same path.
     */
    public static final String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.BelnoVex/";
    /**
     * One XML file holds an element for each package, so several apps can read and write the same
     * document.
     */
    public static final String xmlFilePath = directoryPath + "belnoVex.xml";
    /**
     * Set by getXmlFile and replaced on every ensureXmlDir call. parseXmlDocument and
     * deleteXmlNode read this field directly, so it must be set before they run.
     */
    public File xmlFile;

    /**
     * Creates the singleton only once but replaces the context on every call, so the context
     * passed most recently is the one all later calls use.
     */
    public static FPUtility initInstance(Context context){
        if(instance == null){
            instance = new FPUtility();
        }
        FPUtility.context = context;
        return instance;
    }

    /**
     * Returns the singleton without touching context, so it depends on an earlier initInstance
     * call for anything context-based.
     */
    public static FPUtility getInstance(){
        if(instance == null){
            instance = new FPUtility();
        }
        return instance;
    }


    /**
     * App Name 가져오기
     * @return APP Name
     */
    public static String getAppName(){
        // Asks the package manager for the label of this package first; if the lookup fails, it
        // loads the label from the context's own ApplicationInfo instead.
        final PackageManager pm = context.getPackageManager();
        String appName;
        try {
            appName = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), 0)).toString();
        } catch (final PackageManager.NameNotFoundException e) {
            appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return appName;
    }


    /**
     * 오래된 cm키 제거
     *
     */

    public void pruneOldEntries() {
        // Keeps only the cm entries stamped on the current day. The day is taken as the UTC date
        // of the current instant, in yyyyMMdd form, and compared with the first eight digits of
        // each stored timestamp.
        SimpleDateFormat cmDateFormat = new SimpleDateFormat("yyyyMMdd");
        cmDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance();
        long todayInMills = calendar.getTimeInMillis();
        String todayTime = cmDateFormat.format(todayInMills);
        String cmKeyName = FPConstants.getInstance().cm();
        // A missing value comes back as an empty string, which ends the method without writing
        // anything.
        String value = FPPreferences.init(context).getStringOrEmpty(cmKeyName);
        if(TextUtils.isEmpty(value)){
            return;
        }
        JSONArray jsonArray = new JSONArray();
        try {
            JSONArray originCmArray = new JSONArray(value);
            for(int i = 0; i < originCmArray.length(); i++){
                JSONObject object = originCmArray.getJSONObject(i);
                String cm = object.optString(FPConstants.getInstance().dcmird());
                // Both formats in formatDate use the same default time zone, so this parse and
                // format just cuts a twelve-digit stamp down to its date digits, with no zone
                // shift.
                String cmDate = formatDate("yyyyMMddHHmm", "yyyyMMdd", cm);
                // formatDate returns an empty string when parsing fails, and that never equals
                // todayTime, so entries with a missing or malformed timestamp are dropped too.
                if(cmDate.equals(todayTime)){
                    jsonArray.put(object);
                }
            }
            // Replaces the whole stored array with the filtered one. If any element fails to parse
            // as JSON, the catch skips this write and the old value stays as it was.
            FPPreferences.init(context).putValue(cmKeyName, jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the window height in pixels, minus the system bars, or 0 when the activity has no
     * WindowManager.
     */
    public int getWindowHeight(Activity activity){
        WindowManager wm = activity.getWindowManager();

        if (wm != null) {
            // On API 30 and later, the current window bounds are reduced by the status and
            // navigation bar insets, whether or not the bars are showing. For example, bounds 2400
            // tall with a top inset of 80 and a bottom inset of 48 give 2272.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
                final Insets insets = windowMetrics.getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                int height = windowMetrics.getBounds().height() - insets.top - insets.bottom;
                return height;
            } else {
                // Below API 30, the default display's DisplayMetrics are read. Their heightPixels
                // value already leaves out some system decoration, so it is used as is.
                final DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                return metrics.heightPixels;
            }
        }
        return 0;
    }

    /**
     * Works like getWindowHeight on the horizontal axis, taking the left and right system bar
     * insets off the bounds width.
     */
    public int getWindowWidth(Activity activity){
        WindowManager wm = activity.getWindowManager();

        if (wm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
                final Insets insets = windowMetrics.getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                return windowMetrics.getBounds().width() - insets.left - insets.right;
            } else {
                final DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                return metrics.widthPixels;
            }
        }
        return 0;
    }

    /**
     * window의 width와 height를 가져와 비교 후 작은값을 리턴
     *
     * @param activity 액티비티
     * @return width와 height 중 작은 값
     */
     public int getSmallerWindowDimension(Activity activity){
        // Measures both sides the same way getWindowWidth and getWindowHeight do and returns the
        // shorter one, so the result does not change with orientation. For example, 1080 by 2272
        // returns 1080; equal sides return the width; a missing WindowManager gives 0.
        WindowManager wm = activity.getWindowManager();

        if (wm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
                final Insets insets = windowMetrics.getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                int width = windowMetrics.getBounds().width() - insets.left - insets.right;
                int height = windowMetrics.getBounds().height() - insets.top - insets.bottom;
            if(width <= height){
                return width;
            }else{
                return height;
            }
            } else {
                final DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                if(width <= height){
                    return width;
                }else{
                    return height;
                }
            }
        }

        return 0;
    }

    /**
     * statusBar 사이즈 
     *
     * @param context context
     * @return statusBar 사이즈
     */
     public int getStatusBarHeight(Context context){
        // getIdentifier returns 0 when the platform has no dimen resource named status_bar_height,
        // and in that case the method returns 0 instead of reading a size.
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * @param ieid ieid값 저장
     */
     public void saveIdentifier(String ieid){
        // Writes only the plain i key. Once written, getIValue ignores any d-key fallback.
        FPPreferences.init(context).putValue(FPConstants.getInstance().i(), ieid);
    }
    /**
     * p_ak값 저장
     * @param appKey 저장하려는 appKey값
     */
     public void setAppKey(String appKey){
        // Written under the plain ak key, which getAppKey prefers from then on over the dak
        // fallback.
        FPPreferences.init(context).putValue(FPConstants.getInstance().ak(), appKey);
    }

    /**
     * p_ak값  가져오기
     * @return p_ak값
     */
     public String getAppKey(){
        // The choice depends on whether the key exists, not on its value. A stored empty string
        // under ak therefore still wins over dak, and when neither key exists the result is an
        // empty string.
        if(FPPreferences.init(context).containsKey(FPConstants.getInstance().ak())){
            String ak = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().ak());
            return ak;
        }else{
            String dak = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().dak());
            return dak;
        }
    }

    /**
     * ti값 저장
     * @param tiValue ti값
     */
     public void setTiValue(String tiValue){
        FPPreferences.init(context).putValue(FPConstants.getInstance().ti(), tiValue);
    }

    /**
     * ti값 가져오기
     * @return ti값
     */
     public String getTiValue(){
        // Same plain-then-fallback lookup as getAppKey: ti if that key exists, otherwise dti,
        // otherwise an empty string.
        if(FPPreferences.init(context).containsKey(FPConstants.getInstance().ti())){
            String ti = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().ti());
            return ti;
        }else{
            String dti = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().dti());
            return dti;
        }
    }

     /**
      * True if either key name exists, so this can be true while getTiValue returns an empty
      * string.
      */
     public boolean hasTiValue(){
        return FPPreferences.init(context).containsKey(FPConstants.getInstance().ti()) || FPPreferences.init(context).containsKey(FPConstants.getInstance().dti());
    }

     /**
      * Removes both key names, so afterwards hasTiValue is false and getTiValue returns an empty
      * string.
      */
     public void clearTiKeys(){
        FPPreferences.init(context).remove(FPConstants.getInstance().dti());
        FPPreferences.init(context).remove(FPConstants.getInstance().ti());
    }

     public void setSvValue(String svValue){
        FPPreferences.init(context).putValue(FPConstants.getInstance().sv(), svValue);
    }

     /**
      * Reads sv if that key exists, otherwise dsv; an empty string when both are missing.
      */
     public String getSvValue(){
        if(FPPreferences.init(context).containsKey(FPConstants.getInstance().sv())){
            String sv = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().sv());
            return sv;
        }else{
            String dsv = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().dsv());
            return dsv;
        }
    }

     public boolean hasSvValue(){
        return FPPreferences.init(context).containsKey(FPConstants.getInstance().sv()) || FPPreferences.init(context).containsKey(FPConstants.getInstance().dsv());
    }

     public void setFpvValue(String fpv){
        FPPreferences.init(context).putValue(FPConstants.getInstance().fpv(), fpv);
    }

     /**
      * Reads fpv if that key exists, otherwise dfpv; an empty string when both are missing.
      */
     public String getFpvValue(){
        if(FPPreferences.init(context).containsKey(FPConstants.getInstance().fpv())){
            String fpv = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().fpv());
            return fpv;
        }else{
            String dfpv = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().dfpv());
            return dfpv;
        }
    }

     public boolean hasFpvValue(){
        return FPPreferences.init(context).containsKey(FPConstants.getInstance().fpv()) || FPPreferences.init(context).containsKey(FPConstants.getInstance().dfpv());
    }

     public void setAvnValue(String avnVal){
        FPPreferences.init(context).putValue(FPConstants.getInstance().avn(), avnVal);
    }

     public boolean hasAvnValue(){
        return FPPreferences.init(context).containsKey(FPConstants.getInstance().avn()) || FPPreferences.init(context).containsKey(FPConstants.getInstance().davn());
    }

     /**
      * Reads avn if that key exists, otherwise davn; an empty string when both are missing.
      */
     public String getAvnValue(){
        if(FPPreferences.init(context).containsKey(FPConstants.getInstance().avn())){
            String avn = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().avn());
            return avn;
        }else{
            String davn = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().davn());
            return davn;
        }
    }

     public void setAvcCount(int avcCount){
        FPPreferences.init(context).putValue(FPConstants.getInstance().avc(), avcCount);
    }

     public boolean hasAvcValue(){
        return FPPreferences.init(context).containsKey(FPConstants.getInstance().avc()) || FPPreferences.init(context).containsKey(FPConstants.getInstance().davc());
    }

     /**
      * Integer counterpart of the string getters. It returns -1 when the chosen key holds nothing,
      * which lets callers tell an unset value from a stored 0.
      */
     public int getAvcCount(){
        if(FPPreferences.init(context).containsKey(FPConstants.getInstance().avc())){
            int avc = FPPreferences.init(context).getInt(FPConstants.getInstance().avc(), -1);
            return avc;
        }else{
            int davc = FPPreferences.init(context).getInt(FPConstants.getInstance().davc(), -1);
            return davc;
        }
    }

     /**
      * Stored under the plain cc key, which getCcValue reads ahead of dcc.
      */
     public void setCcCount(int cc){
        FPPreferences.init(context).putValue(FPConstants.getInstance().cc(), cc);
    }

     /**
      * Each of these clear helpers removes both the d key and the plain key, so the matching
      * getter falls back to its default afterwards.
      */
     public void clearAprKeys(){
        FPPreferences.init(context).remove(FPConstants.getInstance().dapr());
        FPPreferences.init(context).remove(FPConstants.getInstance().apr());
    }

     public void clearIKeys(){
        FPPreferences.init(context).remove(FPConstants.getInstance().di());
        FPPreferences.init(context).remove(FPConstants.getInstance().i());
    }

     public void clearPrKeys(){
        // The d key is removed straight from the default preferences, with a synchronous commit.
        // That is the store migrateOldPrefs reads, so once removed the key cannot be migrated back
        // onto pr.
        FPPreferences.init(context).getDefaultPrefs().edit().remove(FPConstants.getInstance().dpr()).commit();
        FPPreferences.init(context).remove(FPConstants.getInstance().pr());
    }

     public void clearAppKeys(){
        FPPreferences.init(context).remove(FPConstants.getInstance().dak());
        FPPreferences.init(context).remove(FPConstants.getInstance().ak());
    }

     public void clearDtKeys(){
        FPPreferences.init(context).remove(FPConstants.getInstance().ddt());
        FPPreferences.init(context).remove(FPConstants.getInstance().dt());
    }

     public void clearTnKeys(){
        FPPreferences.init(context).remove(FPConstants.getInstance().dtn());
        FPPreferences.init(context).remove(FPConstants.getInstance().tn());
    }

     /**
      * Walks every entry in the default preferences and moves each recognised d key onto its plain
      * counterpart, keeping the value's stored type. Keys that are not recognised are left where
      * they are. Because each moved key is deleted, running the method again moves nothing.
      */
     public void migrateOldPrefs() {
        Map<String, ?> defaultPrefMap = FPPreferences.init(context).getDefaultPrefs().getAll();
        for(Map.Entry<String, ?> entry : defaultPrefMap.entrySet()){
            Object obj = entry.getValue();
            String oldKey = entry.getKey();
            // Stays empty for any key not in the chain below, and an empty newKey makes the entry
            // be skipped.
            String newKey = "";

            if(FPConstants.getInstance().dtn().equals(oldKey)){
                newKey = FPConstants.getInstance().tn();
            } else if(FPConstants.getInstance().dti().equals(oldKey)){
                newKey = FPConstants.getInstance().ti();
            } else if(FPConstants.getInstance().dak().equals(oldKey)){
                newKey = FPConstants.getInstance().ak();
            } else if(FPConstants.getInstance().dsv().equals(oldKey)){
                newKey = FPConstants.getInstance().sv();
            } else if(FPConstants.getInstance().dfpv().equals(oldKey)){
                newKey = FPConstants.getInstance().fpv();
            } else if(FPConstants.getInstance().davc().equals(oldKey)) {
                newKey = FPConstants.getInstance().avc();
            } else if(FPConstants.getInstance().davn().equals(oldKey)) {
                newKey = FPConstants.getInstance().avn();
            } else if(FPConstants.getInstance().dcc().equals(oldKey)) {
                newKey = FPConstants.getInstance().cc();
            } else if(FPConstants.getInstance().dtz().equals(oldKey)) {
                newKey = FPConstants.getInstance().tz();
            } else if(FPConstants.getInstance().diei().equals(oldKey)) {
                newKey = FPConstants.getInstance().iei();
            } else if(FPConstants.getInstance().di().equals(oldKey)) {
                newKey = FPConstants.getInstance().i();
            } else if(FPConstants.getInstance().dpr().equals(oldKey)) {
                newKey = FPConstants.getInstance().pr();
            } else if(FPConstants.getInstance().dapr().equals(oldKey)) {
                newKey = FPConstants.getInstance().apr();
            }


            if(!TextUtils.isEmpty(newKey)){
                FPLogger.d("copyPrefs", "key : " + oldKey + " ||  value : "+obj.toString());
                // The plain key is written before the old key is removed. A failure in between
                // leaves the value in both places, not in neither.
                FPPreferences.init(context).putValue(newKey, obj);
                // commit writes synchronously, so the old key is gone before the next entry is
                // handled or any getter runs.
                FPPreferences.init(context).getDefaultPrefs().edit().remove(oldKey).commit();
            }

        }
    }

     public void setTnValue(String tnValue){
        FPPreferences.init(context).putValue(FPConstants.getInstance().tn(), tnValue);
    }

     /**
      * Reads tn if that key exists, otherwise dtn; an empty string when both are missing.
      */
     public String getTnValue(){
        if(FPPreferences.init(context).containsKey(FPConstants.getInstance().tn())){
            String tn = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().tn());
            return tn;
        }else{
            String dtn = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().dtn());
            return dtn;
        }
    }

     /**
      * The value is stored as an int. getTzValue returns -1 when nothing is stored, which is also
      * a possible stored value.
      */
     public void setTzValue(int timezoneOffset){
        FPPreferences.init(context).putValue(FPConstants.getInstance().tz(), timezoneOffset);
    }

     public boolean hasTzValue(){
        return FPPreferences.init(context).containsKey(FPConstants.getInstance().tz()) || FPPreferences.init(context).containsKey(FPConstants.getInstance().dtz());
    }

     /**
      * Reads tz if that key exists, otherwise dtz, with -1 as the default for the chosen key.
      */
     public int getTzValue(){
        if(FPPreferences.init(context).containsKey(FPConstants.getInstance().tz())){
            int tz = FPPreferences.init(context).getInt(FPConstants.getInstance().tz(), -1);
            return tz;
        }else{
            int dtz = FPPreferences.init(context).getInt(FPConstants.getInstance().dtz(), -1);
            return dtz;
        }
    }

     public void setAprFlag(boolean aprFlag){
        FPPreferences.init(context).putValue(FPConstants.getInstance().apr(), aprFlag);
    }

     /**
      * Reports only whether the apr key exists, not the boolean stored in it, and ignores dapr
      * completely.
      */
     public boolean getAprFlag(){
        return FPPreferences.init(context).containsKey(FPConstants.getInstance().apr());
    }

     /**
      * Returns the stored boolean from apr if that key exists, otherwise from dapr, and false when
      * neither holds one.
      */
     public boolean getAprValue(){
        if(FPPreferences.init(context).containsKey(FPConstants.getInstance().apr())){

            boolean apr = FPPreferences.init(context).getBoolean(FPConstants.getInstance().apr(), false);
            return apr;
        }else{
            boolean dapr = FPPreferences.init(context).getBoolean(FPConstants.getInstance().dapr(), false);
            return dapr;

        }
    }

     public void setCdTime(long currentTime){
        FPPreferences.init(context).putValue(FPConstants.getInstance().cd(), currentTime);
    }

     /**
      * Returns 0 when no time has been stored, which isStaleCache treats as never set.
      */
     public long getCdTime(){
        return FPPreferences.init(context).getLong(FPConstants.getInstance().cd(), 0L);
    }

     /**
      * A stored time of 0 means nothing was recorded, so the cache is not stale. Otherwise the
      * absolute gap to now is used, so a time in the future counts the same way, and toDays
      * truncates. For example, a gap of 180 days and 23 hours is not stale, while 181 days is.
      */
     public boolean isStaleCache() {
        long lastUpdatedDate = getCdTime();
        if (lastUpdatedDate == 0) {
            return false;
        }
        long dateDiff = System.currentTimeMillis() - lastUpdatedDate;
        long dateDiffInDay = Math.abs(dateDiff);
        if (TimeUnit.MILLISECONDS.toDays(dateDiffInDay) > 180) {
            return true;
        }
        return false;
    }

     public void setPushKey(String pushKey){
        FPPreferences.init(context).putValue(FPConstants.getInstance().pk(), pushKey);
    }

     /**
      * Returns an empty string when unset. buildSignature passes this value to
      * encryptWithPublicKey as the Base64 public key.
      */
     public String getPushKey(){
        String pushKey = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().pk());
        return pushKey;
    }

     public void setPrFlag(boolean prFlag){
        FPPreferences.init(context).putValue(FPConstants.getInstance().pr(), prFlag);
    }

     /**
      * Reads pr if that key exists, otherwise dpr, and false when neither holds a boolean.
      */
     public boolean getPrFlag(){
        if(FPPreferences.init(context).containsKey(FPConstants.getInstance().pr())){
            boolean pr = FPPreferences.init(context).getBoolean(FPConstants.getInstance().pr(), false);
            return pr;
        }else{
            boolean dpr = FPPreferences.init(context).getBoolean(FPConstants.getInstance().dpr(), false);
            return dpr;

        }
    }

     /**
      * Checks only the plain pr key, unlike getPrFlag, which also falls back to dpr.
      */
     public boolean hasPrFlag(){
        return FPPreferences.init(context).containsKey(FPConstants.getInstance().pr());
    }

     /**
      * Stores the identifier first and then sets the iei flag, so the flag is never set without
      * the value it guards.
      */
     public void saveAndMark(String identifier){
        saveIdentifier(identifier);
        setIeiTrue();
    }

     /**
      * Reads i if that key exists, otherwise di; an empty string when both are missing.
      */
     public String getIValue(){

        if(FPPreferences.init(context).containsKey(FPConstants.getInstance().i())){
            String ieid = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().i());
            return ieid;
        }else{
            String di = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().di());
            return di;

        }
    }

     /**
      * Runs once per install state. If the iei flag is unset, the current identifier is hashed,
      * stored back under the plain i key, and the flag is set, so later calls do not hash an
      * already hashed value. An empty identifier is stored unchanged because hashString returns it
      * as given.
      */
     public void storeDeviceHash(){
        // initInstance hands back this same singleton and only sets context again, to the value it
        // already holds.
        boolean alreadyStored = initInstance(context).getIeiFlag();
        if(!alreadyStored){
            String uniqueId = initInstance(context).getIValue();
            String uuid = hashString(uniqueId);
            saveAndMark(uuid);
        }
    }

     public void setIeiTrue(){
        FPPreferences.init(context).putValue(FPConstants.getInstance().iei(), Boolean.TRUE);
    }

     /**
      * Prefers iei and falls back to diei, returning false when neither key holds a boolean.
      */
     public Boolean getIeiFlag(){
        if(FPPreferences.init(context).containsKey(FPConstants.getInstance().iei())){
            Boolean iei = FPPreferences.init(context).getBoolean(FPConstants.getInstance().iei(), false);
            return iei;
        }else{
            Boolean diei = FPPreferences.init(context).getBoolean(FPConstants.getInstance().diei(), false);
            return diei;

        }
    }


     /**
      * Joins the elements with commas, and getDtList splits on commas. An element that contains a
      * comma therefore comes back as several elements.
      */
     public void saveDtList(ArrayList dtList){
        FPPreferences.init(context).putValue(FPConstants.getInstance().dt(), TextUtils.join(",", dtList));
    }

     /**
      * Returns false when no network is active. Otherwise it returns true for a network that is
      * connected or still connecting.
      */
     public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

     /**
      * Returns a new mutable list split from the comma-joined value. For example, a stored "a,b"
      * gives [a, b]. An empty value gives an empty list, not a list holding one empty string.
      */
     public ArrayList getDtList(){
        if(FPPreferences.init(context).containsKey(FPConstants.getInstance().dt())){
            String dt = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().dt());
            if(TextUtils.isEmpty(dt)){
                return new ArrayList();
            }
            return new ArrayList(Arrays.asList(dt.split(",")));
        }else{
            String ddt = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().ddt());
            if(TextUtils.isEmpty(ddt)){
                return new ArrayList();
            }
            return new ArrayList(Arrays.asList(ddt.split(",")));
        }
    }

     public boolean hasCcValue(){
        return FPPreferences.init(context).containsKey(FPConstants.getInstance().cc()) || FPPreferences.init(context).containsKey(FPConstants.getInstance().dcc());
    }

     /**
      * Reads cc if that key exists, otherwise dcc, with -1 as the default for the chosen key.
      */
     public int getCcValue(){
        if(FPPreferences.init(context).containsKey(FPConstants.getInstance().cc())){
            int cc = FPPreferences.init(context).getInt(FPConstants.getInstance().cc(), -1);
            return cc;
        }else{
            int dcc = FPPreferences.init(context).getInt(FPConstants.getInstance().dcc(), -1);
            return dcc;

        }
    }

    /**
     * Scans the stored cm array for an entry whose dcmi field equals newCm. An empty value, a
     * malformed array or a null newCm with no entries all end in false; a JSON error is logged and
     * also gives false.
     */
    public boolean containsCmValue(String newCm) {
        try {
            String value = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().cm());

            if(!TextUtils.isEmpty(value)){
                JSONArray jsonArray = new JSONArray(value);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String cm = jsonObject.optString(FPConstants.getInstance().dcmi());

                        if (newCm.equals(cm)) {
                            return true;
                        }

                    }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Adds newCm to the stored cm array with the current UTC minute in yyyyMMddHHmm form, the form
     * pruneOldEntries parses. Existing entries are rebuilt as two-field maps in a HashSet.
     * Identical value and timestamp pairs collapse into one, the same value at a different minute
     * is kept twice, and the stored order is not preserved.
     */
    public void appendCmEntry(String newCm) {
        SimpleDateFormat cmDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
        cmDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentTime = cmDateFormat.format(new Date());
        Set<Map<String, String>> cmSet = new HashSet<>();
        String cmKeyName = FPConstants.getInstance().cm();
        String cmKey = FPConstants.getInstance().dcmi();
        String cmIrd = FPConstants.getInstance().dcmird();
        try {
            // When nothing is stored this is an empty string, which JSONArray rejects. The catch
            // then leaves cmSet empty, so the array is started afresh.
            String originCm = FPPreferences.init(context).getStringOrEmpty(cmKeyName);

            JSONArray originCmArray = new JSONArray(originCm);

            for(int i = 0; i < originCmArray.length(); i++){
                Map<String, String> map = new HashMap<>();

                // Only the dcmi and dcmird fields survive the rebuild; any other field on a stored
                // entry is dropped when the array is written back.
                map.put(cmKey, originCmArray.getJSONObject(i).optString(cmKey));
                map.put(cmIrd, originCmArray.getJSONObject(i).optString(cmIrd));

                cmSet.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> newMap = new HashMap<>();

        newMap.put(cmKey, newCm);
        newMap.put(cmIrd, currentTime);

        cmSet.add(newMap);
        // JSONArray wraps each Map as a JSONObject, so the result has the same shape that
        // containsCmValue and pruneOldEntries read.
        FPPreferences.init(context).putValue(cmKeyName, new JSONArray(cmSet).toString());
    }

    /**
     * Returns true when fieldName has content. When it is null or empty, the method returns false
     * and, if the callback is a NetworkUtility.ObjectListener, first reports code and message
     * through onError; any other callback is ignored.
     */
    public boolean notifyIfEmptyError(String fieldName, String code, String message, Object callback){
        if(TextUtils.isEmpty(fieldName)){
            if(callback != null && callback instanceof NetworkUtility.ObjectListener){
                ((NetworkUtility.ObjectListener) callback).onError(code, message);
            }
            return false;
        }
        return true;
    }

    /**
     * 숫자를 비교하여 min <= value <= max 이면 true, 아니면 false를 리턴
     *
     * @param min 시작값
     * @param max 종료값
     * @param value 비교할 값
     * @return 비교 결과
     */
     public boolean isInRange(int min, int max, int value){
        // The bounds may come in either order. For example, isInRange(10, 1, 5) uses the else
        // branch and returns true. When min equals max, only that exact value passes.
        if(max > min){
            return (value >= min && value <= max);
        } else {
            return (value >= max && value <= min);
        }

    }

    /**
     * 현재 로케일의 국가에 해당하는 국가 코드 번호를 리턴
     *
     * @return 국가코드
     */
     public int getCountryCode(){
        // Compares the default locale's country with the cd_2 or cd_3 field of each entry, chosen
        // by the region's length, and returns that entry's cd_num. It returns -1 when the region
        // is empty, has another length, or matches nothing.
        String cd = "";
        String region = Locale.getDefault().getCountry();
        int cc = -1;
        try{
            JSONArray ja = BelnoVexCountryCode.getCountryCodes();
            if(region.trim().length() == 2){
                for(int i = 0; i < ja.length(); i++){
                    JSONObject jobj = (JSONObject) ja.get(i);
                    cd = jobj.optString("cd_2");
                    // There is no break, so if several entries match, the last one's number is
                    // kept.
                    if(region.trim().equals(cd)){
                        cc = jobj.optInt("cd_num");
                    }
                }
            } else if( region.trim().length() == 3 ){
                for(int i = 0; i < ja.length(); i++){
                    JSONObject jobj = (JSONObject) ja.get(i);
                    cd = jobj.optString("cd_3");
                    if(region.trim().equals(cd)){
                        cc = jobj.optInt("cd_num");
                    }
                }
            }
        } catch (JSONException | NullPointerException je){
            je.printStackTrace();
        }

        return cc;
    }

    /**
     * 디바이스 모델 가져오기
     *
     * @return 디바이스 모델
     */
     public String getDeviceModel(){
        return Build.MODEL;
    }

    /**
     * 버전 코드 가져오기
     *
     * @return 버전 코드
     */
     public int getVersionCode(){
        // Returns -1 if this package cannot be found. info.versionCode is the int form of the
        // version code.
        int versionCode = -1;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 빌드버전 값 가져오기
     *
     * @return 버전값
     */
     public String getSdkIntString() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * 버전 이름 가져오기
     *
     * @return 버전 이름
     */
     public String getVersionName(){
        // Returns an empty string if this package cannot be found.
        String versionName = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 타임존 값 가져오기
     *
     * @return 타임존 값
     */
     public int getTimezoneOffsetMinutes(){
        // Uses the offset at the current instant, so daylight saving time is included. For
        // example, a +9 hour zone gives 32400000 ms / 60000 = 540, and a -5 hour zone gives -300.
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
        return offsetInMillis / 60000;
    }

    /**
     * HTML 엔티티와 치환 태그를 원래 문자로 되돌림
     *
     * @param value 입력값
     * @return 변환 결과
     */
     public String unescapeHtml(String value) {
        // Null or empty input is returned unchanged. replaceAll treats a backslash in the
        // replacement as an escape, so "\\\\" here inserts one backslash for each <bs> tag.
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        return value.replaceAll("&amp;", "&").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"")
                .replaceAll("&#039;", "'").replaceAll("<br>", "\n").replaceAll("<bs>", "\\\\").replaceAll("<quat>", "\"");
    }

    /**
     * 치환 태그(<br>, <bs>, <quat>)를 원래 문자로 되돌림
     *
     * @param value 입력값
     * @return 변환 결과
     */
     public String decodeSpecialTags(String value) {
        // Uses literal replace, so "\\" is a single backslash and gives the same result for the
        // tags as unescapeHtml. The value must not be null.
        return value.replace("<br>", "\n").replace("<bs>", "\\").replace("<quat>", "\"");
    }

    /**
     * 안드로이드 api 버전 정보 얻기
     *
     * @return api 버전
     */
     public String getApiLevelInfo() {
        // Reflects over the public constants of Build.VERSION_CODES and returns the name of the
        // first one equal to SDK_INT, for example "API Level : 30(R)". If none matches or
        // reflection throws, only the number is returned.
        try {
            for (Field field : Build.VERSION_CODES.class.getFields()) {
                if (field.getInt(null) == Build.VERSION.SDK_INT) {
                    return String.format("API Level : %d(%s)", Build.VERSION.SDK_INT, field.getName());
                }
            }
            return String.format("API Level : %d", Build.VERSION.SDK_INT);
        } catch (Exception e) {
            return String.format("API Level : %d", Build.VERSION.SDK_INT);
        }
    }

    /**
     * OS 버전 정보 얻기
     *
     * @return os 버전
     */
     public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 입력값을 해시 문자열로 변환
     *
     * @param value 입력값
     * @return 16진수 해시 문자열
     */
     public String hashString(String value){
        // Null or empty input is returned as is. The algorithm name comes from FPConstants. If
        // that algorithm is unavailable, the method logs and returns null.
        String hash = null;
        if(!TextUtils.isEmpty(value)){
            try{
                MessageDigest md = MessageDigest.getInstance(FPConstants.getInstance().esa());
                byte[] messageDigest = md.digest(value.getBytes());
                StringBuilder hexString = new StringBuilder();
                for (int i = 0; i < messageDigest.length; i++) {
                    // Adding 0x100 forces three hex digits, and substring(1) then keeps two, which
                    // keeps leading zeros. For example, byte 0x0A gives 266, which is "10a" in hex
                    // and becomes "0a".
                    hexString.append(Integer.toString((messageDigest[i] & 0xff) + 0x100, 16).substring(1));
                }
                hash = hexString.toString();
            } catch(NoSuchAlgorithmException se){
                se.printStackTrace();
            }
        } else {
            hash = value;
        }
        return hash;
    }

    /**
     * 날짜 문자열을 다른 포맷으로 변환
     * @param inputFormat 입력 포맷
     * @param outputFormat 출력 포맷
     * @param dateValue 날짜 문자열
     * @return 변환된 날짜, 실패 시 빈 문자열
     */
    public String formatDate(String inputFormat, String outputFormat, String dateValue){
        // Both formatters use the default locale and time zone, so the wall-clock fields are
        // carried across unchanged. An unparseable value is logged and returns an empty string; a
        // null dateValue is not caught.
        Date date = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(inputFormat);
            date = formatter.parse(dateValue);
            SimpleDateFormat outputFormatter = new SimpleDateFormat(outputFormat);
            return outputFormatter.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Bundle을 JSONObject로 변환
     *
     * @param bundle 변환할 Bundle
     * @return JSONObject
     */
     public JSONObject bundleToJson(Bundle bundle) {
        // JSONObject.wrap turns collections, arrays and maps into JSON types and returns null for
        // values it cannot convert. Putting null removes the key, so those values simply do not
        // appear, and values put rejects are skipped by the catch.
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                // 변환할 수 없는 값은 건너뛴다
            }
        }
        return json;
    }


     /**
      * Builds the request map. The push key is sent as-is and also serves as the key for the
      * signature, the fixed "A" goes under pdt, and the country code goes under pdc, which is -1
      * when the locale is not matched.
      */
     public HashMap<Object,Object> buildParams(String appKey, String pushKey){
        HashMap<Object,Object> params = new HashMap<>();
        params.put(FPConstants.getInstance().pak(), appKey);
        params.put(FPConstants.getInstance().psk(), pushKey);
        params.put(FPConstants.getInstance().pti(), buildSignature(appKey));
        params.put(FPConstants.getInstance().pdt(), "A");
        params.put(FPConstants.getInstance().pdc(), getCountryCode());
        return params;
    }


     /**
      * Null or empty input is rejected. Otherwise the input fails if it contains any listed entry
      * as a plain substring; for example, any "&" or ";" anywhere makes it invalid.
      */
     public boolean isValidInput(String stringValue){
        boolean sValid = true;
        if(TextUtils.isEmpty(stringValue))
        {
            return false;
        }

        ArrayList<String> blackList = new ArrayList<String>();
        blackList.add("<!--");          // html comment
        blackList.add("-->");           // html comment
        blackList.add("\"");            // double quote
        blackList.add("'");             // single quote
        blackList.add("(");             // left parenthesis
        blackList.add(")");             // right parenthesis
        blackList.add("  //sValid = sValid.replaceAll(\"\\%)");
        blackList.add("/*");            // block comment
        blackList.add("*/");            // block comment
        blackList.add("+");             // plus sign
        blackList.add(";");             // semicolon
        blackList.add("%00");           // %00
        blackList.add("&");

        for( String blocked : blackList )
        {
            if( stringValue.contains(blocked) )
            {
                sValid = false;
                break;
            }
        }
        return sValid;
    }


     /**
      * Returns the raw comma-joined string that getDtList splits, reading dt first and ddt as the
      * fallback.
      */
     public String getDtValue(){
        if(FPPreferences.init(context).containsKey(FPConstants.getInstance().dt())){
            String dt = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().dt());
            return dt;
        }else{
            String ddt = FPPreferences.init(context).getStringOrEmpty(FPConstants.getInstance().ddt());
            return ddt;

        }
    }

     public String getSdkId() {
        return "3708";
    }

     /**
      * The XML file value is used only as the default, so a stored ti always wins. The file is
      * still parsed on every call, and the result is an empty string when neither source has a
      * value.
      */
     public String getTiFromXml(String appKey){
        String idx = getXmlFileValue(appKey, FPConstants.getInstance().xix(), 4);
        return  FPPreferences.init(context).getString(FPConstants.getInstance().ti(), idx);
    }

     /**
      * Produces a value that changes every minute. The current UTC minute and the ti value, taken
      * from preferences or else from the XML file, are placed into the fis() template, and the
      * text is encrypted with the stored push key as the public key. It returns null if encryption
      * fails, for example when no push key is stored.
      */
     public String buildSignature(String appKey){

        SimpleDateFormat sdfForSignature = new SimpleDateFormat("yyyyMMddHHmm");
        sdfForSignature.setTimeZone(TimeZone.getTimeZone("UTC"));
        String toHashDate = sdfForSignature.format(new Date());
        String idx = getXmlFileValue(appKey, FPConstants.getInstance().xix(), 4);
        // Reads only the plain ti key, with no dti fallback, unlike getTiValue.
        String ti = FPPreferences.init(context).getString(FPConstants.getInstance().ti(), idx);
        String pushKey = getPushKey();
        String signatureText = String.format(FPConstants.getInstance().fis(), ti, toHashDate);
        return initInstance(context).encryptWithPublicKey(pushKey, signatureText);
    }

     /**
      * Decodes publicKeyString from Base64 into an X.509 key. The key and cipher algorithm names
      * come from FPConstants, and the ciphertext is returned as single-line Base64. Any failure,
      * including invalid Base64 or data the cipher refuses, is logged and returns null.
      */
     public String encryptWithPublicKey(String publicKeyString, String data) {
        try {
            byte[] keyBytes = Base64.decode(publicKeyString, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(FPConstants.getInstance().era());
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
            Cipher cipher = Cipher.getInstance(FPConstants.getInstance().erap());
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encryptedData = cipher.doFinal(data.getBytes());
            return Base64.encodeToString(encryptedData, Base64.NO_WRAP);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException |
                 IllegalBlockSizeException | BadPaddingException | InvalidKeySpecException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

     /**
      * Finds the first element named after the package and, among its direct children, the first
      * xak element whose xakatr attribute equals appKey. It then overwrites the text of that
      * element's xix, xtk, xml, xos and xsk children with the matching arguments and returns true.
      * It changes only the in-memory document, so the caller must call writeDocument. It returns
      * false when nothing matches, or when an xak element lacks the attribute and the lookup
      * throws.
      */
     public boolean updateAppNode (String packageName, String appKey, String iImeiValue, String tokenValue, String deviceModel, String apiString, String osVersion, Document doc) {
        try {
            String myAppName = packageName;

            Node node = null;
            // 컬럼 일 경우엔 XML에 현재 운영중인 app_key값이 있는지 확인해서 '있으면' 해당 app_key를 가지고 있는 부모노드에 하위 설정 필요 값들을 모두 setTextContent 해준다
            node = doc.getElementsByTagName(myAppName).item(0);
            if (node != null && myAppName.equals(node.getNodeName())) {

                // 최신 기기정보로 xml파일 받아온 값들 업데이트
                NodeList pElNodes = node.getChildNodes();
                for (int j = 0; j < pElNodes.getLength(); j++) {
                    Node pNode = pElNodes.item(j);
                    if (FPConstants.getInstance().xak().equals(pNode.getNodeName()) && pNode.getAttributes() != null) {

                        FPLogger.d("checkAppkeyAndUpdate", "xml Appkey : " + pNode.getAttributes().getNamedItem(FPConstants.getInstance().xakatr()).getNodeValue());
                        if (pNode.getAttributes().getNamedItem(FPConstants.getInstance().xakatr()).getNodeValue().equals(appKey)) {
                            // 생성되어있는 app_key가 이번 앱키와 같은 경우에는 app_key 하위 노드들 업데이트시켜준다
                            NodeList pElNodes2 = pNode.getChildNodes();
                            for (int k = 0; k < pElNodes2.getLength(); k++) {
                                Node pNode2 = pElNodes2.item(k);
                                if (FPConstants.getInstance().xix().equals(pNode2.getNodeName())) {
                                    pNode2.setTextContent(iImeiValue);
                                } else if (FPConstants.getInstance().xtk().equals(pNode2.getNodeName())) {
                                    pNode2.setTextContent(tokenValue);
                                } else if (FPConstants.getInstance().xml().equals(pNode2.getNodeName())) {
                                    pNode2.setTextContent(deviceModel);
                                } else if (FPConstants.getInstance().xos().equals(pNode2.getNodeName())) {
                                    pNode2.setTextContent(apiString);
                                } else if (FPConstants.getInstance().xsk().equals(pNode2.getNodeName())) {
                                    pNode2.setTextContent(osVersion);
                                }
                            }
                            return true;
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Serialises the document to the file with an identity transform, replacing its contents.
     * Transformer errors are logged and not passed on.
     */
    public void writeDocument(Document doc, File result){
        try{
            DOMSource source = new DOMSource(doc);
            StreamResult xmlResult = new StreamResult(result);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.transform(source, xmlResult);
        } catch(TransformerConfigurationException e){
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

     /**
      * Parses the file held in the xmlFile field, so ensureXmlDir or getXmlFile must run first.
      * Returns null when the file is empty or cannot be parsed.
      */
     public final Document parseXmlDocument(){
        Document doc = null;
        try{
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // File.length() is 0 for a missing file as well, so a file that does not exist also
            // gives null here, without a parse attempt.
            if(xmlFile.length() == 0){
                return null;
            }
            doc = dBuilder.parse(xmlFile);
        } catch (ParserConfigurationException pce) {
            FPLogger.e("ReadFile Error", "", pce);
        } catch (SAXException se) {
            FPLogger.e("ReadFile Error", "", se);
        } catch (IOException ioe) {
            FPLogger.e("ReadFile Error", "", ioe);
        } finally {
            // Returning from finally discards any exception in flight, unchecked ones included,
            // such as a null xmlFile. Callers therefore only ever get a Document or null.
            return doc;
        }
    }

     /**
      * Records idx and token for this package and appKey in the shared XML file. It returns early
      * when file access is disabled, storage permission is missing, or either value is empty. It
      * then writes a new file, adds a package element, adds an app key element, or updates the
      * existing one.
      */
     public void writeXmlNode(String appKey, String idx, String token) {
        try {
            if(!isFileAccessEnabled()) {
                FPLogger.i("setXmlNode", "File Access False.");
                return;
            }
            if(!hasStoragePermission()){
                FPLogger.i("setXmlNode", "Permission Denied.");
                return;
            }

            if(TextUtils.isEmpty(idx)){
                FPLogger.i("setXmlNode", "Idx is null");
                return;
            }

            if(TextUtils.isEmpty(token)){
                FPLogger.i("setXmlNode", "Token is null");
                return;
            }

            FPLogger.e("setXmlNode", "IDX : " + idx + " | Token : " + token);

            // Makes the directory and resets the xmlFile field, which parseXmlDocument reads in
            // the update branches.
            ensureXmlDir();
            String packageName = getPackageName();
            String deviceModel = getDeviceModel();
            String apiVersion = getApiLevelInfo();
            String osVersion = getOsVersion();

            // This local has the same name as the field. getXmlFile returns the File that
            // ensureXmlDir has just assigned, so both point to the same path.
            File xmlFile = getXmlFile();

            // A missing or zero-length file is rebuilt from nothing, because parseXmlDocument
            // would return null for it.
            if (!xmlFile.isFile() || xmlFile.length() == 0) {

                    xmlFile.createNewFile();
                    // FileOutputStream truncates the file on opening, and try-with-resources
                    // closes it even if serialising throws.
                    try (FileOutputStream fosXml = new FileOutputStream(xmlFile)) {
                    XmlSerializer serializer = Xml.newSerializer();
                    StringWriter writer = new StringWriter();
                    serializer.setOutput(writer);
                    // <?xml version="1.0" encoding="UTF-8"?>
                    serializer.startDocument(null, true);
                    // 들여쓰기 하기
                    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                    // 첫번째 시작 태그입니다.
                    serializer.startTag(null, FPConstants.getInstance().xfp());  //루트태그
                    {
                        // The package name becomes an element name. Its dots are legal in XML
                        // names, and later lookups use getElementsByTagName with the same string.
                        serializer.startTag(null, packageName); //packagName
                        serializer.startTag(null, FPConstants.getInstance().xak());   //app_key
                        serializer.attribute("", FPConstants.getInstance().xakatr(), appKey);    //appKey 속성
                        serializer.startTag(null, FPConstants.getInstance().xix());   //ieid
                        // 값 넣기
                        serializer.text(idx);
                        serializer.endTag(null, FPConstants.getInstance().xix());  //ieid
                        serializer.startTag(null, FPConstants.getInstance().xtk());   //token
                        serializer.text(token);
                        serializer.endTag(null, FPConstants.getInstance().xtk());  //token
                        serializer.startTag(null, FPConstants.getInstance().xml());
                        serializer.text(deviceModel);
                        serializer.endTag(null, FPConstants.getInstance().xml());
                        serializer.startTag(null, FPConstants.getInstance().xos());
                        serializer.text(apiVersion);
                        serializer.endTag(null, FPConstants.getInstance().xos());
                        serializer.startTag(null, FPConstants.getInstance().xosn());
                        serializer.text(osVersion);
                        serializer.endTag(null, FPConstants.getInstance().xosn());

                        serializer.endTag(null, FPConstants.getInstance().xak());  //app_key
                        serializer.endTag(null, packageName);
                    } //packagName
                    serializer.endTag(null, FPConstants.getInstance().xfp());
                    serializer.endDocument();
                    //위 경로에 xml문서 쓰기
                    serializer.flush();
                    // The XML is built fully in a StringWriter and written with one call, so the
                    // file only receives a complete document.
                    fosXml.write(writer.toString().getBytes());
                    }
            } else {
                // xml파일 파싱
                Document doc = parseXmlDocument();
                // 패키지 노드 가져오기
                Node node = doc.getElementsByTagName(packageName).item(0);

                // <XML> 노드 1개 새로 생성 필요 ( 처음 사용한 앱인 경우 )
                if (node == null || !packageName.equals(node.getNodeName())) {
                    Node rootNode = doc.getDocumentElement();
                    //루트에 추가할 element 노드들 생성
                    //package name & (imei, token, model, api, os) node 생성
                    Node pElement = doc.createElement(packageName);
                    Element appKeyElement = doc.createElement(FPConstants.getInstance().xak());
                    appKeyElement.setAttribute(FPConstants.getInstance().xakatr(), appKey);

                    Node imeiElement = doc.createElement(FPConstants.getInstance().xix());
                    imeiElement.appendChild(doc.createTextNode(idx));
                    Node tokenElement = doc.createElement(FPConstants.getInstance().xtk());
                    tokenElement.appendChild(doc.createTextNode(token));
                    Node modelElement = doc.createElement(FPConstants.getInstance().xml());
                    modelElement.appendChild(doc.createTextNode(deviceModel));
                    Node apiElement = doc.createElement(FPConstants.getInstance().xos());
                    apiElement.appendChild(doc.createTextNode(apiVersion));
                    Node osElement = doc.createElement(FPConstants.getInstance().xsk());
                    osElement.appendChild(doc.createTextNode(osVersion));
                    appKeyElement.appendChild(imeiElement);
                    appKeyElement.appendChild(tokenElement);
                    appKeyElement.appendChild(modelElement);
                    appKeyElement.appendChild(apiElement);
                    appKeyElement.appendChild(osElement);
                    pElement.appendChild(appKeyElement);
                    // 루트 밑에 생성한 패키지 노드를 추가한다.
                    rootNode.appendChild(pElement);
                    writeDocument(doc, xmlFile);
                }
                // 새로운 app_key 노드 필요 ( app_key를 가진 자식 노드가 하나도 없는 경우 )
                else if (node.getChildNodes().getLength() == 0) {
                    NodeList nlist = doc.getDocumentElement().getElementsByTagName(packageName);
                    Element appKeyElement = doc.createElement(FPConstants.getInstance().xak());
                    appKeyElement.setAttribute(FPConstants.getInstance().xakatr(), appKey);
                    Node imeiElement = doc.createElement(FPConstants.getInstance().xix());
                    imeiElement.appendChild(doc.createTextNode(idx));
                    Node tokenElement = doc.createElement(FPConstants.getInstance().xtk());
                    tokenElement.appendChild(doc.createTextNode(token));
                    Node modelElement = doc.createElement(FPConstants.getInstance().xml());
                    modelElement.appendChild(doc.createTextNode(deviceModel));
                    Node apiElement = doc.createElement(FPConstants.getInstance().xos());
                    apiElement.appendChild(doc.createTextNode(apiVersion));
                    Node osElement = doc.createElement(FPConstants.getInstance().xsk());
                    osElement.appendChild(doc.createTextNode(osVersion));
                    appKeyElement.appendChild(imeiElement);
                    appKeyElement.appendChild(tokenElement);
                    appKeyElement.appendChild(modelElement);
                    appKeyElement.appendChild(apiElement);
                    appKeyElement.appendChild(osElement);
                    nlist.item(0).appendChild(appKeyElement);
                    writeDocument(doc, xmlFile);
                }
                // <XML> 언더의 운영중인 app_key 컬럼 업데이트 필요 ( app_key 노드 업데이트 )
                else {
                    try {
                        // 만약 컬럼 업데이트를 못했을 경우 = 생성되어있는 app_key가 '없는' 경우, 새로운 현재 app_key로 append 필요
                        if (!updateAppNode(packageName, appKey, idx, token, deviceModel, apiVersion, osVersion, doc)) {
                            // 패키지 노드에 새 app_key 노드 append하기
                            NodeList nlist = doc.getDocumentElement().getElementsByTagName(packageName);
                            Element appKeyElement = doc.createElement(FPConstants.getInstance().xak());
                            appKeyElement.setAttribute(FPConstants.getInstance().xakatr(), appKey);
                            Node imeiElement = doc.createElement(FPConstants.getInstance().xix());
                            imeiElement.appendChild(doc.createTextNode(idx));
                            Node tokenElement = doc.createElement(FPConstants.getInstance().xtk());
                            tokenElement.appendChild(doc.createTextNode(token));
                            Node modelElement = doc.createElement(FPConstants.getInstance().xml());
                            modelElement.appendChild(doc.createTextNode(deviceModel));
                            Node apiElement = doc.createElement(FPConstants.getInstance().xos());
                            apiElement.appendChild(doc.createTextNode(apiVersion));
                            Node osElement = doc.createElement(FPConstants.getInstance().xsk());
                            osElement.appendChild(doc.createTextNode(osVersion));
                            appKeyElement.appendChild(imeiElement);
                            appKeyElement.appendChild(tokenElement);
                            appKeyElement.appendChild(modelElement);
                            appKeyElement.appendChild(apiElement);
                            appKeyElement.appendChild(osElement);
                            nlist.item(0).appendChild(appKeyElement);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    // Runs even if a NullPointerException was caught above, so any edits made
                    // before the failure are still saved.
                    writeDocument(doc, xmlFile);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }



    /**
     * Removes the first app key element under this package whose xakatr attribute equals appKey,
     * saves the file and stops. The package element itself stays, even when it is left empty.
     */
    public void deleteXmlNode(String appKey) {
        if(!isFileAccessEnabled()) {
            FPLogger.i("deleteNode", "File Access False.");
            return;
        }
        if(!hasStoragePermission()){
            FPLogger.i("deleteNode", "Permission Denied.");
            return;
        }

        ensureXmlDir();
        String packageName = getPackageName();

        // xml파일 파싱
        Document doc = parseXmlDocument();
        // An empty, missing or unparseable file means there is nothing to delete.
        if(doc == null){
            return;
        }
        Node node = null;
        try {
            node = doc.getElementsByTagName(packageName).item(0);
            if (node != null && packageName.equals(node.getNodeName())) {

                NodeList nChild = node.getChildNodes();
                for (int i = 0; i < nChild.getLength(); i++) {
                    Node pNode = nChild.item(i);
                    if (FPConstants.getInstance().xak().equals(pNode.getNodeName()) && pNode.getAttributes() != null) {
                        if (appKey.equals(pNode.getAttributes().getNamedItem(FPConstants.getInstance().xakatr()).getNodeValue())) {
                            pNode.getParentNode().removeChild(pNode);
                            // Saves to the xmlFile field, which ensureXmlDir set a few lines
                            // earlier.
                            writeDocument(doc, xmlFile);
                            return;
                        }
                    }
                }

            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

     /**
      * When columnName is xpkg(), returns the package element's name. Otherwise it looks through
      * the package element's direct children named APP. Flag 3 returns the xakatr attribute when
      * it equals appKey, confirming the key is present. Flag 4 returns the text of the columnName
      * child inside the APP element whose attribute equals appKey. Any other flag, a failed check
      * or missing data gives an empty string.
      */
     public String getXmlFileValue(String appKey, String columnName, int flag){
        String value = "";
        if(!isFileAccessEnabled()) {
            FPLogger.i("getFileValue", "File Access False.");
            return "";
        }
        if(!hasStoragePermission()){
            FPLogger.i("getFileValue", "Permission Denied.");
            return "";
        }

        ensureXmlDir();
        String packageName = getPackageName();
        // xml파일 파싱
        Document doc = parseXmlDocument();
        if(doc == null){
            return "";
        }
        Node node = null;
        try {
            node = doc.getElementsByTagName(packageName).item(0);

            if (columnName.equals(FPConstants.getInstance().xpkg())) {
                if (node != null) {
                    value = node.getNodeName();
                }
            } else {
                if (node != null && packageName.equals(node.getNodeName())) {

                    NodeList nodeList = node.getChildNodes();
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node pNode = nodeList.item(i);
                        if ("APP".equals(pNode.getNodeName())) {
                            if (flag == 3) {
                                if (pNode.getAttributes() != null) {
                                    if (appKey.equals(pNode.getAttributes().getNamedItem(FPConstants.getInstance().xakatr()).getNodeValue())) {
                                        value = pNode.getAttributes().getNamedItem(FPConstants.getInstance().xakatr()).getNodeValue();
                                        // This break leaves the outer loop, so flag 3 stops at the
                                        // first matching element.
                                        break;
                                    }
                                }
                            } else {
                                NodeList pElNodes = pNode.getChildNodes();
                                for (int j = 0; j < pElNodes.getLength(); j++) {
                                    Node pNode2 = pElNodes.item(j);
                                    if (pNode2.getTextContent() != null) {
                                        if (columnName.equals(pNode2.getNodeName())) {
                                            if (flag == 4 && appKey.equals(pNode.getAttributes().getNamedItem(FPConstants.getInstance().xakatr()).getNodeValue())) {
                                                value = pNode2.getTextContent();
                                                // This break leaves only the inner loop. The outer
                                                // loop goes on, so a later APP element with the same
                                                // appKey would overwrite value.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Below API 23, storage permissions are granted at install, so the result is true. From API 30
     * only all-files access counts. In between, both the read and the write runtime permissions
     * must be granted.
     */
    public boolean hasStoragePermission(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }

        // android 11
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            return Environment.isExternalStorageManager();
        }

        int readPermissionStatus = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermissionStatus = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return readPermissionStatus == PackageManager.PERMISSION_GRANTED
                && writePermissionStatus == PackageManager.PERMISSION_GRANTED;
    }

     /**
      * Returns the literal string "null" instead of null, so it can always be used as an XML
      * element name and compared with equals.
      */
     public String getPackageName(){
        String packageName = context.getPackageName();
        if(packageName == null) packageName = "null";
        return packageName;
    }

    /**
     * Creates the File only on first use. ensureXmlDir replaces it with a fresh File for the same
     * path.
     */
    public final File getXmlFile(){
        if(xmlFile == null){
            xmlFile = new File(xmlFilePath);
        }
        return xmlFile;
    }

    /**
     * Reads a static switch in FPConstants. Every XML routine checks it before touching the file.
     */
    public boolean isFileAccessEnabled(){
        return FPConstants.fileAccessEnabled;
    }

    /**
     * mkdir creates only the last directory level, and its result is ignored. xmlFile is
     * reassigned even if the directory could not be made, and the failure then shows up later when
     * the file is read or written.
     */
    public final void ensureXmlDir(){
        File rootFile = new File(directoryPath);
        if(!rootFile.exists()){
            rootFile.mkdir();
        }
        xmlFile = new File(xmlFilePath);
    }


}
