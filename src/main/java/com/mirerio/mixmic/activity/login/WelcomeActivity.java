/*
 * Serves as the launch screen. It decodes a splash background, stores version data and global
 * setup, and then takes one of two paths. A view-intent link goes straight to login or to the
 * course detail. Any other launch runs a chain of background tasks: a maintenance check, then
 * login plus a version query, and finally a message to sys_handler that opens the target screen.
 * The background tasks set isLogin and openTargetScreen reads it; GlobalData holds the user name
 * and the latest version info. The update path downloads an APK to a fixed path, checks its
 * package name and signatures against the installed app, then hands it to the system installer.
 */
package com.mirerio.mixmic.activity.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.mirerio.mixmic.activity.BaseActivity;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.main.MainActivity_V2;
import com.mirerio.mixmic.activity.main.WebviewActivity;
import com.mirerio.mixmic.activity.offline.OfflineMainActivity;
import com.mirerio.mixmic.dao.CommonDAO;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.PrefUtil;
import com.mirerio.mixmic.util.PushUtils;
import com.mirerio.mixmic.util.RecycleBitmap;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.util.VersionUtil;
import com.mirerio.mixmic.webservice.ManagerLogin;
import com.mirerio.mixmic.webservice.okhttp3.OkHttp3Utils;
import com.mirerio.qixuntong2018.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the OnClickListener for the three update buttons wired in init, so a single onClick
 * handles them all.
 */
