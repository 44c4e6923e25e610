/*
 * Stores string settings in a private SharedPreferences file named by the constructor argument,
 * and uses the bundled asset default.properties as a fallback source of values. Each read and
 * write looks the preferences up again by that name, so separate instances built with the same
 * name see the same stored values. set commits each value synchronously. get returns only stored
 * values, while get_failsafe falls back to the asset defaults, and reset copies every default into
 * storage. The "reset" key serves as a crash flag.
 */
package com.obranex.dashcam;

import android.content.Context;
import android.content.SharedPreferences;

import com.obranex.RosettaStone;
import com.obranex.RosettaStone.log_level;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class PropertieAccess {
	Context ctxt;
	String filename;
	
	public PropertieAccess(Context context, String prop_filename)
	{
		filename = prop_filename;
		ctxt = context;
		open_read();
	}
	
	void open_read()
	{
		
	}
	
	void set_crashed_state()
	{
		set("reset","true");
	}

	void clear_crashed_state()
	{
		set("reset","false");
	}
	
	boolean has_crashed()
	{
		boolean ret;
		
		SharedPreferences settings = ctxt.getSharedPreferences(filename, Context.MODE_PRIVATE);
		 
		String res = settings.getString("reset", null);  

		// Boolean.parseBoolean gives false for null and for any text other than "true" (case
		// ignored), so a flag that was never set reads as not crashed.
		ret = Boolean.parseBoolean(res);
		
		if(ret)
		{
			RosettaStone.log(log_level.error, "Properties", "Crash has occured");
		}
		return ret;
	}

	/**
	 * Overwrites each key named in the defaults file with its default value, using one committed
	 * write per key; stored keys that are absent from the defaults keep their values.
	 */
	void reset()
	{
		RosettaStone.log(log_level.info,"PropertieAccess","resetting props");
		Properties props = open_read_default();
		Enumeration<String> proplist = (Enumeration<String>) props.propertyNames();
		
	    while (proplist.hasMoreElements()) 
	    {
	    	String i = proplist.nextElement();
	    	set(i, props.getProperty(i));
	    }
	}
	
	void save()
	{

	}
	
	void write(String key, String value, FileOutputStream fos)
	{
			SharedPreferences settings = ctxt.getSharedPreferences(filename, Context.MODE_PRIVATE);

			settings.edit().putString(key, value);
	}
	
	void close()
	{
		SharedPreferences settings = ctxt.getSharedPreferences(filename, Context.MODE_PRIVATE);

		settings.edit().apply();
	}
	
	void open_write(String key, String value)
	{
		set(key,value);
	}
	
	
	/**
	 * Parses default.properties from the app's assets into a fresh Properties object on every
	 * call; nothing is cached, so each fallback lookup parses the asset again.
	 */
	Properties open_read_default()
	{
		InputStream stream = null;  
		try {
			stream = ctxt.getAssets().open("default.properties");
		} catch (IOException e1) {
			RosettaStone.log(log_level.info,"PropertieAccess","open_read_default " + e1.getMessage());
			e1.printStackTrace();
		}
		Properties props = new Properties();
		try {
			props.load(stream);
			stream.close();
		} catch (IOException e) {
			RosettaStone.log(log_level.info,"PropertieAccess","open_read_default " + e.getMessage());
			e.printStackTrace();
		}
		
		return props;
	}	
	
	String get_failsafe(String key)
	{
		String ret = null;
		// A null key returns null before storage is touched.
		if(key == null)
			return null;
		
		SharedPreferences settings = ctxt.getSharedPreferences(filename, Context.MODE_PRIVATE);
		// A stored key wins over the default. For example, a "file_directory" that was never set
		// comes from the asset file, or is null if the asset lacks it too.
		if(settings.contains(key))
		{
			ret = settings.getString(key, ret);
		} 
		else
		{
			// not stored yet, fall back to the bundled defaults
			Properties props = open_read_default();
			ret = props.getProperty(key);
		}
		return ret;
	}
	
	String get(String key)
	{
		// Returns null for a key that was never stored, and never consults the asset defaults.
		SharedPreferences settings = ctxt.getSharedPreferences(filename, Context.MODE_PRIVATE);

		return settings.getString(key, null);
	}
	
	void set(String key, String value)
	{
		// commit() writes synchronously, so a following get() or a new instance sees the value.
		ctxt.getSharedPreferences(filename, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
