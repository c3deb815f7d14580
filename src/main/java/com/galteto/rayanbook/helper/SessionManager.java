/*
 * Keeps the app's session and settings flags in a SecurePreferences store named RayanBook, and
 * clears the local database tables on logout. Each setter writes one key and commits at once, and
 * each getter reads the same key with a fixed default when nothing has been stored, so a getter
 * and its setter must keep matching key strings. logOutUser combines both sides: it resets the
 * login and sync flags, then removes the stored user and every row of the address, transaction,
 * cart, book, support and download tables.
 */
package com.galteto.rayanbook.helper;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.galteto.rayanbook.DBOs.AdressesTable;
import com.galteto.rayanbook.DBOs.CartTable;
import com.galteto.rayanbook.DBOs.DownloadTable;
import com.galteto.rayanbook.DBOs.MyBooks;
import com.galteto.rayanbook.DBOs.SupportTable;
import com.galteto.rayanbook.DBOs.TransactionsTable;
import com.galteto.rayanbook.DBOs.User_Table;

import java.lang.ref.WeakReference;

public class SessionManager {


    public SecurePreferences preferences;

    /**
     * The weak reference is dereferenced only here, so the context it holds must still be alive
     * when the manager is built; the store is assigned once and not refreshed afterwards.
     */
    public SessionManager(WeakReference<Context> contextWeakReference) {
        preferences = SecurePreferences.getInstance(contextWeakReference.get(), "RayanBook");

    }

    public void setLogin(boolean isLoggedIn) {
        preferences.putBoolean("isLoggedIn", isLoggedIn);
        // commit changes
        preferences.commit();
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean("isLoggedIn", false);
    }


    /**
     * Flags are cleared before the tables. Only a single User_Table row is fetched and deleted,
     * with a null check for when none exists, while the six Delete calls empty their tables
     * outright. Other keys such as language, FCM id and storage path keep their values.
     */
    public void logOutUser() {
        setLogin(false);
        User_Table user_table  =  new Select().from(User_Table.class).executeSingle();
        if(user_table != null)
            user_table.delete();
        setIsSyncing(false);
        new Delete().from(AdressesTable.class).execute();
        new Delete().from(TransactionsTable.class).execute();
        new Delete().from(CartTable.class).execute();
        new Delete().from(MyBooks.class).execute();
        new Delete().from(SupportTable.class).execute();
        new Delete().from(DownloadTable.class).execute();

    }

    /**
     * First-time flags default to true, so a fresh install reads true until the matching setter
     * stores false.
     */
    public boolean getStoreFirstTime() {
        return preferences.getBoolean("storeFirstTime", true);
    }

    public void setStoreFirstTime(boolean storeFirstTime) {
        preferences.putBoolean("storeFirstTime", storeFirstTime);
        preferences.commit();
    }

    public boolean getDetailFirstTime() {
        return preferences.getBoolean("detailFirstTime", true);
    }

    public void setDetailFirstTime(boolean detailFirstTime) {
        preferences.putBoolean("detailFirstTime", detailFirstTime);
        preferences.commit();
    }

    /**
     * Numeric values default to 0, except render quality, which reads 2 when never set.
     */
    public int getDownloadid() {
        return preferences.getInt("Downloadid", 0);
    }

    public void setDownloadid(Integer Downloadid) {
        preferences.putInt("Downloadid", Downloadid);
        preferences.commit();
    }

    public boolean getSoundEnabled() {
        return preferences.getBoolean("SoundEnabled", true);
    }

    public void setSoundEnabled(boolean SoundEnabled) {
        preferences.putBoolean("SoundEnabled", SoundEnabled);
        preferences.commit();
    }

    public boolean getEbookEnabled() {
        return preferences.getBoolean("ebooks_enabled", true);
    }

    public void setEbookEnabled(boolean ebookEnabled) {
        preferences.putBoolean("ebooks_enabled", ebookEnabled);
        preferences.commit();
    }

    public boolean getCurlEnabled() {
        return preferences.getBoolean("curlEnabled", true);
    }

    public void setCurlEnabled(boolean CurlEnable) {
        preferences.putBoolean("curlEnabled", CurlEnable);
        preferences.commit();
    }

    /**
     * An unset string reads as an empty string here and for suggestions and storage path, and as
     * "-" for the FCM id, temporary phone number and main category id.
     */
    public String getCurrentBasketJSON() {
        return preferences.getString("current_basket_json", "");
    }

    public void setCurrentBasketJson(String currentBasketJson) {
        preferences.putString("current_basket_json", currentBasketJson);
        preferences.commit();
    }

    public int getRenderQuality() {
        return preferences.getInt("renderquality", 2);
    }

    public void setRenderQuality(Integer renderquality) {
        preferences.putInt("renderquality", renderquality);
        preferences.commit();
    }

    public String getSuggestionsList() {
        return preferences.getString("suggestions_list", "");
    }

    public void setSuggestionsList(String suggestions_list) {
        preferences.putString("suggestions_list", suggestions_list);
        preferences.commit();
    }

    public int getTrimMemoryCount() {
        return preferences.getInt("trimMemoryCount", 0);
    }

    public void setTrimMemoryCount(Integer trimMemoryCount) {
        preferences.putInt("trimMemoryCount", trimMemoryCount);
        preferences.commit();
    }

    public String getFcmId() {
        return preferences.getString("fcm_id", "-");
    }

    public void setFcmId(String fcm_id) {
        preferences.putString("fcm_id", fcm_id);
        preferences.commit();
    }

    public String getTempPhoneNumber() {
        return preferences.getString("tempPHONEnumber", "-");
    }

    public void setTempPhoneNumber(String tempPHONEnumber) {
        preferences.putString("tempPHONEnumber", tempPHONEnumber);
        preferences.commit();
    }

    /**
     * isDownloading defaults to false and, unlike sync, is not reset by logOutUser.
     */
    public boolean getDownloading() {
        return preferences.getBoolean("isDownloading", false);
    }

    public void setDownloading(boolean isDownloading) {
        preferences.putBoolean("isDownloading", isDownloading);
        preferences.commit();
    }

    public boolean getIntroFirstTime() {
        return preferences.getBoolean("introFirstTime", true);
    }

    public void setIntroFirstTime(boolean introFirstTime) {
        preferences.putBoolean("introFirstTime", introFirstTime);
        preferences.commit();
    }

    /**
     * Language defaults to "fa" until setLang stores another code.
     */
    public String getLang() {
        return preferences.getString("language", "fa");
    }

    public void setLang(String lang) {
        preferences.putString("language", lang);
        preferences.commit();
    }

    /**
     * The sync flag is also forced to false by logOutUser, so after logout it reads false even if
     * a sync had set it.
     */
    public boolean getIsSyncing() {
        return preferences.getBoolean("sync", false);
    }

    public void setIsSyncing(boolean sync) {
        preferences.putBoolean("sync", sync);
        preferences.commit();
    }

    public String getMainCatId() {
        return preferences.getString("MainCatId", "-");
    }

    public void setMainCatId(String MainCatId) {
        preferences.putString("MainCatId", MainCatId);
        preferences.commit();
    }

    /**
     * storage_address is the key even though the methods speak of a path; an empty string means no
     * path has been stored.
     */
    public String getStoragePath() {
        return preferences.getString("storage_address", "");
    }

    public void setStoragePath(String storagePath) {
        preferences.putString("storage_address", storagePath);
        preferences.commit();
    }

}
