/*
 * Tests VersionChecker, its update DownloadDialog and the standalone Downloader against a small
 * HTTP server on 127.0.0.1. The server is started once per class and serves a 20000-byte APK, a
 * version.xml that each test sets, and a slow path that stalls halfway through. Each test gets a
 * new Activity and a checker pointed at /version.xml, then polls the main looper until a
 * SharedPreferences value, dialog or view changes, since results arrive asynchronously. The files
 * map, the request counter and the slowRelease latch are static and shared between the test thread
 * and the server's threads.
 */
package name.brirezo.vc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * 版本检测、检测间隔、网络判断、下载更新和下载器，对着本机127.0.0.1上的HTTP服务测试。
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {

    private static final byte[] APK = new byte[20000];
    /**
     * Maps request path to response body; it is concurrent because serveVersion writes it on the
     * test thread while server threads read it.
     */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Counts only /version.xml requests, so tests can tell whether a check reached the network at
     * all.
     */
    private static final AtomicInteger versionRequests = new AtomicInteger();
    // 为测试取消下载，/slow.apk先发一半，等待后再发另一半
    private static volatile CountDownLatch slowRelease;
    private static HttpServer server;
    private static String base;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private VersionChecker checker;
    private String dir;

    @BeforeClass
    public static void startServer() throws Exception {
        // Bytes cycle through all 256 values, so a truncated or shifted download fails the array
        // comparisons.
        for (int i = 0; i < APK.length; i++) {
            APK[i] = (byte) i;
        }
        files.put("/app.apk", APK);
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default; base is
        // built from the chosen port below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/version.xml")) {
                versionRequests.incrementAndGet();
            }
            // /slow.apk always serves APK, whatever the files map holds.
            byte[] body = path.equals("/slow.apk") ? APK : files.get(path);
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The declared length equals the body size, which is what the downloader later reports
            // as its total (20000 in the progress test).
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                if (path.equals("/slow.apk")) {
                    os.write(body, 0, body.length / 2);
                    os.flush();
                    // slowRelease must be assigned before /slow.apk is requested; the 10-second
                    // timeout keeps the handler from waiting forever if no test releases it.
                    slowRelease.await(10, TimeUnit.SECONDS);
                    // The second half is length minus length/2, so an odd length loses no byte;
                    // for 20000 it is 10000 then 10000.
                    os.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    os.write(body);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        checker = new VersionChecker();
        checker.setVersionFile(base + "/version.xml");
        dir = new File(tmp.getRoot(), "dist").getPath();
        // The counter is static, so it is cleared before every test.
        versionRequests.set(0);
    }

    private static void serveVersion(String xml) {
        files.put("/version.xml", xml.getBytes());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, and idles the main looper each round so
        // posted dialogs and Handler callbacks actually run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private SharedPreferences data() {
        return activity.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    /** 检测一次，等它写下新的检测时间，返回写下的间隔。 */
    private String check(String tag, boolean forceCheck) throws InterruptedException {
        // Completion is detected by a change in the stored check time, so the old value is
        // captured first.
        String lastTime = data().getString("versionChecker_lastTime", null);
        // Gives the clock time to move, so the newly written time differs from the old one and the
        // wait below can see the change.
        Thread.sleep(2);
        checker.checkVersion(tag, dir, activity, forceCheck);
        waitFor(() -> !Objects.equals(lastTime, data().getString("versionChecker_lastTime", null)));
        return data().getString("versionChecker_interval", null);
    }

    /** 检测完后，给已发出的对话框一点时间到达主线程。 */
    private AlertDialog dialogAfterCheck(String tag) throws InterruptedException {
        check(tag, true);
        // A dialog may be posted after the check time is written, so this waits and idles before
        // reading it; a null result means no dialog was shown.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; it returns
     * null when none matches.
     */
    private static View find(View view, String text) {
        // contentEquals compares the CharSequence from getText by content.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Dialog startUpdate(String apk) throws InterruptedException {
        // versionCode 2 must be newer than the test app's own code for the update dialog to
        // appear.
        serveVersion("<versions><apk versionCode=\"2\" versionName=\"1.1\" url=\"" + base + apk + "\"/></versions>");
        checker.checkVersion("apk", dir, activity, true);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Pressing the positive button opens the download dialog, which idling lets show before it
        // is returned.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    // ---------- 版本检测 ----------

    @Test
    public void newerVersionShowsDialogWithNumberedMessages() throws Exception {
        // The message attribute is split on the backtick into numbered lines, so "first`second"
        // becomes "1. first" and "2. second".
        serveVersion("<versions interval=\"1d\"><apk versionCode=\"2\" versionName=\"1.1\" message=\"first`second\""
            + " url=\"" + base + "/app.apk\"/></versions>");
        // An unforced check still fetches here because no earlier check time is stored.
        checker.checkVersion("apk", dir, activity, false);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本：1.1", shadowOf(dialog).getTitle().toString());
        assertEquals("建议立即更新,新版本：\n1. first\n2. second", shadowOf(dialog).getMessage().toString());
        assertEquals("更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void noDialogWhenNotNewerWithoutUrlOrTagAbsent() throws Exception {
        serveVersion("<versions><apk versionCode=\"2\" versionName=\"1.1\" message=\"only\" url=\"" + base + "/app.apk\"/></versions>");
        // A single message is shown without a number.
        assertEquals("建议立即更新,新版本：\nonly", shadowOf(dialogAfterCheck("apk")).getMessage().toString());
        // Clears the recorded dialog so the null assertions below only see dialogs from the later
        // checks.
        ShadowAlertDialog.reset();

        // An equal versionCode is not newer, a missing url blocks the dialog, and a different tag
        // name is not matched.
        int localVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        serveVersion("<versions><apk versionCode=\"" + localVersion + "\" versionName=\"1.0\" url=\"" + base + "/app.apk\"/></versions>");
        assertNull(dialogAfterCheck("apk"));
        serveVersion("<versions><apk versionCode=\"2\" versionName=\"1.1\"/></versions>");
        assertNull(dialogAfterCheck("apk"));
        serveVersion("<versions><other versionCode=\"2\" versionName=\"1.1\" url=\"" + base + "/app.apk\"/></versions>");
        assertNull(dialogAfterCheck("apk"));
    }

    // ---------- 检测间隔 ----------

    @Test
    public void secondCheckInsideIntervalFetchesNothingUnlessForced() throws Exception {
        // versionCode 0 is never newer, so no dialog appears; only the request count matters.
        serveVersion("<versions interval=\"1d\"><apk versionCode=\"0\" versionName=\"1.0\"/></versions>");
        check("apk", false);
        assertEquals(1, versionRequests.get());

        // Not run through check(), since no new check time is expected; a fixed sleep then shows
        // that no request was made.
        checker.checkVersion("apk", dir, activity, false);
        Thread.sleep(200);
        assertEquals(1, versionRequests.get());

        // A forced check ignores the interval and fetches again.
        check("apk", true);
        assertEquals(2, versionRequests.get());
    }

    @Test
    public void intervalZeroChecksEveryTime() throws Exception {
        // An interval of "0" lets every unforced check fetch.
        serveVersion("<versions interval=\"0\"><apk versionCode=\"0\" versionName=\"1.0\"/></versions>");
        check("apk", false);
        check("apk", false);
        assertEquals(2, versionRequests.get());
    }

    @Test
    public void intervalFromTagElseRootElseDefault() throws Exception {
        // Precedence is the tag's interval, then the root's, then this default.
        checker.setDefaultInterval("30m");
        serveVersion("<versions interval=\"1d\"><apk versionCode=\"0\" versionName=\"1.0\" interval=\"12h\"/></versions>");
        assertEquals("12h", check("apk", true));
        serveVersion("<versions interval=\"1d\"><apk versionCode=\"0\" versionName=\"1.0\"/></versions>");
        assertEquals("1d", check("apk", true));
        serveVersion("<versions><apk versionCode=\"0\" versionName=\"1.0\"/></versions>");
        assertEquals("30m", check("apk", true));
    }

    @Test
    public void unreadableVersionFileStoresDefaultInterval() throws Exception {
        checker.setDefaultInterval("2h");
        // A 404 still writes a check time, which check() waits on, and stores the default
        // interval.
        checker.setVersionFile(base + "/missing.xml");
        assertEquals("2h", check("apk", true));

        checker.setVersionFile(base + "/version.xml");
        serveVersion("not xml");
        // The default is read at check time, so setting it after serving the file still takes
        // effect.
        checker.setDefaultInterval("3h");
        assertEquals("3h", check("apk", true));
    }

    // ---------- 网络 ----------

    private static NetworkInfo network(int type, NetworkInfo.State state) {
        // Maps the plain state onto a matching detailed state; subtype 0 and available true are
        // passed unchanged.
        return ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
            : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state);
    }

    @Test
    public void noNetworkFetchesNothing() throws Exception {
        // Robolectric's default connectivity reports a mobile network.
        assertEquals(VersionChecker.NetType.mobile, checker.getNetType(activity));
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Mobile disconnected and Wi-Fi connected yields wifi; with both disconnected the result
        // is none.
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED));
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        assertEquals(VersionChecker.NetType.wifi, checker.getNetType(activity));

        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
        assertEquals(VersionChecker.NetType.none, checker.getNetType(activity));
        serveVersion("<versions><apk versionCode=\"2\" versionName=\"1.1\" url=\"" + base + "/app.apk\"/></versions>");
        // Even a forced check makes no request and stores no check time without a network.
        checker.checkVersion("apk", dir, activity, true);
        Thread.sleep(200);
        assertEquals(0, versionRequests.get());
        assertNull(data().getString("versionChecker_lastTime", null));
    }

    // ---------- 更新 ----------

    @Test
    public void updateDownloadsAndInstalls() throws Exception {
        Dialog loading = startUpdate("/app.apk");
        assertTrue(loading instanceof DownloadDialog);
        View content = loading.getWindow().getDecorView();
        View install = find(content, "点击安装");
        // The install button becomes visible when the download finishes, and the cancel button is
        // then hidden.
        waitFor(() -> install.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, find(content, "取消").getVisibility());

        File apk = new File(dir, "app.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // Clicking install starts an activity with the saved file's Uri and the APK MIME type, and
        // closes the dialog.
        install.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(apk), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertFalse(loading.isShowing());
    }

    @Test
    public void downloadOfMissingFileShowsError() throws Exception {
        // A 404 download shows the error text, and install stays hidden.
        View content = startUpdate("/missing.apk").getWindow().getDecorView();
        waitFor(() -> find(content, "下载过程发生错误!") != null);
        assertEquals(View.GONE, find(content, "点击安装").getVisibility());
    }

    @Test
    public void cancelStopsDownloadAndClosesDialog() throws Exception {
        // The latch is set before the request, so the server stalls after the first 10000 bytes.
        slowRelease = new CountDownLatch(1);
        Dialog loading = startUpdate("/slow.apk");
        View content = loading.getWindow().getDecorView();
        // Waits until part of the file is on disk, so cancel happens mid-download.
        waitFor(() -> new File(dir, "slow.apk").length() > 0);

        // Cancel closes the dialog at once; the server is then released, and the file staying
        // shorter than APK shows that writing stopped.
        find(content, "取消").performClick();
        assertFalse(loading.isShowing());
        slowRelease.countDown();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, find(content, "点击安装").getVisibility());
        assertTrue(new File(dir, "slow.apk").length() < APK.length);
    }

    // ---------- 单独使用下载器 ----------

    @Test
    public void downloaderReportsProgressAndSavedFile() throws Exception {
        // Records the latest progress callback; the last one must report 20000 of 20000.
        long[] last = new long[2];
        String[] saved = new String[1];
        Downloader downloader = new Downloader();
        downloader.setListener(new Downloader.Listener() {
            public void loading(long process, long total) {
                last[0] = process;
                last[1] = total;
            }

            public void done(String distFile) {
                saved[0] = distFile;
            }

            public void error(String errorMessage) {
            }
        });
        // The target directory ends with a slash and the file is named after the URL's last
        // segment; a main-looper Handler makes the callbacks run when waitFor idles.
        downloader.load(base + "/app.apk", dir + "/", new Handler(Looper.getMainLooper()));
        waitFor(() -> saved[0] != null);

        assertEquals(new File(dir, "app.apk").getPath(), saved[0]);
        assertEquals(saved[0], downloader.getDistFile());
        assertArrayEquals(APK, Files.readAllBytes(new File(saved[0]).toPath()));
        assertArrayEquals(new long[] {APK.length, APK.length}, last);
    }
}
