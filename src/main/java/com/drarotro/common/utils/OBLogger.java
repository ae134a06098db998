/*
 * Wraps a Play logger for one class. The methods that take a context prefix the message with the
 * context name in brackets, while the overloads without a context log the message unchanged.
 */
package com.drarotro.common.utils;

import com.drarotro.easycapture.context.HostContext;

import play.Logger;

/**
 * Logger writing the host context name before each message.
 */
public class OBLogger {

    private final Logger.ALogger logger;

    public OBLogger(Class<?> clazz) {
        logger = Logger.of(clazz);
    }

    /**
     * A null context gives '[-] ', so messages logged outside any context keep the same shape. For
     * example, context 'main' and message 'started' give '[main] started'.
     */
    private static String prefix(HostContext context, String message) {
        return "[" + (context == null ? "-" : context.getName()) + "] " + message;
    }

    public void debug(HostContext context, String message) {
        logger.debug(prefix(context, message));
    }

    public void info(HostContext context, String message) {
        logger.info(prefix(context, message));
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(HostContext context, String message) {
        logger.warn(prefix(context, message));
    }

    public void error(HostContext context, String message) {
        logger.error(prefix(context, message));
    }

    public void error(HostContext context, String message, Throwable e) {
        logger.error(prefix(context, message), e);
    }

    public void error(String message, Throwable e) {
        logger.error(message, e);
    }
}