public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

    private ImageView layout_welcome0;
    public int isFirst = 0;
    /**
     * Names the file under Constant.ROOT_SRC + "/download/": the download task writes it,
     * onCancelled and a failed signature check delete it, and updateAndInstall passes it to the
     * installer.
     */
    public static final String UPDATE_APKNAME = "studyV2.apk";
    public static final String UPDATE_VERJSON = "version.txt";
    /**
     * Assigned only in startDownloadApk. Its stop flag lets onCancelled tell a user cancel apart
     * from a teardown.
     */
    public AsyncDownloadFile asyncDownloadFile;
    public Dialog dialog;

    private RelativeLayout layout_update_info;
    private LinearLayout layout_update_download;
    private Button btn_update_download_exit, btn_update_exit, btn_update_submit;
    private ProgressBar pb_progress;
    private TextView tv_progress, tv_version, tv_update_title, tv_update_content;
    private LinearLayout layout_update;

    public static int nowApk_Code = 0;

    /**
     * Written by AsyncCheckUpdate, once on its worker thread after a successful login and again in
     * onPostExecute when offline. Read only by openTargetScreen, which runs after message 2
     * reaches the main thread.
     */
    private boolean isLogin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_welcome);
        initBaiduStatstics();
        init();
        // Broadcasts the plain action "finish" to any receivers registered for it in the
        // application.
        getApplicationContext().sendBroadcast(new Intent("finish"));

        // 请求版本信息，结果只打印到日志
        OkHttp3Utils.getInstance(this).doGet("http://m.study.example/study/api/service.ashx?api_key=YOUR_API_KEY&call_id=1508292232075&customerid=YOUR_CUSTOMER_ID&sessionid=YOUR_SESSION_ID&client=android&" +
                "version=sqkt.1.0&osver=6.0.1&format=json&method=System.System.GetVersionInfo&clientType=1&clientVersion=sqkt.1.0&sig=YOUR_SIG", null, null,new OkHttp3Utils.NetCallback() {
            @Override
            public void onSuccess(int code, String content) {
                System.err.println("success:" + content);
            }

            @Override
            public void onFailure(int code, String msg) {
                System.err.println("failure:" + msg);
            }

            @Override
            public void loadImage(Bitmap bitmap) {

            }

            @Override
            public void onData(String data) {
                System.err.println("data:" + data);
            }

        }, new OkHttp3Utils.NetCallback() {
            @Override
            public void onSuccess(int code, String content) {
                System.err.println("success:" + content);
            }

            @Override
            public void onFailure(int code, String msg) {
                System.err.println("failure:" + msg);
            }

            @Override
            public void loadImage(Bitmap bitmap) {

            }

            @Override
            public void onData(String data) {
                System.err.println("data:" + data);
            }

        });
    }

    /**
     * Message what 2 means "route to the target screen"; every other code is ignored.
     * removeMessages drops any 2 still queued, so a second send from another path cannot start the
     * screen twice.
     */
    Handler sys_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    openTargetScreen();
                    sys_handler.removeMessages(2);
                    break;
            }
        }
    };

    /**
     * Routing table: logged in with network goes to WelcomeAdActivity and starts push; logged in
     * without network goes to OfflineMainActivity; logged out with network goes to LoginActivity;
     * logged out without network shows a toast and finishes. Any exception also ends in that toast
     * and finish.
     */
    private void openTargetScreen() {

        try {
            // Connectivity is checked at the moment of routing, not taken from what
            // AsyncCheckUpdate saw earlier.
            boolean isConnected = Util.hasInternet(this);
            if (isLogin) {
                if (isConnected) {
                    // 联网状态
                    HandlerTargetActivity("main",
                            WelcomeAdActivity.class);// 联网主页面
                } else {// 非联网状态 离线登录
                    HandlerTargetActivity("offline",
                            OfflineMainActivity.class);
                }
            } else {// 未登录
                if (isConnected) {
                    HandlerTargetActivity("login",
                            LoginActivity.class);// 登录页面
                } else {
                    // 弹出网络状态提示
                    Toast.makeText(this, getText(R.string.noLink),
                            Toast.LENGTH_SHORT).show();
                    Util.finishActivity(this);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, getText(R.string.noLink),
                    Toast.LENGTH_SHORT).show();
            // 销毁当前activity
            Util.finishActivity(this);

        }
    }

    /**
     * Releases the splash bitmap and stops a running download. Every exception is swallowed,
     * including the case where no download was ever started and the field is still null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            RecycleBitmap.recycleImageView(layout_welcome0);
            System.gc();
            // Clearing stop before cancelling makes onCancelled skip its routing message and file
            // delete, since the activity is going away.
            asyncDownloadFile.stop = false;
            asyncDownloadFile.cancel(true);

        } catch (Exception ex) {

        }
        System.gc();
    }

    private void init() {

        // 获取版本号
        PackageManager packageManager = getPackageManager();
        try {
            // VERSION_NAME is shown later by showUpdateApkDialog as the current version.
            PackageInfo packInfo = packageManager.getPackageInfo(
                    getPackageName(), 0);
            GlobalData.VERSION_CODE = packInfo.versionCode;
            GlobalData.VERSION_NAME = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Util.LogD("init");
        // The failed-download toast in AsyncDownloadFile uses this stored context.
        Constant.mContext = this;

        layout_welcome0 = (ImageView) this.findViewById(R.id.layout_welcome0);
        try {
            // Drops the old background before decoding, so two bitmaps are not held at once.
            layout_welcome0.setBackgroundDrawable(null);
            System.gc();

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4. For example, a 1080x1920 image takes
            // about 4.1 MB instead of about 8.3 MB.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            InputStream is = this.getResources().openRawResource(R.drawable.welcome_bg);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
            is.close();

            @SuppressWarnings("deprecation")
            BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
            layout_welcome0.setBackgroundDrawable(bitmapDrawable);

            // 初始化版本信息
            VersionUtil.InitVersionInfo(this);
            // 创建系统默认表
            CommonDAO.InitDefaultSqlTables(this);
            // 初始化 配置文件
            PrefUtil.InitPreferences();

            // 初始化目录文件
            FileUtil.InitDefaultDirs();

        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage().toString(), Toast.LENGTH_LONG)
                    .show();
            Util.finishActivity(this);
        }
        layout_update = (LinearLayout) this.findViewById(R.id.layout_update);
        tv_update_title = (TextView) this.findViewById(R.id.tv_update_title);
        tv_version = (TextView) this.findViewById(R.id.tv_version);
        tv_update_content = (TextView) this.findViewById(R.id.tv_update_content);
        btn_update_exit = (Button) this.findViewById(R.id.btn_update_exit);
        btn_update_submit = (Button) this.findViewById(R.id.btn_update_submit);

        layout_update_download = (LinearLayout) this.findViewById(R.id.layout_update_download);
        layout_update_info = (RelativeLayout) this.findViewById(R.id.layout_update_info);
        pb_progress = (ProgressBar) this.findViewById(R.id.pb_progress);
        tv_progress = (TextView) this.findViewById(R.id.tv_progress);
        btn_update_download_exit = (Button) this.findViewById(R.id.btn_update_download_exit);


        btn_update_exit.setOnClickListener(this);
        btn_update_submit.setOnClickListener(this);
        btn_update_download_exit.setOnClickListener(this);

        // Stays empty when the intent carries no data URI. If the URI has no courseID parameter,
        // Uri.getQueryParameter returns null and that null is passed on.
        String courseID = "";

        Intent intent = getIntent();
        String action = intent.getAction();

        Util.LogD(action);

        // A link launch skips the maintenance and update checks entirely.
        if (Intent.ACTION_VIEW.equals(action)) {
            // 通过链接打开课程

            Util.LogD("Mainactivity:3333333333333");
            Uri uri = intent.getData();
            if (uri != null) {
                courseID = uri.getQueryParameter("courseID");
                Util.LogD("courseID:" + courseID);
            }

            Bundle b = new Bundle();

            // Reloads preferences and checks again, so a user name saved there counts as logged
            // in.
            if (TextUtils.isEmpty(GlobalData.UserName)) {
                Util.LogD("Mainactivity:444444444");
                PrefUtil.InitPreferences();
            }

            if (TextUtils.isEmpty(GlobalData.UserName)) {
                // The course ID travels in the bundle so the login screen can carry it forward.
                b.putString("courseID", courseID);
                Util.startActivity(this, LoginActivity.class, b, true);
            } else {
                Util.LogD("Mainactivity:打开详情");
                Util.LogD("Mainactivity:555555555555");
                // The course detail screen gets its ID from this global field, not from intent
                // extras.
                GlobalData.curCourseID = courseID;
                // startActivities puts the course detail on top of MainActivity_V2, so Back from
                // the course returns to the main screen.
                startActivities(new Intent[]{
                        new Intent(this, MainActivity_V2.class),
                        new Intent(this, CourseInfoActivityV3.class)});

                finish();
            }
        } else {
            checkUpdateApk();
        }
    }

    @Override
    public void onClick(View v) {
        // The exit button finishes the app when the update is forced; otherwise it hides the panel
        // and routes as usual. The cancel-download button goes through onCancelled, which routes
        // and removes the partial file.
        switch (v.getId()) {
            case R.id.btn_update_exit:
                if (GlobalData.objLatestVersionInfo.IsForceUpdate) {
                    Util.finishActivity(this);
                } else {
                    layout_update.setVisibility(View.GONE);

                    // 启动主页面
                    sys_handler.sendEmptyMessage(2);
                }
                break;
            case R.id.btn_update_submit:
                startDownloadApk();
                break;
            case R.id.btn_update_download_exit:
                try {
                    // stop must be set before cancel so the read loop breaks and onCancelled
                    // treats this as a user cancel.
                    asyncDownloadFile.stop = true;
                    asyncDownloadFile.cancel(true);
                } catch (Exception ex) {

                }
                break;
        }
    }

    /**
     * Configures the statistics library: the app key comes from manifest meta-data, sessions
     * expire after 30 seconds, and logs are sent at app start with debug output on.
     */
    private void initBaiduStatstics() {
        StatService.setAppKey(PushUtils.getMetaValue(this, "BaiduMobAd_STAT_ID")); // 应用的APPID
        StatService.setAppChannel(this, "testmarket", true); // 应用发布渠道
        // session过期时间，单位为秒
        StatService.setSessionTimeOut(30);
        StatService.setOn(this, 1);
        StatService.setLogSenderDelayed(1);
        // 设置发送策略
        StatService.setSendLogStrategy(this,
                SendStrategyEnum.APP_START, 1, false);
        StatService.setDebugOn(true);
    }

    /**
     * Only called when the route is "main". The push API key is read from manifest meta-data, and
     * the isPushEnabled result is discarded.
     */
    private void initPush() {
        Resources resource = this.getResources();
        String pkgName = this.getPackageName();
        // 查询push服务是否开启
        PushManager.isPushEnabled(getApplicationContext());
        // 以apikey方式(登录类型0)启动推送服务
        PushManager.startWork(getApplicationContext(),
                0,
                PushUtils.getMetaValue(this, "BAIDU_PUSH_API_KEY"));

    }

    @Override
    public void onResume() {
        super.onResume();
        Util.LogD("onresume");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS: // 用成员变量保存产生的Dialog
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getString(R.string.welcome_downloading));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false); // 设置是否可以通过点击Back键取消
                mProgressDialog.setCanceledOnTouchOutside(false);// 设置在点击Dialog外是否取消Dialog进度条
                mProgressDialog.setButton("取消下载",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Util.LogD("取消下载");
                                asyncDownloadFile.stop = true;
                                asyncDownloadFile.cancel(true);
                            }
                        });
                mProgressDialog.show();
                return mProgressDialog;
            default:
                return null;
        }
    }

    private void checkUpdateApk() {

        // THREAD_POOL_EXECUTOR lets the task run in parallel instead of queuing behind other tasks
        // on the default serial executor.
        new AsyncCheckAppMaintain().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    private ProgressDialog mProgressDialog;

    /**
     * With a forced update the exit button is hidden, so the only action left is download.
     */
    private void showUpdateApkDialog() {
        tv_version.setText("当前版本:" + GlobalData.VERSION_NAME);
        tv_update_title.setText("更新版本:" + GlobalData.objLatestVersionInfo.LatestVersion);
        tv_update_content.setText(GlobalData.objLatestVersionInfo.UpdateInfo + "");
        layout_update.setVisibility(View.VISIBLE);
        if (GlobalData.objLatestVersionInfo.IsForceUpdate) {
            btn_update_exit.setVisibility(View.GONE);
            btn_update_submit.setBackgroundResource(R.drawable.selector_btn_update);
        }
    }

    /**
     * 异步检测应用维护状态
     */
    class AsyncCheckAppMaintain extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... arg0) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return ManagerLogin.GetAppMaintain(WelcomeActivity.this);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The whole reply is lowercased before parsing, so the "maintain" key matches in any
            // case. Only a first array element with maintain "1" opens the offline page full
            // screen and stops the chain. Any other value, or a parse failure, falls through to
            // the update check.
            if (result.toLowerCase().contains("maintain")) {
                result = result.toLowerCase();
                try {
                    JSONArray jArray = new JSONArray(result);
                    String maintain = jArray.getJSONObject(0).optString("maintain", "0");
                    if (maintain.equals("1")) {
                        Bundle b = new Bundle();
                        b.putString("url", ConfigUtil.URL_APP_OFFLINE);
                        b.putString("fullscreen", "1");
                        Util.startActivity(WelcomeActivity.this,
                                WebviewActivity.class, b, true);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            new AsyncCheckUpdate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 异步检测版本
     */
    class AsyncCheckUpdate extends AsyncTask<Void, Void, String> {

        /**
         * Result codes: "-1" means no network, "nologin" means login did not succeed, and anything
         * else comes from the version query. isLogin is set here, and openTargetScreen later reads it
         * to choose the target.
         */
        @Override
        protected String doInBackground(Void... arg0) {
            // The "0" default is replaced on every path. For example, a login result of "success"
            // is replaced by the version query result, which onPostExecute then matches against
            // "success".
            String checkResult = "0";
            if (Util.hasInternet(WelcomeActivity.this)) {// 有网络
                // 登录,判断是否是已经登录状态
                checkResult = ManagerLogin.login(WelcomeActivity.this);
                if (checkResult.equals("success")) {
                    // Set on the worker thread before the version query, so openTargetScreen sees
                    // it on every later route.
                    isLogin = true;
                    // 检测升级
                    checkResult = ManagerLogin.GetNewVersionInfo(WelcomeActivity.this);
                } else {
                    checkResult = "nologin";
                }
            } else {// 无网络
                checkResult = "-1";
            }
            return checkResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("-1")) {
                // 无网络：有保存的账号进入离线模式，否则提示
                isLogin = !GlobalData.UserName.equals("");
                sys_handler.sendEmptyMessage(2);
            } else if (result.equals("nologin")) {
                // Opens login directly, without the handler. Passing "offline" means push is not
                // started.
                HandlerTargetActivity("offline", LoginActivity.class);
            } else if (result.equals("success")) {
                // An outdated version only shows the panel; routing then waits for the exit button
                // or for the download to end.
                if (!GlobalData.objLatestVersionInfo.IsLatest) {
                    showUpdateApkDialog();
                } else {
                    // 启动主页面
                    sys_handler.sendEmptyMessage(2);
                }
            } else {
                // 启动主页面
                sys_handler.sendEmptyMessage(2);
            }

        }
    }

    /**
     * Only the "main" type starts push before launching the target. The log line always writes the
     * constant "false".
     */
    private void HandlerTargetActivity(String classType, Class classTarget) {
        Log.i("isFirstUseSystem", false + "");
        if (classType.equals("main")) {
            initPush();
        }

        Util.startActivity(this, classTarget, true);

    }

    private void startDownloadApk() {
        // Each press creates a new task. The URL is the DownloadUrl from the latest version info.
        asyncDownloadFile = new AsyncDownloadFile();
        asyncDownloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                GlobalData.objLatestVersionInfo.DownloadUrl);

    }

    /**
     * 更新并安装
     */
    private void updateAndInstall() {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // NEW_TASK is added because this runs right after finish() in onPostExecute.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(
                Uri.fromFile(new File(Constant.ROOT_SRC + "/download/"
                        + UPDATE_APKNAME)), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * 异步下载文件
     */
    class AsyncDownloadFile extends AsyncTask<String, String, String> {
        /**
         * Set to true by the cancel button and the dialog, and to false by onDestroy. It is read
         * by the read loop, the post-download check and onCancelled.
         */
        boolean stop = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Swaps the version info panel for the progress panel before any bytes arrive.
            layout_update_info.setVisibility(View.GONE);
            layout_update_download.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... file_url) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(file_url[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                int lenghtOfFile = conexion.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
                // Bytes are read from a fresh stream from the URL; the connection above only
                // supplies the length.
                input = new BufferedInputStream(url.openStream());
                // Output stream to write file
                output = new FileOutputStream(Constant.ROOT_SRC
                        + "/download/" + UPDATE_APKNAME);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop is checked once per read of up to 1024 bytes. Because cancel(true) is
                    // also called, AsyncTask delivers onCancelled rather than onPostExecute, and
                    // that deletes the partial file.
                    if (stop) {
                        break;
                    }
                    total += count;
                    // publishing the progress.... (only when the server sent the length)
                    if (lenghtOfFile > 0)
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                // closing streams
                output.close();
                input.close();
                String apkPath = Constant.ROOT_SRC + "/download/" + UPDATE_APKNAME;
                // Only a completed download is verified. A file whose package name or signatures
                // differ from the installed app is deleted and reported as "fail".
                if (!stop && !isSignedAsInstalledApp(apkPath)) {
                    new File(apkPath).delete();
                    return "fail";
                }
            } catch (Exception e) {
                // A failed read or write skipped the closes above.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }
                Log.e("error", "" + e.getMessage());
                return "fail";
            }

            return "success";

        }

        /**
         * Returns false when the archive cannot be parsed, has no signatures, or belongs to
         * another package. Arrays.equals compares the signatures element by element, so the count
         * and order must match the installed app's.
         */
        private boolean isSignedAsInstalledApp(String apkPath) {
            PackageManager pm = getPackageManager();
            try {
                PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
                if (archive == null || archive.signatures == null
                        || !getPackageName().equals(archive.packageName)) {
                    return false;
                }
                PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                return installed.signatures != null && installed.signatures.length > 0
                        && Arrays.equals(installed.signatures, archive.signatures);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // The string always comes from the integer percentage published above, in the range 0
            // to 100, so parseInt receives a plain number.
            pb_progress.setProgress(Integer.parseInt(progress[0]));
            tv_progress.setText(Integer
                    .parseInt(progress[0]) + "%");
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            // When stop is false (set by onDestroy), nothing is routed or deleted.
            if (stop) {
                sys_handler.sendEmptyMessage(2);
                File f = new File(Constant.ROOT_SRC + "/download/"
                        + UPDATE_APKNAME);
                if (f.exists()) {
                    f.delete();
                }
            }
        }

        @SuppressLint("ShowToast")
        @Override
        protected void onPostExecute(String result) {
            layout_update_download.setVisibility(View.GONE);
            // On success the activity finishes and the installer starts. On failure a toast
            // appears and the app routes on as if the update were skipped, even when the update is
            // forced.
            if (result.equals("success")) {
                finish();
                updateAndInstall();
            } else {
                Toast.makeText(Constant.mContext,
                        "下载失败!", 2000).show();
                sys_handler.sendEmptyMessage(2);
            }

        }
    }

}
