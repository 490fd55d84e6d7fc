/*
 * Gathers version and app-id data for update checks. The bundled SDK version is read off the main
 * thread from a JSON asset and handed to a listener on the UI thread. The app id comes from
 * manifest meta-data, and the APK version comes from PackageManager. checkNewPackage compares one
 * of these versions with the server's version string and reports through a listener whether a new
 * package exists.
 */
package com.evdelix.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.evdelix.CommonListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageInfoUtil {
    private static final String DL_APPID="DL_APPID";

    /**
     * 获取当前dalan_chameleon的版本号，用于更新检测
     */
    public static void getEvdelixVersion(final Context context, final CommonListener<String> listener){
        // doInBackground reads the whole asset into memory, or returns "" if it can't be opened or
        // read. onPostExecute then parses it and passes SDK_VERSION to the listener, or "" when
        // the text isn't JSON or lacks that key, so the listener is called once either way.
        AsyncTask<Object, Void,String> task= new AsyncTask<Object , Void, String >() {
            @Override
            protected String doInBackground(Object[] objects) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    InputStream channel_info_in = context.getResources().getAssets().open("evdelix_chameleon/sdk_config.json");
                    int len;
                    byte buf[] = new byte[1024];
                    try {
                        while ((len = channel_info_in.read(buf)) != -1)
                            out.write(buf, 0, len);
                    } finally {
                        channel_info_in.close();
                    }
                    return new String(out.toByteArray());
                }catch (IOException e){
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String s) {
                Log.e("_update_","onPostExecute: "+s);
                try {
                    JSONObject obj=new JSONObject(s);
                    Log.e("_update_","CUR_SDK_VERSION:"+obj.getString("SDK_VERSION"));
                    listener.result(obj.getString("SDK_VERSION"));
                } catch (JSONException e) {
                    listener.result("");
                }
            }
        };
        task.execute();
    }

    public static String getEvdelixAppId(Context context){
        String tagValue = "";
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // A missing meta-data bundle and a missing DL_APPID key both give "". Any value type
            // is turned into text through toString, so a numeric id written in the manifest also
            // works.
            tagValue = applicationInfo.metaData != null && applicationInfo.metaData.get(DL_APPID) != null
                    ? applicationInfo.metaData.get(DL_APPID).toString()
                    : "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return tagValue;
        }
        return tagValue;
    }

    /**
     * 获取 apk version info
     */
    private static String getApkVersion(Context context){
        PackageManager manager = context.getPackageManager();
        String versionName = "";
        try{
            // Flags 0 are enough here because only versionName is read. If the package lookup
            // fails, "" is returned.
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName=info.versionName;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return versionName;
    }

    public static void checkNewPackage(Context context, boolean isEvdelixUpdate, final String newVer, final CommonListener hasNewPackageListener){
        if(isEvdelixUpdate){
            getEvdelixVersion(context, new CommonListener() {
                @Override
                public void result(Object obj) {
                    // An empty version means the asset couldn't be read or parsed, and this counts
                    // as a new package. Otherwise any string difference, such as "1.2.0" against
                    // "1.3.0", counts as new; versions aren't ordered, so an older server version
                    // also reports true.
                    if(((String) obj).isEmpty())
                        hasNewPackageListener.result(true);
                    else
                        hasNewPackageListener.result(!obj.equals(newVer));
                }
            });
        }else{
            // This is a plain inequality against the installed versionName, and the result is
            // delivered synchronously, unlike the asynchronous branch above.
            hasNewPackageListener.result(!getApkVersion(context).equals(newVer));
        }
    }
}
