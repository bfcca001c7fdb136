/*
 * Acts as the process-wide logging entry point. Each level method echoes the message to logcat
 * under the tag "Logger", then passes it to DiskLog.log together with the caller's class and
 * method names and one UDP socket opened when the singleton is built. Methods are synchronized on
 * the singleton, so records are formatted and sent one at a time. Null messages are dropped before
 * either output.
 */
package com.selvemex.smarthome.log;

import android.util.Log;

import java.net.DatagramSocket;

public class Logger
{
  private static final String TAG = Logger.class.getSimpleName();

  /**
   * Level values match android.util.Log's; DiskLog forwards INFO and above remotely.
   */
  public static final int VERBOSE = 2;

  public static final int DEBUG = 3;

  public static final int INFO = 4;

  public static final int WARN = 5;

  public static final int ERROR = 6;

  public static final int ASSERT = 7;

  private static Logger instance = null;

  /**
   * Bound to an ephemeral local port. It stays null if creation fails, and then every datagram
   * send fails silently.
   */
  private DatagramSocket socket = null;

  public synchronized static Logger getInstance()
  {
    if (instance == null)
    {
      instance = new Logger();
    }
    return instance;
  }

  private Logger()
  {
    try
    {
      socket = new DatagramSocket();
    }
    catch (Exception e)
    {

    }
  }

  public synchronized void d(String className, String method, String msg)
  {
    if (msg == null)
    {
      return;
    }
    Log.d(TAG, msg);
    DiskLog.log(DEBUG, null, msg, className, method, socket);
  }

  public synchronized void i(String className, String method, String msg)
  {
    if (msg == null)
    {
      return;
    }
    Log.i(TAG, msg);
    DiskLog.log(INFO, null, msg, className, method, socket);
  }

  public synchronized void e(String className, String method, String msg)
  {
    if (msg == null)
    {
      return;
    }
    Log.e(TAG, msg);
    DiskLog.log(ERROR, null, msg, className, method, socket);
  }

  /**
   * The throwable goes to logcat and is also appended to the DiskLog text as "msg : trace".
   */
  public synchronized void e(String className, String method, String msg, Throwable tr)
  {
    if (msg == null)
    {
      return;
    }
    Log.e(TAG, msg, tr);
    DiskLog.log(ERROR, tr, msg, className, method, socket);
  }

}
