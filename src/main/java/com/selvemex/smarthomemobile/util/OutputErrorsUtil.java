/*
 * Records exceptions as one JSON line each in a log file on external storage, with the writing
 * done on a single background thread. error() turns the stack trace and a description into a JSON
 * string tagged with time, familyid and sn. It then queues that string on the lazily started
 * OutputThread singleton. That thread waits on its own monitor while the queue is empty, takes
 * entries oldest first and appends each to the file through outputLog. Callers never block on file
 * I/O, and if storage is not mounted an entry is dropped without being written.
 */
package com.selvemex.smarthomemobile.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.selvemex.android.util.TimeUtil;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.util.SmartHomeHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OutputErrorsUtil {
	private static final String TAG=OutputErrorsUtil.class.getSimpleName();
	private static final String LOG_PATH="smarthomemobile/";	
	private static final String LOG_FILE="smarthomemoblie_error.log";
	/**
	 * Cached identity values stamped into every entry; both are looked up again together whenever
	 * either one is still empty.
	 */
	private static String familyid="";
	private static String sn="";
	
	private static void clearLog(){
		try{
		   if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		    	File file = new File(Environment.getExternalStorageDirectory(), LOG_PATH+LOG_FILE);
		    	if(file.exists()){
		    		file.delete();
		    	}
		   }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends opt plus a newline to the log file in UTF-8, creating the single directory level
	 * first if it is absent. Being static synchronized, it shares the class lock with error() and
	 * createError. Exceptions propagate to the caller, which is the output thread.
	 */
	private static synchronized void outputLog(String opt) throws Exception{
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	    	File logPath = new File(Environment.getExternalStorageDirectory(), LOG_PATH);
	    	if(!logPath.exists()){
	    		logPath.mkdir();
	    	}
	    	File file = new File(logPath, LOG_FILE);
	    	FileOutputStream fos = new FileOutputStream(file, true); //追加写入
	    	try {
	    		Writer out =new OutputStreamWriter(fos,"UTF-8");
	    		out.write(String.format("%s\n", opt));
	    		// Closing the writer flushes its buffered characters; the finally block still
	    		// closes fos if writing threw.
	    		out.close();
	    	} finally {
	    		fos.close();
	    	}
		}		
	}
	
	/**
	 * Captures the trace text on the caller's thread and only queues it; the file write happens
	 * later on OutputThread.
	 */
	public static synchronized void error(Exception ex, String desc){
		OutputThread.getInstance().addOpt(createError(Log.getStackTraceString(ex), desc));
	}
	
	/**
	 * Builds an entry with time, error, description, familyid and sn keys. If a put throws
	 * JSONException, it returns an empty string, which is still queued and written as a blank
	 * line.
	 */
	private static synchronized String createError(String error, String description){
        try {  
        	// Identity is fetched lazily on first use and fetched again while either value is
        	// empty, so early entries carry whatever values were available then.
        	if(TextUtils.isEmpty(familyid)||TextUtils.isEmpty(sn)){
        		familyid = SmartHomeHelper.getDeviceId();
        		sn=SDKConfig.sn;
        	}
        	
        	JSONObject json = new JSONObject();
            json.put("time", TimeUtil.ms2date(System.currentTimeMillis()));
            json.put("error", error);
            json.put("description", description);
            json.put("familyid", familyid); 
            json.put("sn", sn);
            return json.toString(); 
        } catch (JSONException e) {
            e.printStackTrace();  
        }  
        return "";
	}
	
	/**
	 * Single consumer thread; lst is a FIFO queue guarded by this instance's monitor, which also
	 * carries the wait/notify signalling.
	 */
	private static class OutputThread extends Thread{
		private boolean isRun=true;
		private boolean isStoping = false;
		private boolean isActive = false;
		private static OutputThread instance;
		
		/**
		 * Creates and starts the thread on the first call; it is reached from the class-locked
		 * error(), so two callers cannot create two threads through that path.
		 */
		public static OutputThread getInstance(){
			if(null==instance){
				instance=new OutputThread();
				instance.start();
			}
			return instance;
		}
		
        /**
         * Ends the loop through exit() only after run() has set isActive, then drops the singleton
         * so that the next getInstance() starts a new thread.
         */
        public void stopThread() {
        	Log.i(TAG, "stopThread(): instance = " + instance);
            if(instance != null && instance.isActive) {
	            	instance.exit();
					instance.isStoping = true;
            }
            instance = null;
        }
		
		private List<String> lst=new ArrayList<String>();
		private OutputThread(){
			
		}
		
		public synchronized void addOpt(String out){
			try{
				lst.add(out);
				playNotify();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		private void exit(){
			this.isRun=false;
			playNotify();
		}
		
		@Override
		public void run() {
			Log.i(TAG, "run(enter): instance = " + this);
            isActive = true;
            
			// isRun is re-checked after every wake-up; notify from addOpt or exit ends the wait.
			while(isRun){
				try{
					Log.i(TAG, "run(): waiting");
					synchronized(this) {
						if(lst.size() == 0) {
							// wait releases the monitor so addOpt can add items; continue re-reads
							// the size because a wake-up does not guarantee an item is waiting.
							playWait();
							continue;
						}
					}
					
					Log.i(TAG, "run(): isStoping = " + isStoping + ", lst.size() = " + lst.size());
				    // While a stop is pending, writing is held off and the flag is polled every 50
				    // ms.
				    while(isStoping) {
				    	sleep(50);                    
				        Log.i(TAG, "run(): sleep(50)");
				    }                                                                             					
					
					String opt;
					synchronized(this) {
						// Removing under the monitor but writing outside it lets producers keep
						// queuing during slow file I/O.
						opt=lst.remove(0);
					}
					outputLog(opt);
				}catch(Exception e){
					e.printStackTrace();
					try {
						// After a failure the entry has already been removed from the queue; the
						// thread pauses 5 seconds before trying the next one.
						sleep(5000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					} 
				}
			}
			
            isActive = false;
			Log.i(TAG, "run(exit): instance = " + this);
		}
		
		private synchronized void playWait(){
			try{
				wait();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		private synchronized void playNotify(){
			try{
				notify();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
