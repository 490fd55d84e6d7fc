/*
 * Checks a server for a newer build of the app and offers it in an UpdateDialog. checkUpdate calls
 * its listener at once, then records the storage permission and the installed version and posts
 * them to the update endpoint. On success it stores the answer in updateRequestResult and runs
 * canUpdate: if an update applies, initDownloadManager probes whether the download URL honours
 * byte ranges and then shows the dialog; otherwise the download directories are emptied.
 * showUpdate reads the same stored state, so it can only offer an update after checkUpdate's
 * request has returned. It adds a task to taskListener, and initDownloadManager calls
 * taskListener.result once the dialog is shown.
 */
package com.evdelix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evdelix.download.dbcontrol.FileHelper;
import com.evdelix.interfaces.IUpdateApi;
import com.evdelix.interfaces.TaskQueueListener;
import com.evdelix.union.dl_common.common.RequestManager;
import com.evdelix.union.dl_common.common.UnionSdkInfo;
import com.evdelix.union.dl_common.network.interfaces.HttpCallback;
import com.evdelix.union.dl_common.utils.LogUtil;
import com.evdelix.utils.PreferenceUtil;
import com.evdelix.view.UpdateDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class UpdateApi2 implements IUpdateApi {

  private int packageVersionCode = 0;
  private String packageVersionName = "";
  private UpdateDialog updateDialog;
  private JSONObject updateRequestResult = null;
  /**
   * Holds the callback from showUpdate. initDownloadManager calls its result after the dialog
   * appears.
   */
  private TaskQueueListener taskListener = new TaskQueueListener();//任务队列

  private boolean hasStoragePermission = false;

  @Override
  public void checkUpdate(final Activity activity, final CommonListener initListener) {
    // The caller is answered before any network work, so its flow never waits on the update check.
    initListener.result(null);
    // Before Android M the permission is granted at install, so it counts as held.
    hasStoragePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

    //获取版本信息
    try {
      // If the lookup fails, the code stays 0 and the name stays empty, so any server version
      // above 0 counts as new.
      PackageInfo p = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
      packageVersionCode = p.versionCode;
      packageVersionName = p.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    //拉取调度接口
    HashMap<String, Object> verify = new HashMap<>();
    verify.put("game_channel_id", UnionSdkInfo.getInstance().getGameChannelId());
    verify.put("package_version_name", packageVersionName);
    verify.put("package_version_code", String.valueOf(packageVersionCode));
    // onFail does nothing, so updateRequestResult stays null and canUpdate keeps returning false.
    RequestManager.request("https://sdk.example/v1/zgx/sdkVersionUpdateInfo", verify, new HttpCallback<JSONObject>() {
      @Override
      public void onSuccess(final JSONObject result) {
        Log.e("_update_", "===>\n" + result.toString());
        updateRequestResult = result;
        //首次安装或更新前没有清除下载文件，则清除文件
        if (canUpdate(activity, true)) {
          initDownloadManager(activity, result);
        } else {
          clearDownloadDir(activity);
        }
      }

      @Override
      public void onFail(int code, String message) {

      }
    });
  }

  /**
   * 是否需要更新
   *
   */
  private boolean canUpdate(Activity activity, boolean tips) {
    if (!hasStoragePermission) {
      if (tips) Toast.makeText(activity, "请打开存储权限，否则无法执行更新操作", Toast.LENGTH_LONG).show();
      return false;
    }
    if (updateRequestResult == null) return false;
    // A missing update_level reads as OFF, which blocks the update.
    int updateLevel = updateRequestResult.optInt("update_level", DLConstants.UpdateLevel.OFF.value);
    String versionCode = updateRequestResult.optString("version_code");
    String pkgUrl = updateRequestResult.optString("pkg_url");
    String fileMd5 = updateRequestResult.optString("file_md5");
    String versionName = updateRequestResult.optString("version_name");

    boolean isOFF = false;//关闭更新
    boolean isIgnoreThisVersion = false;//忽略这个版本
    boolean isNewVersion;//发布版本号高于正在使用的版本号
    if (updateLevel == DLConstants.UpdateLevel.OFF.value) {
      isOFF = true;
    } else if (updateLevel == DLConstants.UpdateLevel.NEW_VERSION.value) {
      // At NEW_VERSION level, a version_code equal to the stored TMP_LOCAL_VERSION is treated as
      // skipped.
      isIgnoreThisVersion = versionCode.equals(PreferenceUtil.getString(activity, "TMP_LOCAL_VERSION"));
    }
    // Only a higher version counts as new. An unparsable version_code gives -1, which is below any
    // installed code of 0 or more, so no update is offered.
    isNewVersion = getIntValueFromString(versionCode, -1) > packageVersionCode;
    /**
     * 需要更新
     * 1、服务器开启更新
     * 2、不忽略此版本
     * 3、是否是新版本
     */
    if (isOFF
        || isIgnoreThisVersion
        || !isNewVersion
        || TextUtils.isEmpty(pkgUrl)
        || TextUtils.isEmpty(fileMd5)
        || TextUtils.isEmpty(versionCode)
        || TextUtils.isEmpty(versionName)) {
      if (!isNewVersion) LogUtil.e("_update_:下发版本不高于已安装版本");
      return false;
    }
    return true;
  }

  /**
   * Returns the parsed int, or defValue when value is null or not a number, so "12" gives 12 and
   * "abc" gives defValue.
   */
  private int getIntValueFromString(String value, int defValue) {
    try {
      return Integer.valueOf(value);
    } catch (Exception e) {
      return defValue;
    }
  }

  /**
   * 首次安装或更新前没有清除下载文件，则清除文件
   */
  private void clearDownloadDir(Activity activity) {
    File updateDir = new File(FileHelper.getFileDefaultPath());
    File tmpUpdateDir = new File(FileHelper.getTempDirPath());
    LogUtil.e(FileHelper.getFileDefaultPath() + "==>" + updateDir.exists());
    LogUtil.e(FileHelper.getTempDirPath() + "==>" + tmpUpdateDir.exists());
    // Only entries directly inside each directory are deleted. A non-empty subdirectory fails to
    // delete and stays.
    if (updateDir.exists() && updateDir.isDirectory()) {
      File[] apkList = updateDir.listFiles();
      if (apkList != null && apkList.length != 0) {
        for (File deleteFile : apkList) {
          deleteFile.delete();
        }
      }
    }
    if (tmpUpdateDir.exists() && tmpUpdateDir.isDirectory()) {
      File[] tmpApkList = tmpUpdateDir.listFiles();
      if (tmpApkList != null && tmpApkList.length != 0) {
        for (File deleteFile : tmpApkList) {
          deleteFile.delete();
        }
      }
    }
  }

  @Override
  public void showUpdate(Activity activity, final CommonListener loginListener) {
    // No toast here. When no update applies, the listener continues at once.
    if (canUpdate(activity, false)) {
      taskListener.addTask(new CommonListener<JSONObject>() {
        @Override
        public void result(JSONObject jsonObject) {
          // If updateDialog is still null when the task runs, loginListener is not called from
          // here.
          if (updateDialog != null) {
            if (updateDialog.isShowing()) {
              // While the dialog is open, the listener waits until the user dismisses it.
              updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                  loginListener.result(null);
                }
              });
            } else {
              loginListener.result(null);
            }
          }
        }
      });
    } else {
      loginListener.result(null);
    }
  }

  @Override
  public void onDestroy(Context activity) {
    if (updateDialog != null) updateDialog.onActivityDestroy();
  }

  /**
   * 开始下载
   *
   */
  private void initDownloadManager(final Activity activity, final JSONObject updateRequestResult) {
    // A missing or empty pkg_url means no probe and no dialog.
    if (updateRequestResult == null) return;
    final String pkg_url = updateRequestResult.optString("pkg_url");
    if (TextUtils.isEmpty(pkg_url)) return;

    //模拟请求下载，添加任务队列
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... voids) {
        try {
          URL url = new URL(pkg_url);
          HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
          // Asks for only the first 20 bytes. A server that honours Range reports a length of
          // exactly 20, while one that ignores it reports the full file size, such as 5242880 for
          // a 5 MB file, so resuming is marked unsupported.
          httpConnection.setRequestProperty("Range", "bytes=" + 0 + "-" + 19);
          boolean isSupportBreakPoint = httpConnection.getContentLength() == 20;
          httpConnection.disconnect();
          return isSupportBreakPoint;
        } catch (Exception e) {
          // Any network error falls through to false, so the dialog still shows but without
          // resume.
          e.printStackTrace();
        }
        return false;
      }

      @Override
      protected void onPostExecute(Boolean isSupportBreakPoint) {
        super.onPostExecute(isSupportBreakPoint);
        LogUtil.e("_update_===>\nisSupportBreakPoint：" + isSupportBreakPoint);

        // onPostExecute runs on the main thread, so the dialog is built and shown there, unless the
        // activity was closed while the check ran.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        updateDialog = new UpdateDialog(activity, updateRequestResult, isSupportBreakPoint);
        updateDialog.show();
        // Runs only after the dialog is shown, so work waiting on taskListener sees updateDialog
        // set.
        taskListener.result(updateRequestResult);
      }
    }.execute();
  }


}
