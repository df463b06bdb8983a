/*
 * Provides one shared Logger configured for this SDK, reached through LogHolder.getInstance().
 * warn and error are shortcuts to it.
 */
package com.getui.oneid.util;

import com.getui.gtc.base.GtcProvider;
import com.getui.gtc.base.log.Logger;

/**
 * 输出 OneIdSDK 的 logger
 * <pre>
 * final Logger logger = OneIdLog.LogHolder.getInstance().logger;
 * logger.w(...);
 * </pre>
 */
public final class OneIdLog {

    public final Logger logger;

    /**
     * 构造方法，初始化
     */
    private OneIdLog() {
        // The context is taken from GtcProvider when the holder class is first initialised.
        logger = new Logger(GtcProvider.context());
        // 日志中的 TAG
        logger.setGlobalTag("oneid");
        // 是否输出到文件，由属性 oneid.fileLog 控制
        logger.setFileEnableProperty("oneid.fileLog");
        // 是否输出到 Logcat
        logger.setLogcatEnable(false);
        // 日志文件名的后缀
        logger.setLogFileNameSuffix("oneid");
        logger.setStackOffset(1);
    }

    public static void warn(String msg, Throwable t) {
        LogHolder.getInstance().logger.w(msg, t);
    }

    public static void error(String msg, Throwable t) {
        LogHolder.getInstance().logger.e(msg, t);
    }

    public static final class LogHolder {

        /**
         * Created on the first access to LogHolder, including through warn or error. JVM class
         * initialisation makes it a single instance.
         */
        private static final OneIdLog instance = new OneIdLog();

        public static OneIdLog getInstance() {
            return instance;
        }
    }
}
