/*
 * Holds one version entry read from the server's version file: the check interval, the newest
 * version code and name, the update messages and the download URL of the update package. It only
 * stores values through getters and setters, with no validation, and getMessages returns the very
 * array that setMessages stored, so callers share it.
 */
package name.brirezo.vc;

import java.util.Arrays;

/**
 * 服务器端版本文件中的一条版本信息
 */
public class Version {

    // 版本检测间隔
    private String interval;
    // 最新版本号
    private int versionCode;
    // 最新版本名
    private String versionName;
    // 版本更新提示信息
    private String[] messages;
    // 版本更新包下载地址
    private String url;

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String[] getMessages() {
        return messages;
    }

    public void setMessages(String[] messages) {
        this.messages = messages;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the message elements rather than the array's identity, and prints
        // "null" when no messages were set.
        return "Version [interval=" + interval + ", versionCode=" + versionCode + ", versionName=" + versionName
            + ", messages=" + Arrays.toString(messages) + ", url=" + url + "]";
    }

}
