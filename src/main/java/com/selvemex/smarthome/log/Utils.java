package com.selvemex.smarthome.log;

import android.text.TextUtils;
import android.util.Log;

/**
 * Helpers for DiskLog's records.
 */
public class Utils
{

  public static String getStackTraceString(Throwable tr)
  {
    return Log.getStackTraceString(tr);
  }

  public static boolean isEmpty(String str)
  {
    return TextUtils.isEmpty(str);
  }

  /**
   * The name of a Logger priority, e.g. Logger.INFO gives "INFO"; an unknown one gives its number.
   */
  public static String logLevel(int priority)
  {
    switch (priority)
    {
      case Logger.VERBOSE:
        return "VERBOSE";
      case Logger.DEBUG:
        return "DEBUG";
      case Logger.INFO:
        return "INFO";
      case Logger.WARN:
        return "WARN";
      case Logger.ERROR:
        return "ERROR";
      case Logger.ASSERT:
        return "ASSERT";
      default:
        return String.valueOf(priority);
    }
  }
}
