/*
 * Wraps android.util.Log so that every line carries a per-instance tag. Each factory call builds a
 * new instance whose tag is the given string or the class's simple name. Formatted variants test
 * enabled before calling format, so no string is built when output is off. Plain-text variants
 * skip that test and rely on the check inside logDebug, logInfo or logWarn. The error methods call
 * Log.e directly.
 */
package com.alnolia.tv.util;

import android.util.Log;

import com.alnolia.tv.app.TVKankanApplication;

/**
 * 日志写入器，稍作了封装。
 */
public final class Logger {

    public static Logger create(String tag) {
        Logger log = new Logger();
        log.tag = tag;
        return log;
    }

    public static Logger getLogger(String tag) {
        return create(tag);
    }

    public static Logger getLogger(Class<?> clazz) {
        return create(clazz.getSimpleName());
    }

    /**
     * This field is public and mutable; create overwrites the default with the requested tag.
     */
    public String tag = "TvKankan";
    /**
     * Debug, info, warn, trace and exception output is suppressed in FORMAL builds; error is always
     * written.
     */
    public final boolean enabled = TVKankanApplication.buildType != TVKankanApplication.BuildType.FORMAL;

    /**
     * Fills each {} with the next argument; arguments left over are appended, so
     * info("tag", msg) keeps msg.
     */
    static String format(String content, Object... args) {
        // Each {} becomes %s before String.format runs, so a literal percent sign in content must
        // be written %%. For example, format("a={} b={}", 1, 2, 3) first gives "a=1 b=2". The
        // split then finds 2 placeholders, and the loop appends " 3" to make "a=1 b=2 3".
        StringBuilder text = new StringBuilder(String.format(content.replaceAll("\\{\\}", "%s"), args));
        // The -1 limit keeps trailing empty pieces, so a {} at the very end of content is still
        // counted.
        for (int i = content.split("\\{\\}", -1).length - 1; args != null && i < args.length; i++) {
            text.append(' ').append(args[i]);
        }
        return text.toString();
    }

    /**
     * 写入DEBUG日志。
     */
    public final void debugFormat(String content, Object... args) {
        if (enabled) {
            logDebug(tag, format(content, args));
        }
    }

    public final void debug(String debugText) {
        // No outer enabled test is needed here because logDebug performs it.
        logDebug(tag, debugText);

    }

    public final void debug(String content, Object... args) {
        if (enabled) {
            logDebug(tag, format(content, args));
        }
    }

    public final void d(String debugText) {
        logDebug(tag, debugText);
    }

    public final void debugText(String debugText) {
        logDebug(tag, debugText);
    }

    private void logDebug(String tag, String debugText) {
        if (enabled) {
            Log.d(tag, debugText);
        }
    }

    /**
     * 写入ERROR信息。
     */
    public final void error(String errorText) {
        Log.e(tag, errorText);
    }

    public final void error(String content, Object... args) {
        Log.e(tag, format(content, args));
    }

    public final void error(Throwable t) {
        // The empty message leaves the stack trace as the whole entry.
        Log.e(tag, "", t);
    }

    public final void e(String errorText) {
        Log.e(tag, errorText);
    }

    /**
     * 写入格式化后的INFO日志。
     */
    public final void infoFormat(String content, Object... args) {
        if (enabled) {
            logInfo(tag, (format(content, args)));
        }
    }

    public final void info(String infoText) {
        logInfo(tag, infoText);
    }

    public final void info(String content, Object... args) {
        if (enabled) {
            logInfo(tag, format(content, args));
        }
    }

    public final void infoText(String infoText) {
        logInfo(tag, infoText);
    }

    /**
     * This method is public and takes its own tag, so callers can log under a tag other than this
     * instance's.
     */
    public final void logInfo(String tag, String infoText) {
        if (enabled) {
            Log.i(tag, infoText);
        }
    }

    /**
     * 写入格式化后的WARN信息。
     */
    public final void warnFormat(String content, Object... args) {
        if (enabled) {
            logWarn(tag, (format(content, args)));
        }
    }

    public final void warn(String warnText) {
        logWarn(tag, warnText);
    }

    public final void warn(String content, Object... args) {
        if (enabled) {
            logWarn(tag, format(content, args));
        }
    }

    public final void trace(String content, Object... args) {
        // trace is an alias that writes at verbose level.
        verbose(content, args);
    }

    public final void verbose(String content, Object... args) {
        if (enabled) {
            Log.v(tag, format(content, args));
        }
    }

    public final void logException(Throwable t) {
        if (enabled) {
            // Exceptions are written at warn level together with their stack trace.
            Log.w(tag, "", t);
        }
    }

    public final void warnText(String warnText) {
        logWarn(tag, warnText);
    }

    private void logWarn(String tag, String warnText) {
        if (enabled) {
            Log.w(tag, warnText);
        }
    }
}
