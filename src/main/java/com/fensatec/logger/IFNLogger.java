package com.fensatec.logger;

/**
 * Logger handed out by FNLogger.getLogger.
 */
public interface IFNLogger {
    void verbose(String msg);
    void debug(String msg);
    void debug(String msg, Throwable e);
    void warn(String msg, Throwable e);
}
