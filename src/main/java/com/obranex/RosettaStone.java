/*
 * Static logging hub: components register named callbacks, and log and logEvent pass each message
 * or event to every registered callback in registration order. Levels start disabled because
 * log_level_status is a fresh boolean array, so log delivers nothing at a level until
 * enable_log_level has been called for it. notify_user shows an alert on an activity's UI thread.
 * The callback lists are plain static lists without synchronization, shared process-wide.
 */
package com.obranex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RosettaStone {
		
	private static List<log_callback> log_callbacks = new ArrayList<log_callback>();
	private static List<event_callback> event_callbacks = new ArrayList<event_callback>();
	private static ArrayList<LogEntry> logs;
	
	/**
	 * One flag per enum constant, indexed by ordinal.
	 */
	private static boolean[] log_level_status = new boolean[log_level.values().length];  

	// register each callback name at most once
	public static void add_log_callback(log_callback log_cb) {		
        // Duplicates are matched by name alone, so a second, different callback object with an
        // existing name is dropped silently.
        for (int i = 0; i < log_callbacks.size(); i++) {
        	if (log_callbacks.get(i).get_callback_name().equals(log_cb.get_callback_name()))
        	{ return; }
        }
		log_callbacks.add(log_cb);
	}
	
	// register each callback name at most once
		public static void add_event_callback(event_callback cb) {		
	        for (int i = 0; i < event_callbacks.size(); i++) {
	        	if (event_callbacks.get(i).get_callback_name().equals(cb.get_callback_name()))
	        	{ return; }
	        }
			event_callbacks.add(cb);
		}
	
	// enable log_levels
	public static void enable_log_level(log_level level) {
		log_level_status[level.ordinal()] = true;
		return;
	}
	
	public static void log(log_level level, String tag, String message) {
		// A missing callback is only reported to the Android log; the call goes on and delivers
		// nothing.
		if (log_callbacks.isEmpty()) {
			Log.e("Rosettastone","no log_callbacks added" );
		}
		// check for log levels and send messages
		if (log_level_status[level.ordinal()] == true) { 
			for (log_callback log_cb : log_callbacks) {
				log_cb.write_message(level, message, tag);
			}
		}
		return;
	}
	
	/**
	 * Events have no level filter and go to every event callback.
	 */
	public static void logEvent(String type, LogEvent.EventParam... args) {
		if (event_callbacks.isEmpty()) {
			Log.e("Rosettastone","no log_event_callbacks added" );
		}
		// send events
		for (event_callback cb : event_callbacks) {
			cb.write_event(type,args);
		}
		return;
	}

	
	/**
	 * ctxt must be an Activity, or the cast in the worker thread throws. The method returns true
	 * as soon as the thread starts, before any dialog appears; a null message or title skips the
	 * dialog.
	 */
	public static boolean notify_user(final String message, final String title, final Context ctxt) {
		if(ctxt == null) {
			return false;
		}
		
		Thread thr = new Thread() {
			   @Override
			   public void run() {
			     Activity actvt = (Activity) ctxt;

			     // Dialogs must be built and shown on the UI thread, hence the hop from the worker
			     // thread.
			     actvt.runOnUiThread(new Runnable() {
			       @Override
			       public void run() {
			     AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(ctxt);
			 
				if(dlgAlert != null && message != null && title != null) {
					dlgAlert.setMessage(message).setTitle(title);
					dlgAlert.setPositiveButton("Ok",null);
					AlertDialog dialog = dlgAlert.create();
					dialog.show();
				}
			       }	
			   });
			   }
			 };
			 thr.start();
			 
			 return true;
	}

	
	public static void print_stacktrace() {
		java.lang.Thread.dumpStack();
		return;
	}

	public enum log_level {
		debug,
		info,
		warn,
		error
		  }
	
	public interface log_callback {
		public String get_callback_name();
		public void write_message(log_level level, String message, String tag);
	}
	//Interface for callback mechanism
	public interface event_callback {
		public  String get_callback_name();
		public void write_event(String type, LogEvent.EventParam... args);
	}
	 
	class LogEntry {
		public int idx;
		public String log_text;
		public long timestamp;
		
		public LogEntry (int index, String log) {
			this.idx = index;
			this.log_text = log;
			// FIXME: time of log not yet known, use time of LogEntry creation
			// for now
			this.timestamp = SystemClock.elapsedRealtimeNanos();
			return;
		}
	}
	
	public static class LogEvent {
		public EventType event;
		public EventParam[] opt_args;// various flexible event parameters
		public long timestamp;
		
		 /**
		  * The value is generic, so a parameter can carry any object type.
		  */
		 public static class EventParam<basic_type> {
			 public String key;
			 public basic_type value;
			 
			 public EventParam (String key, basic_type val){
				 this.key = key;
				 this.value = val;
			 }
		}
		
		public LogEvent (int index, EventType event) {
			this.event = event;
			// FIXME: time of event not yet known, use time of EventEntry creation
			// for now
			this.timestamp = SystemClock.elapsedRealtimeNanos();
			return;
		}
		
		public class EventType {
				public static final String DATA_EVENT = "data_event";
				public static final String SELECT_EVENT = "select_event";
				public static final String STATUS_EVENT = "status_event";
				public static final String FAIL_EVENT = "fail_event";
		 }
		 
	}
}
