/*
 * Shows an update prompt whose description page loads in a WebView and whose button downloads and
 * installs a new APK. The constructor reads md5, URL, level and version from the JSON and binds to
 * a download service; the install button works only after the binding delivers a DownLoadManager.
 * The downloaded file is named after its MD5 and checked against it before install, and it is
 * deleted on mismatch. The FOCUS level hides cancel and blocks closing, and dismissing a
 * NEW_VERSION prompt saves its version. The host calls onActivityDestroy to unbind.
 */
package com.evdelix.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelix.DLConstants;
import com.evdelix.UpdateNotificationManager;
import com.evdelix.download.DownLoadListener;
import com.evdelix.download.DownLoadManager;
import com.evdelix.download.DownLoadService;
import com.evdelix.download.dbcontrol.FileHelper;
import com.evdelix.download.dbcontrol.bean.SQLDownLoadInfo;
import com.evdelix.union.dl_common.utils.LogUtil;
import com.evdelix.utils.ApkUtil;
import com.evdelix.utils.MD5;
import com.evdelix.utils.PackageInfoUtil;
import com.evdelix.utils.PreferenceUtil;

import java.io.File;

import org.json.JSONObject;

public class UpdateDialog extends Dialog implements View.OnClickListener{
    private Activity activity;
    private View tvCancel;
    private TextView install;
    private DownLoadManager manager;
    private UpdateNotificationManager updateNotificationManager;
    /**
     * Version from the server JSON, saved in dismiss for NEW_VERSION prompts.
     */
    private String tmpVersionCode="";

    /**
     * fileMd5 serves both as the download task id and as part of the stored file name.
     */
    private String fileMd5="",pkgUrl="",fileName="";
    /**
     * Stays -1 only until the constructor runs; optInt gives 0 when update_level is absent.
     */
    private int updateLevel=-1;

    private ServiceConnection serviceConnection;

