/*
 * Checks a server-side XML file for a newer version of the running app and, if there is one, asks
 * the user whether to download and install it. checkVersion runs on the calling thread and rejects
 * overlapping or unneeded checks (no network, or the stored interval not yet passed). It then
 * hands the HTTP fetch and the parsing to a worker thread. The interval and the time of each check
 * are saved in the "data" shared preferences, and needToCheck uses them to throttle later calls.
 * UI work returns through a Handler created in checkVersion, and the download is handed to a
 * Downloader shown in a DownloadDialog.
 */
package name.brirezo.vc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 检测软件版本。
 * <p>
 * 1.服务器端的xml文件，可放在任意可以通过url取到内容的地方。
 */
public class VersionChecker {
    
    /**
     * Preference keys: the interval is stored in its text form, such as "1d", and the last check
     * time as epoch milliseconds in a string.
     */
    private static final String DATA_INTERVAL = "versionChecker_interval";
    private static final String DATA_LASTTIME = "versionChecker_lastTime";
    
    /**
     * 连接方式
     */
    public enum NetType {
        
        /**
         * Returned when no connected WiFi or mobile network is found, or when the lookup fails.
         */
        none,
        
        wifi,
        
        mobile;
    }
    
    // 服务器端版本信息xml地址，该地址应为一固定地址
    private String versionFile = "http://www.example.com/version.xml";
    
    // 版本检测间隔，间隔时间内不进行版本检测，0表示总是进行检测。
    // 注意,这是一个默认值配置，优先级最低，只在访问不到服务器数据或服务器数据中没有配置相应时间间隔才使用。
    private String defaultInterval = "1d";
    
    // 标记当前是否正在进行新版本检测
    private static boolean checking = false;
    
    // 下载器
    private Downloader loader;
    // 下载对话框
    private DownloadDialog loaderDialog;
    /**
     * Created in checkVersion; new Handler() needs a Looper on the calling thread, and the prompt
     * and every Downloader callback are posted through it.
     */
    private Handler handler;
    private String distDir;
    
    /**
     * 设置服务器上的版本文件,本方法必须在checkVersion方法之前调用。
     */
    public void setVersionFile(String versionFile) {
        this.versionFile = versionFile;
    }
    
    public void setDefaultInterval(String defaultInterval) {
        // The accepted forms are "0" or a number followed by s, m, h or d, as parsed by getAsTime.
        this.defaultInterval = defaultInterval;
    }
    
