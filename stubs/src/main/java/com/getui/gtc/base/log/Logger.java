/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): a plain logger that prints to standard
 * output when Logcat output is enabled or the system property named by setFileEnableProperty is true.
 */
package com.getui.gtc.base.log;

import android.content.Context;

public class Logger {

    private String tag = "";
    private String fileEnableProperty = "";
    private boolean logcatEnable = true;

    public Logger(Context context) {
    }

    public void setGlobalTag(String tag) {
        this.tag = tag;
    }

    public void setFileEnableProperty(String property) {
        this.fileEnableProperty = property;
    }

    public void setLogcatEnable(boolean enable) {
        this.logcatEnable = enable;
    }

    public void setLogFileNameSuffix(String suffix) {
    }

    public void setStackOffset(int offset) {
    }

    public void d(String msg) {
        print("D", msg, null);
    }

    public void w(String msg) {
        print("W", msg, null);
    }

    public void w(Throwable t) {
        print("W", String.valueOf(t), t);
    }

    public void w(String msg, Throwable t) {
        print("W", msg, t);
    }

    public void e(Throwable t) {
        print("E", String.valueOf(t), t);
    }

    public void e(String msg, Throwable t) {
        print("E", msg, t);
    }

    private void print(String level, String msg, Throwable t) {
        if (!logcatEnable && !Boolean.getBoolean(fileEnableProperty)) return;
        System.out.println(level + "/" + tag + ": " + msg);
        if (t != null) t.printStackTrace(System.out);
    }
}