    /**
     * The context is expected to be an Activity, because activity is set only by initContext and
     * bindService below goes through it.
     */
    public UpdateDialog(final Context context, JSONObject content, Boolean isSupportBreakPoint) {
        super(context);
        initContext(context);
        fileMd5=content.optString("file_md5");
        pkgUrl=content.optString("pkg_url");
        updateLevel=content.optInt("update_level");
        // Takes the last path segment, so ".../game.apk" gives "game.apk"; with no slash,
        // lastIndexOf returns -1 and the whole URL is kept.
        fileName=pkgUrl.substring(pkgUrl.lastIndexOf("/")+1);
        tmpVersionCode=content.optString("version_code");
        updateNotificationManager = new UpdateNotificationManager(context);

        serviceConnection=new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // manager stays null until this runs, so until then the install button only shows
                // a retry toast. Earlier tasks are restored here.
                manager = ((DownLoadService.DownloadBinder) iBinder).getDownloadManager();
                manager.setSupportBreakpoint(isSupportBreakPoint);
                manager.recoverData(context);
            }
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                if (manager != null)
                    manager.stopAllTask();
            }
        };
        // BIND_AUTO_CREATE creates the service if needed; the binding lasts until
        // onActivityDestroy unbinds it.
        activity.bindService(new Intent(activity, DownLoadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initContext(Context context){
        if(context instanceof Activity){
            activity=(Activity)context;
        }
    }

    @Override
    public void show() {
        super.show();
        // Layout and views are found by name through getIdentifier, so the host app's resources
        // must contain these names. The content is rebuilt on every show.
        View view=activity.getLayoutInflater().inflate(activity.getResources().getIdentifier("dlhm_update_tips_dialog","layout",activity.getPackageName()), null);
        setContentView(view);

        tvCancel= view.findViewById(activity.getResources().getIdentifier("dlhm_update_cancel","id",activity.getPackageName()));
        install= view.findViewById(activity.getResources().getIdentifier("dlhm_update_install","id",activity.getPackageName()));
        WebView webView = view.findViewById(activity.getResources().getIdentifier("page","id",activity.getPackageName()));
        WebSettings webSettings=webView.getSettings();
        //设置是否启用JavaScript
        webSettings.setJavaScriptEnabled(true);
        //设置WebView是否支持缩放
        webView.getSettings().setSupportZoom(false);
        //设置WebView是否使用其内置的变焦机制，该机制结合屏幕缩放控件使用，默认是false，不使用内置变焦机制。
        webView.getSettings().setBuiltInZoomControls(true);
        //设置此属性，可任意比例缩放。大视图模式
        webView.getSettings().setUseWideViewPort(true);
        //适应内容大小
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //设置WebView是否使用预览模式加载界面。
        webView.getSettings().setLoadWithOverviewMode(true);
        // canInstall may delete a mismatching file and show a toast, so showing the dialog can
        // have that side effect.
        install.setText(canInstall(activity)?"开始安装":"开始下载");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                //返回false，链接在当前WebView中打开
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //返回false，链接在当前WebView中打开
                return false;
            }
        });
        // The description page is selected by the manifest app id, which is "" when absent.
        String updateDescWeb="https://game.sdk-vendor.example/v1/version/sdkUpdateInfoView?gameId="+ PackageInfoUtil.getEvdelixAppId(activity);
        webView.loadUrl(updateDescWeb);

        boolean updateCancelable=true;
        // Only FOCUS makes the prompt non-cancellable; every other level keeps the cancel view and
        // back-key cancelling.
        if(updateLevel==DLConstants.UpdateLevel.FOCUS.value){
            updateCancelable=false;
        }
        if(!updateCancelable){
            tvCancel.setVisibility(View.GONE);
        }

        tvCancel.setOnClickListener(this);
        install.setOnClickListener(this);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCancelable(updateCancelable);
        //若点击 Dialog 外部消失，默认为 true
        //不可点击空白关闭更新提示页面
        setCanceledOnTouchOutside(false);
    }

    private void startDownload(final Activity activity, final TextView button) {
        // Does nothing until the service is bound.
        if(manager!=null) {
            //保留当前安装包任务,删除其他
            for (String taskId : manager.getAllTaskID()) {
                if (!taskId.equals(fileMd5))
                    manager.deleteTask(taskId);
            }
            // From the cases: -1 means the file already exists and is installed, 0 means an
            // existing task is resumed, and 1 means a new task was added with nothing more done
            // here.
            int stat = manager.addTask(fileMd5,pkgUrl,fileName);
            switch (stat) {
                case -1:
                    //下载文件已存在
                    toInstall(activity);
                    break;
                case 0:
                    Log.e("_update_", "===>\n" + "继续下载");
                    manager.startTask(fileMd5);
                    break;
                case 1:
                    Log.e("_update_", "===>\n" + "开始下载");
                    break;
                default:
                    break;
            }

            // The listener is keyed by fileMd5, and its callbacks update the passed button and the
            // notification.
            manager.setSingleTaskListener(fileMd5, new DownLoadListener() {
                @Override
                public void onStart(SQLDownLoadInfo info) {
                    LogUtil.e("_update_start");
                }

                @Override
                public void onProgress(SQLDownLoadInfo info, boolean isSupportBreakpoint) {
                    if (info.getFileSize() > 0) {
                        // Integer percent, so 512 of 2048 bytes gives 25. It is skipped while the
                        // file size is still 0.
                        long progress = info.getDownloadSize() * 100 / info.getFileSize();
                        button.setText("已下载" + progress + "%");
                        updateNotificationManager.onProgress(activity, fileMd5, progress);
                    }
                }

                @Override
                public void onStop(SQLDownLoadInfo info, boolean isSupportBreakpoint) {
                    LogUtil.e("_update_stop");
                    // When called from onClick, install and button are the same view, so a paused
                    // download offers to continue.
                    if(isShowing())
                        install.setText("继续下载");
                    updateNotificationManager.onStop();
                }

                @Override
                public void onError(SQLDownLoadInfo info) {
                    LogUtil.e("_update_error");
                }

                @Override
                public void onSuccess(SQLDownLoadInfo info) {
                    LogUtil.e("_update_success");
                    button.setText("开始安装");
                    // toInstall reruns the MD5 check, so a corrupted download is deleted instead
                    // of installed.
                    toInstall(activity);
                }

                @Override
                public void onDestroy(SQLDownLoadInfo info) {
                    LogUtil.e("_update_s");
                }
            });
        }
    }
    private void toInstall(Activity activity){
        File file=getInstallFile();
        // Installs only after the MD5 check passes; otherwise nothing happens beyond what
        // canInstall itself does.
        if(canInstall(activity)){
            ApkUtil.install(activity,file);
            updateNotificationManager.success(activity,file);
        }
    }

    private File getInstallFile(){
        // The path is the default download directory, then "/", then the md5 filtered by
        // FileHelper in parentheses, then the URL's last segment. Returns null when the md5 or the
        // URL is empty.
        if(!fileMd5.isEmpty()&&!pkgUrl.isEmpty()) {
            String fileName = pkgUrl.substring(pkgUrl.lastIndexOf("/") + 1);
            String pkgName="/"+"("+FileHelper.filterIDChars(fileMd5)+")" + fileName;
            return new File(FileHelper.getFileDefaultPath()+pkgName);
        }
        return null;
    }

    //校验文件是否已下载并完成校验
    private boolean canInstall(Activity activity){
        //存在安装包
        if(getInstallFile()!=null&&getInstallFile().exists()){
            // Leading zeros in fileMd5 are trimmed before comparing. A mismatch deletes the file
            // so the next tap downloads it again.
            if(MD5.isFileMd5(getInstallFile().getAbsolutePath(),fileMd5)){
                return true;
            }else{
                Toast.makeText(activity,"安装文件不是原文件,已删除",Toast.LENGTH_LONG).show();
                getInstallFile().delete();
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if(view==null)
            return;
        if(view==install){
            if(manager==null){
                Toast.makeText(activity,"下载服务尚未启动，请稍后点击重试",Toast.LENGTH_LONG).show();
                return;
            }

            // The install button toggles: a running task is stopped, and onStop relabels the
            // button to continue. Otherwise startDownload adds or resumes the task, or installs at
            // once if the file is already there.
            if(manager.isTaskdownloading(fileMd5)){
                manager.stopTask(fileMd5);
            }else {
                if(view instanceof TextView){
                    startDownload(activity, (TextView) view);
                }
            }
        }else if(view==tvCancel){
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Only NEW_VERSION dismissals save the version, under TMP_LOCAL_VERSION.
        if(updateLevel==DLConstants.UpdateLevel.NEW_VERSION.value){
            PreferenceUtil.putString(activity,"TMP_LOCAL_VERSION",tmpVersionCode);
        }
    }

    public void onActivityDestroy() {
        // Unbinding ends the link to the download service; onServiceDisconnected isn't called for
        // this kind of explicit unbind.
        if(activity!=null&&serviceConnection!=null){
            activity.unbindService(serviceConnection);
        }
    }

    //更新弹出提示页面不可直接回退
    @Override
    public void onBackPressed() {
    }
}
