package com.huawei.hms.support.api.logging;

import com.huawei.hms.support.log.HMSLog;

/**
 * hms fwk internal log helper:
 * format style define as: "|action_name|message"
 */
public class LogHelper{

    /**
     * Builds "|action|message", e.g. actionName "pay" and message "ok" give "|pay|ok"; a null
     * argument becomes the text "null".
     */
    private static String buildMessage(String actionName, String message){
        return new StringBuilder().append("|").append(actionName).append("|").append(message).toString();
    }

    /**
     * <p>
     * LogPriority      INFO
     * </p>
     * @param tag Log TAG
     * @param actionName action name
     * @param message log message
     */
    public static void info(String tag, String actionName, String message){
        // All three levels share buildMessage, so the "|action|message" shape is the same at every
        // priority.
        HMSLog.i(tag, buildMessage(actionName, message));
    }

    /**
     * <p>
     * LogPriority  WARN
     * </p>
     * @param tag Log TAG
     * @param actionName action name
     * @param message log message
     */
    public static void warn(String tag, String actionName, String message){
        HMSLog.w(tag, buildMessage(actionName, message));
    }

    /**
     * <p>
     * LogPriority ERROR
     * </p>
     * @param tag Log TAG
     * @param actionName action name
     * @param message log message
     */
    public static void error(String tag, String actionName, String message){
        HMSLog.e(tag, buildMessage(actionName, message));
    }
}
