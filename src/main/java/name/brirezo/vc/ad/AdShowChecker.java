/*
 * Decides whether ads may be shown by comparing the time since the app's first recorded open, kept
 * in the "data" shared preferences, against a limit. The first call stores the current time, so it
 * returns false unless the limit is zero or less. The limit and debug flag are static and shared
 * by all callers, so the setters must run before isShowAd to affect it.
 */
package name.brirezo.vc.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.text.DecimalFormat;

/**
 * 检查是否应该显示广告
 *
 */
public class AdShowChecker {
    // 标记用户第一次打开APP的开始，用于控制广告初次出现的时间
    private static final String APP_FIRST_OPEN_TIME = "app_first_open_time";
    
    // 初次打开app后超过【2天】后应该开始显示广告。1天86400000毫秒
    private static long adFirstShowTimeLimit = 86400000 * 2;
    
    // DEBUG
    private static boolean debug = false;
    
    // --------------------------------------------------------------------------------
    
    public static boolean isShowAd(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
        // 判断用户是否是第一次打开APP, 用于控制广告初次出现的时间
        String firstOpenTimeStr = sp.getString(APP_FIRST_OPEN_TIME, null);
        long firstOpenTime = 0;
        // No stored time means a first open, so now is saved; commit writes it synchronously.
        if (firstOpenTimeStr == null) {
            firstOpenTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(APP_FIRST_OPEN_TIME, String.valueOf(firstOpenTime));
            editor.commit();
        } else {
            // A stored value that is not a number makes parseLong throw.
            firstOpenTime = Long.parseLong(firstOpenTimeStr);
        }
        
        long timeDiff = System.currentTimeMillis() - firstOpenTime;
        // With the default 172800000 ms, opening after 1.5 days gives 129600000 and returns false;
        // a clock set back gives a negative difference and also false.
        boolean result = timeDiff >= adFirstShowTimeLimit;
        
        if (debug) {
            DecimalFormat df = new DecimalFormat("0.00");
            // Milliseconds become hours, so the default limit prints as "48.00".
            String timeDiffHour = df.format(timeDiff / 1000d / 60d / 60d);
            String timeLimitHour = df.format(adFirstShowTimeLimit / 1000d / 60d / 60d);
            if (result) {
                Toast.makeText(activity, "显示广告信息：timeDiff(h)=" + timeDiffHour +", timeLimit(h)=" + timeLimitHour, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, "不显示广告信息：timeDiff(h)=" + timeDiffHour +", timeLimit(h)=" + timeLimitHour, Toast.LENGTH_LONG).show();
            }
        }
        return result;
    }

    /**
     * Takes milliseconds.
     */
    public static void setAdFirstShowTimeLimit(long adFirstShowTimeLimit) {
        AdShowChecker.adFirstShowTimeLimit = adFirstShowTimeLimit;
    }

    public static void setDebug(boolean debug) {
        AdShowChecker.debug = debug;
    }

}
