/*
 * Formats log records and sends them out in two ways. The static log builds a timestamped,
 * comma-separated line and sends it as a UDP datagram to a listener on the loopback address at
 * MQConfig.logListenPort. For INFO and above it also hands a JSON record to LogProducer.
 * Separately, the singleton's log(String) queues text onto a dedicated HandlerThread, whose
 * WriteHandler appends it to sm.log under external storage and deletes the file once it reaches 10
 * MB. The static formatter and Date are shared by every static call; calls that come through
 * Logger are serialized by its synchronized methods.
 */
package com.selvemex.smarthome.log;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.rabbitmq.MQConfig;
import com.selvemex.smarthome.rabbitmq.log.LogProducer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class DiskLog
{

  /**
   * Separates timestamp, level name and message within one record.
   */
  private static final String SEPARATOR = ",";

  /**
   * Stands in for line separators inside a message, so each record stays on a single line of
   * output.
   */
  private static final String NEW_LINE_REPLACEMENT = " <br> ";

  /**
   * Log directory, resolved once when the singleton is constructed.
   */
  private String folderName = Environment.getExternalStorageDirectory().getAbsolutePath()
      + File.separatorChar + "smarthome";

  /** Max file size is 10MB = 10 * 1024 * 1024. */
  private static final int MAX_BYTES = 10 * 1024 * 1024;

  /**
   * Platform line separator; it ends every record and is the text replaced inside messages.
   */
  private static final String NEW_LINE = System.getProperty("line.separator");

  /**
   * Shared by every static log call and set to the current time just before formatting.
   */
  private static Date date = new Date();

  /**
   * Created lazily by getInstance.
   */
  private static DiskLog instance = null;

  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
      Locale.UK);

  /**
   * Bound to the background looper in the constructor; every file write is posted through it.
   */
  private Handler handler = null;

  /**
   * Synchronized so that concurrent first calls still create only one instance and one writer
   * thread.
   */
  public synchronized static DiskLog getInstance()
  {
    if (instance == null)
    {
      instance = new DiskLog();
    }
    return instance;
  }

  private DiskLog()
  {
    // The thread's looper is never quit here, so queued writes run in order for the life of the
    // process.
    HandlerThread ht = new HandlerThread("SmartHomeFileLogger");
    ht.start();
    handler = new WriteHandler(ht.getLooper());
  }

  /**
   * Builds the message first: with both text and a throwable it becomes "msg : trace"; with only a
   * throwable it is just the trace; null or empty becomes a placeholder. For example, priority 4
   * with "a\nb" (on a platform using "\n") yields "<time>,<level name>,a <br> b" plus a line
   * separator.
   */
  public static void log(int priority, Throwable tr, String msg, String className,
      String methodName, DatagramSocket socket)
  {
    if (tr != null && msg != null)
    {
      msg = msg + " : " + Utils.getStackTraceString(tr);
    }
    if (tr != null && msg == null)
    {
      msg = Utils.getStackTraceString(tr);
    }
    if (Utils.isEmpty(msg))
    {
      msg = "Empty/NULL log message";
    }

    date.setTime(System.currentTimeMillis());

    StringBuilder builder = new StringBuilder();
    builder.append(dateFormat.format(date));
    builder.append(SEPARATOR);
    builder.append(Utils.logLevel(priority));
    if (msg.contains(NEW_LINE))
    {
      msg = msg.replaceAll(NEW_LINE, NEW_LINE_REPLACEMENT);
    }
    builder.append(SEPARATOR);
    builder.append(msg);
    builder.append(NEW_LINE);
    // The datagram goes out for every priority, before the remote-forwarding check.
    senData(socket, builder.toString());
    // INFO (4), WARN, ERROR and ASSERT are also forwarded through LogProducer; VERBOSE and DEBUG
    // stay local. The JSON carries the newline-replaced message without timestamp.
    if (priority >= Logger.INFO)
    {
      try
      {
        JSONObject data = new JSONObject();
        data.put("apptype", "android");
        data.put("sn", SDKConfig.phoneNumber);
        data.put("message", msg);
        data.put("level", Utils.logLevel(priority));
        data.put("class", className);
        data.put("method", methodName);

        LogProducer.sendLog(data.toString());
      }
      catch (Exception e)
      {
        // Failures while building or sending the JSON are printed and swallowed, so logging never
        // throws to the caller.
        e.printStackTrace();
      }
    }
  }

  /**
   * Encodes with the platform default charset and sends to the loopback address; any failure,
   * including a null socket, is dropped silently.
   */
  private static void senData(DatagramSocket socket, String str)
  {
    try
    {
      byte[] data = str.getBytes();
      DatagramPacket packet = new DatagramPacket(data, data.length);
      InetAddress sIA = InetAddress.getByName("127.0.0.1");
      DatagramPacket sendPacket = new DatagramPacket(data, data.length, sIA,
          MQConfig.logListenPort);
      socket.send(sendPacket);
    }
    catch (Exception e)
    {}
  }

  public void log(String msg)
  {
    // Queues the text as message 0 and returns at once; the write happens later on the logger
    // thread, in queue order.
    handler.sendMessage(handler.obtainMessage(0, msg));
  }

  class WriteHandler extends Handler
  {

    WriteHandler(Looper looper)
    {
      super(looper);
    }

    /**
     * Runs on the logger thread, so file access is sequential and never blocks the caller.
     */
    @Override
    public void handleMessage(Message msg)
    {
      String content = (String) msg.obj;

      File folder = new File(folderName);
      if (!folder.exists())
      {
        // Creates the whole directory path if it is missing; the result of mkdirs is not checked.
        folder.mkdirs();
      }

      File file = new File(folder, "sm.log"); //$NON-NLS-1$

      // Once the file holds at least MAX_BYTES, all of it is discarded with no backup, and this
      // write starts an empty file.
      if (file.length() >= MAX_BYTES)
      {
        // File reaches maximum size, we delete the old one and create a new
        // one
        file.delete();
        file = new File(folder, "sm.log");
      }

      FileWriter fileWritter = null;
      try
      {
        // Opened in append mode, so each queued message is added to the end of the file.
        fileWritter = new FileWriter(file, true);
        fileWritter.append(content);
        fileWritter.flush();
        fileWritter.close();
      }
      catch (IOException e)
      {
        // On an I/O error the writer is flushed and closed if it had been opened; the message
        // itself is lost.
        if (fileWritter != null)
        {
          try
          {
            fileWritter.flush();
            fileWritter.close();
          }
          catch (IOException ex)
          {
            // do nothing
          }
        }
      }
    }
  }
}