    /**
     * 开始检测版本
     * @param tag 版本检测的标识,返回的版本信息会根据tag查找出来，如：apk,system等。
     * @param distFileDir 更新包下载存放的文件夹地址，该地址应为一个可访问的地址，否则下载会失败
     * @param forceCheck 如果是true,则表示强制检查版本，否则将判断距离上次检测时间的间隔是否达到要求。
     */
    public void checkVersion(final String tag, final String distFileDir, final Activity activity, boolean forceCheck) {
        // checking is static, so it blocks overlapping checks across all instances; the worker
        // clears it once the server fetch succeeds or fails.
        if (checking) {
            Log.d(getClass().getSimpleName(), "当前正在检查新版本...");
            return ;
        }
        
        // 如果当前无网络连接则不检查
        NetType nt = getNetType(activity);
        if (nt == NetType.none) {
            Log.d(getClass().getSimpleName(), "Unable to connect to the network, could not check new version. NetType=" + nt);
            return ;
        }
        Log.d(getClass().getSimpleName(), "NetType=" + nt);
        
        // 未达到版本检测间隔则不检查
        if (!forceCheck && !needToCheck(activity)) {
            Log.d(getClass().getSimpleName(), "Do not need to check version.");
            return ;
        } 
        Log.d(getClass().getSimpleName(), "Start to check new version...");
        
        // Set before the worker starts, so a second call made during the fetch returns early.
        checking = true;
        final int localVersion = getLocalVersionCode(activity);
        if (localVersion <= -1) {
            return ;
        }
        distDir = distFileDir;
        loader = new Downloader();
        // The loader and dialog are created for each check but are used only if the user taps the
        // update button.
        loaderDialog = new DownloadDialog(activity, loader);// 在主界面显示
        handler = new Handler();
        Thread checker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    innerCheckVersion(tag, localVersion, activity, distFileDir);
                } catch (Exception e) {
                    // Clears the flag for any exception that escapes innerCheckVersion.
                    checking = false;
                    Log.d("VersionChecker", e.getMessage(), e);
                }
            }
        });
        checker.start();
    }
    
    /**
     * Converts an interval string to milliseconds. "0" gives 0, so any later call with some
     * elapsed time passes the interval test.
     */
    private long getAsTime(String intervalStr) {
        String tempStr = intervalStr.trim();
        if (tempStr.equals("0")) {
            return 0;
        }
        
        // 转换时间
        long time = Long.parseLong(tempStr.substring(0, tempStr.length() - 1));
        String flag = tempStr.substring(tempStr.length() - 1);
        if (flag.equals("s")) {
            time *= 1000;
        } else if (flag.equals("m")) {
            time *= 1000 * 60;
        } else if (flag.equals("h")) {
            time *= 1000 * 60 * 60;
        } else if (flag.equals("d")) {
            time *= 1000 * 60 * 60 * 24;
        }
        return time;
    }
    
    private boolean needToCheck(Activity activity) {
        // 判断是否需要进行版本检测
        SharedPreferences sp = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
        String intervalStr = sp.getString(DATA_INTERVAL, null);
        String lastTimeStr = sp.getString(DATA_LASTTIME, null);
        // Missing or empty saved data, as on first run, always allows a check.
        if (intervalStr == null || intervalStr.equals("") || lastTimeStr == null || lastTimeStr.equals("")) {
            return true;
        }
        long lastTime = Long.parseLong(lastTimeStr);
        long interval = getAsTime(intervalStr);
        long now = System.currentTimeMillis();
        long delayTime = now - lastTime;
        // Example: with interval "1d" and the last check 20 hours ago, delayTime is 72,000,000,
        // below 86,400,000, so no check runs and about 4 hours remaining is logged.
        if (delayTime > interval) {
            Log.d(getClass().getSimpleName(), "已经超过时间间隔，可以再次检查更新了！");
            return true;
        } else {
            double needTimeS = (interval - delayTime) * (double) 0.001f;
            double needTimeM = needTimeS / 60;
            double needTimeH = needTimeM / 60;
            Log.d(getClass().getSimpleName(),"距离检查时间还有: " + needTimeS + "s, " + needTimeM + "m, " + needTimeH + "h");
            return false;
        }
    }
    
    private int getLocalVersionCode(Activity activity) {
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // A failure returns -1, which makes checkVersion stop before starting the worker.
            return pi.versionCode;
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "Could not getLocalVersionCode:" + e.getMessage());
            return -1;
        }
    }
    
    private void innerCheckVersion(final String tag, final int localVersion, final Activity activity, final String distFileDir) throws Exception {
        final Version version;
        SharedPreferences.Editor editor = activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        long now = System.currentTimeMillis();
        try {
            Log.d(getClass().getSimpleName(), "Start getServerVersion, tag=" + tag + ", versionFile=" + versionFile
                + ", localVersion=" + localVersion + ", distFileDir=" + distFileDir);
            // The interval is taken from the tag element's attribute, then the root's, then
            // defaultInterval here.
            version = getServerVersion(tag, versionFile);
            if ("".equals(version.getInterval())) {
                version.setInterval(defaultInterval);
            }
            // The flag is cleared before any prompt appears, so another check can start while the
            // dialog is open.
            checking = false;
        } catch (Exception e) {
            checking = false;
            // 无网络时也要保存最后检测日期
            editor.putString(DATA_INTERVAL, defaultInterval);
            editor.putString(DATA_LASTTIME, String.valueOf(now));
            editor.commit();
            Log.d(getClass().getSimpleName(), "Could getServerVersion: " + e.getMessage());
            Log.d(getClass().getSimpleName(), "put data to sp, interval=1d, lastTime=" + now);
            return ;
        }
        editor.putString(DATA_INTERVAL, version.getInterval());
        editor.putString(DATA_LASTTIME, String.valueOf(now));
        editor.commit();
        
        Log.d(getClass().getSimpleName(), "Server version====" + version);
        // An update is offered only when the server code is strictly greater and the URL is not
        // blank: local 5 and server 6 prompts, equal codes do not.
        if (version.getVersionCode() > localVersion && (version.getUrl() != null && !version.getUrl().trim().equals(""))) {
            Log.d(getClass().getSimpleName(),"Found new version. localVersion=" + localVersion + ", serverVersion=" + version.getVersionCode());
            // The AlertDialog is built through the handler, so it runs on the handler's thread and
            // not on this worker.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    StringBuilder sb = new StringBuilder();
                    sb.append("建议立即更新");
                    String[] messages = version.getMessages();
                    if (messages != null && messages.length > 0) {
                        sb.append(",新版本：");
                        int num = 0;
                        // Messages are numbered only when there is more than one: ["a","b"] gives
                        // "\n1. a\n2. b", and a single message stays unnumbered.
                        boolean showNum = messages.length > 1;
                        for (String mess : messages) {
                            sb.append("\n");
                            if (showNum) { 
                                num ++ ;
                                sb.append(num).append(". ");
                            }
                            sb.append(mess);
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("发现新版本：" + version.getVersionName())
                        .setMessage(sb.toString())
                        .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // load starts the download thread before show builds the dialog's
                                // views; its callbacks go through this same handler, so when that
                                // is this thread they run after this click handler returns.
                                loader.load(version.getUrl(), distDir, handler);
                                loaderDialog.show();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    AlertDialog alert = builder.create();
                    // Not cancelable, so the user must choose update or cancel.
                    alert.setCancelable(false);
                    alert.show();
                }
            });
        } else {
            Log.d(getClass().getSimpleName(),"No new version. localVersion=" + localVersion + ", serverVersion=" + version.getVersionCode());
        }
        
    }
    
    /**
     * 获取服务器端版本信息
     */
    private Version getServerVersion(String tag, String versionFileUrl) throws Exception {
        InputStream is = null;
        String xmlStr = null;
        try {
            is = downloadXml(versionFileUrl);
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "Could not downloadXml stream: " + e.getMessage());
            // Only the message text is kept in the rethrown exception.
            throw new Exception(e.getMessage());
        }
        
        try {
            xmlStr = convertToString(is);
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "Could not convertToString: " + e.getMessage());
            throw new Exception(e);
        }
        Document doc = XmlUtils.newDocument(xmlStr);
        Element root = doc.getDocumentElement();
        Version version = new Version();
        // 读取配置文件中的检测间隔
        version.setInterval(root.getAttribute("interval").trim());
        
        NodeList nodeList = root.getElementsByTagName(tag);
        // When the tag is absent, the returned version has only its interval filled in.
        if (nodeList == null || nodeList.getLength() <= 0) {
            Log.d("VersionChecker", "No tag found:" + tag);
            return version;
        }
        // getElementsByTagName searches every descendant in document order; only the first match
        // is used.
        Element ele = (Element) nodeList.item(0);
        // 检测间隔
        String interval = ele.getAttribute("interval").trim();
        if (!"".equals(interval)){
            version.setInterval(interval);
        }
        // 最新版本号
        version.setVersionCode(Integer.parseInt(ele.getAttribute("versionCode")));
        // 最新版本名
        version.setVersionName(ele.getAttribute("versionName"));
        // 版本更新提示信息
        String message = ele.getAttribute("message").trim();
        if (!"".equals(message)) {
            // Backticks separate the lines of the update notes, so "a`b" becomes two messages.
            version.setMessages(message.split("`"));
        }
        // 版本更新包下载地址
        String url = ele.getAttribute("url").trim();
        // A blank URL is never set on the version, so checkVersion's URL test rejects it and no
        // prompt appears.
        if (!"".equals(url)) {
            version.setUrl(url);
        }
        return version;
        
    }
    
    /**
     * 组装一个InputStream流,注意使用完毕后手动释放流。
     */
    private InputStream downloadXml(String urlStr) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Only the connect timeout is set to 5 seconds; reading uses the connection's default
        // timeout.
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        conn.connect();
        // The caller releases the stream: convertToString closes its reader, which closes this
        // stream too.
        return conn.getInputStream();
    }
    
    private String convertToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            // readLine drops line terminators, so the lines are joined with no newlines between
            // them.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }
    
    /**
     * 获取网络连接类型。
     */
    public NetType getNetType(Context context) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity == null) {
                return NetType.none;
            }
            NetworkInfo info[] = connectivity.getAllNetworkInfo();
            if (info == null) {
                return NetType.none;
            }
            // Returns the type of the first connected network in array order that is WiFi or
            // mobile; other connected types are skipped.
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    NetworkInfo netWorkInfo = info[i];
                    if (netWorkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        return NetType.wifi;
                    } 
                    if (netWorkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        return NetType.mobile;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a SecurityException when the network-state permission is
            // missing, is treated as no network.
            Log.d(getClass().getSimpleName(), "Could not check net type:" + e.getMessage());
        }
        return NetType.none;
    }
    
}
