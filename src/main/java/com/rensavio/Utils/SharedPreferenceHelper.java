/*
 * Stores and reads app state as key/value pairs in one private SharedPreferences file, through
 * typed static setters and getters that open that file on each call. The named helpers for login,
 * connection start time, selected server, flag and country, current service and latest news id
 * wrap those typed calls, each with a fixed key. Login state counts as present only while both
 * credential keys hold values. getConnectionTime measures from the time saved by
 * setConnectionTime; if that was never called, it shows about zero.
 */
package com.rensavio.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 *
 * @description Access to shared preferences of the application
 *
 */
public class SharedPreferenceHelper {
    /**
     * Every helper reads and writes this one private file.
     */
    private static final String PREF_FILE = "PREF";

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a get
     * right after this sees the new value; passing null removes the key.
     */
    public static void setSharedPreferenceString(Context parent, String key, String input_text) {
        SharedPreferences pref = parent.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, input_text);
        editor.apply();
    }

    public static void setSharedPreferenceInt(Context parent, String key, int input_int) {
        SharedPreferences pref = parent.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, input_int);
        editor.apply();
    }

    public static void setSharedPreferenceBoolean(Context parent, String key, boolean value) {
        SharedPreferences pref = parent.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Returns default_text when the key is absent, which includes keys cleared by writing null.
     */
    public static String getSharedPreferenceString(Context parent, String key, String default_text) {
        SharedPreferences pref = parent.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return pref.getString(key, default_text);
    }

    public static int getSharedPreferenceInt(Context parent, String key, int default_int) {
        SharedPreferences pref = parent.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return pref.getInt(key, default_int);
    }

    public static boolean getSharedPreferenceBoolean(Context parent, String key, boolean default_value) {
        SharedPreferences pref = parent.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return pref.getBoolean(key, default_value);
    }
    /**
     * Always returns true; after this, isLoggedIn is true if both values are non-null.
     */
    public static boolean setLoggedIn(Context parent, String username, String password) {
        setSharedPreferenceString(parent, "USERNAME", username);
        setSharedPreferenceString(parent, "PASSWORD", password);
        return true;
    }
    /**
     * Writing null removes each key, so isLoggedIn turns false and getCurrentServiceLowercase
     * falls back to its default.
     */
    public static boolean setLoggedOut(Context parent) {
        setSharedPreferenceString(parent, "USERNAME", null);
        setSharedPreferenceString(parent, "PASSWORD", null);
        setSharedPreferenceString(parent, "LAST_SERVICE", null);
        return true;
    }
    /**
     * If either key is missing, the user counts as logged out.
     */
    public static boolean isLoggedIn(Context parent) {
        String username = SharedPreferenceHelper.getSharedPreferenceString(parent, "USERNAME", null);
        String password = SharedPreferenceHelper.getSharedPreferenceString(parent, "PASSWORD", null);
        return username != null && password != null;
    }
    /**
     * Saves the current wall-clock time as text at second precision, in the default time zone;
     * getConnectionTime parses it back with the same pattern and zone.
     */
    public static void setConnectionTime(Context parent){
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        String date = format.format(new Date());
        setSharedPreferenceString(parent, "CONNECTION_TIME", date);
    }
    public static String getConnectionTime(Context parent){
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        String today = format.format(new Date());
        // "0" means no start time was saved; the current time, formatted and reparsed, is then
        // used as the start, so the result is about 00:00:00.
        String date = getSharedPreferenceString(parent, "CONNECTION_TIME", "0");
        SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date d1 = new Date();
        try {
            if(date.equals("0")){
                d1 = dateFormat.parse(today);
            }
            else{
                d1 = dateFormat.parse(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Hours are not wrapped at 24, and minutes and seconds are the remainders after the larger
        // units. For example, a diff of 3,725,000 ms gives 1 hour, 62 minus 60 = 2 minutes and
        // 3725 minus 3720 = 5 seconds, shown as "01:02:05".
        long diff = new Date().getTime() - d1.getTime();
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(diff),
                (TimeUnit.MILLISECONDS.toMinutes(diff) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff))),
                (TimeUnit.MILLISECONDS.toSeconds(diff) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff))));
    }
    public static void setSelectedServer(Context parent, int id){
        SharedPreferenceHelper.setSharedPreferenceInt(parent, "LAST_COUNTRY_ID", id);
    }
    public static int getSelectedServer(Context parent){
        // -1 means no server has been saved.
        return SharedPreferenceHelper.getSharedPreferenceInt(parent, "LAST_COUNTRY_ID", -1);
    }
    public static String getSelectedFlag(Context parent){
       return SharedPreferenceHelper.getSharedPreferenceString(parent, "LAST_FLAG", "");
    }
    public static void setSelectedFlag(Context parent, String url){
        SharedPreferenceHelper.setSharedPreferenceString(parent, "LAST_FLAG", url);
    }
    public static void setCurrentService(Context parent, String service){
        SharedPreferenceHelper.setSharedPreferenceString(parent, "LAST_SERVICE", service);
    }
    public static String getCurrentService(Context parent){
        return SharedPreferenceHelper.getSharedPreferenceString(parent, "LAST_SERVICE", "");
    }
    public static String getCurrentServiceLowercase(Context parent){
        // Unlike getCurrentService, an unset key gives "Cisco", returned as "cisco"; a stored
        // empty string stays empty.
        return SharedPreferenceHelper.getSharedPreferenceString(parent, "LAST_SERVICE", "Cisco").toLowerCase();
    }
    public static void setSelectedCountry(Context parent, String name){
        SharedPreferenceHelper.setSharedPreferenceString(parent, "LAST_COUNTRY", name);
    }
    public static String getSelectedCountry(Context parent){
        return SharedPreferenceHelper.getSharedPreferenceString(parent, "LAST_COUNTRY", "");
    }
    public static int getLatestNewsID(Context parent){
        // Returns 0 when no news id has been saved.
        return SharedPreferenceHelper.getSharedPreferenceInt(parent, "LAST_NEWS", 0);
    }
    public static void setLatestNewsID(Context parent, int id){
        SharedPreferenceHelper.setSharedPreferenceInt(parent, "LAST_NEWS", id);
    }
}
