/*
 * Requests Android runtime permissions and sends each result to a callback. Each request method
 * first checks its permissions with checkPermission and calls onPermissionSuccess at once if they
 * are granted. Otherwise requestPermission stores the callback in a map keyed by request code and
 * asks the system. The host activity must forward its permission result to
 * onRequestPermissionsResult here, which finds the callback by code and calls success or fail.
 * Callbacks stay in the map after use and are replaced when the same code is requested again.
 */
package com.evdelix.union.dl_base.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.evdelix.union.dl_common.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 权限辅助类
 */
public class PermissionTools {
    private static PermissionTools mInstance;

    private PermissionTools() {

    }

    /**
     * Creation happens under the class lock, so every caller receives the same single instance.
     */
    public static PermissionTools getInstance() {
        synchronized (PermissionTools.class) {
            if (mInstance == null) {
                mInstance = new PermissionTools();
            }
        }

        return mInstance;
    }

    /**
     * Holds one callback per request code. A second request with the same code before the first
     * result arrives replaces the earlier callback, so only the latest one is notified.
     */
    private Map<Integer, IPermissionCallback> mCallbacks = new HashMap<>();

    /**
     * A caller-chosen code passed to requestPermission that equals one of these is handled by that
     * code's case. For example, GPS_REQUEST_CODE needs two granted results, not one.
     */
    private static final int READ_PHONE_REQUEST_CODE = 555542168;
    private static final int GPS_REQUEST_CODE = 555542169;
    private static final int STORAGE_REQUEST_CODE = 555542170;

    /**
     * 动态申请读取手机状态权限
     */
    public void requestReadPhonePermission(Activity activity, IPermissionCallback permissionCallback) {
        // The callback is invoked directly when the permission is already granted, so it must not
        // be null.
        if (!checkPermission(activity, Manifest.permission.READ_PHONE_STATE)) {
            requestPermission(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_REQUEST_CODE, permissionCallback);
        } else {
            permissionCallback.onPermissionSuccess();
        }
    }

    /**
     * 动态申请读写文件权限
     */
    public void requestStoragePermission(Activity activity, IPermissionCallback permissionCallback) {
        // Both storage permissions must already be granted to skip the request. If either is
        // missing, both are requested again.
        if (checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permissionCallback.onPermissionSuccess();
        } else {
            requestPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE, permissionCallback);
        }
    }

    /**
     * 动态申请GPS权限
     */
    public void requestGpsPermission(Activity activity, IPermissionCallback permissionCallback) {
        if (checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                && checkPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissionCallback.onPermissionSuccess();
        } else {
            requestPermission(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, GPS_REQUEST_CODE, permissionCallback);
        }
    }


    /**
     * 请求指定权限
     *
     * @param activity           请求权限的Activity
     * @param permissions        需要申请的权限
     * @param requestCode        权限请求码
     * @param permissionCallback 请求后返回结果的回调
     */
    public void requestPermission(Activity activity, String[] permissions, int requestCode,
                                  IPermissionCallback permissionCallback) {
        // The callback is stored before the system request, so it is already in the map when the
        // result comes back.
        mCallbacks.put(requestCode, permissionCallback);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }


    /**
     * 检测权限是否开启
     *
     * @return true：已开启，false：未开启
     */
    public boolean checkPermission(Activity activity, String permissionName) {
        int perCode = ActivityCompat.checkSelfPermission(activity, permissionName);
        return perCode == PackageManager.PERMISSION_GRANTED;
    }


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.d("onRequestPermissionsResult");

        // The three codes above, and any code passed to requestPermission directly, reach the
        // callback stored under that code.
        switch (requestCode) {
            // Only the first result is checked. An empty grantResults array, as when the request
            // is interrupted, counts as a failure.
            case READ_PHONE_REQUEST_CODE:
                IPermissionCallback imeiPermissionCallback = mCallbacks.get(READ_PHONE_REQUEST_CODE);
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (imeiPermissionCallback != null) {
                        imeiPermissionCallback.onPermissionSuccess();
                    }
                } else {
                    if (imeiPermissionCallback != null) {
                        imeiPermissionCallback.onPermissionFail();
                    }
                }

                break;
            case GPS_REQUEST_CODE:
                IPermissionCallback gpsPermissionCallback = mCallbacks.get(GPS_REQUEST_CODE);
                // Coarse and fine location must both be granted, as the check before the request
                // asks.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    if (gpsPermissionCallback != null) {
                        gpsPermissionCallback.onPermissionSuccess();
                    }
                } else {
                    if (gpsPermissionCallback != null) {
                        gpsPermissionCallback.onPermissionFail();
                    }
                }

                break;
            case STORAGE_REQUEST_CODE:
                IPermissionCallback storagePermissionCallback = mCallbacks.get(STORAGE_REQUEST_CODE);
                // Only grantResults[0] decides the outcome, and it belongs to the write permission
                // because of the order at 622. Write granted with read denied gives success.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (storagePermissionCallback != null) {
                        storagePermissionCallback.onPermissionSuccess();
                    }
                } else {
                    if (storagePermissionCallback != null) {
                        storagePermissionCallback.onPermissionFail();
                    }
                }

                break;
            // Any other code uses the first result only. If no callback was stored for that code,
            // the result is ignored.
            default:
                IPermissionCallback permissionCallback = mCallbacks.get(requestCode);
                if (permissionCallback != null) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        permissionCallback.onPermissionSuccess();
                    } else {
                        permissionCallback.onPermissionFail();
                    }
                }
                break;
        }
    }
}
