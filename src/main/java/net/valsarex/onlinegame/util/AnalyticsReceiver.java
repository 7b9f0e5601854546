/*
 * Handles an install-referrer broadcast: it URL-decodes the "referrer" extra, splits it into
 * key=value pairs, and stores the utm_campaign, utm_source, utm_content and utm_term values in the
 * default shared preferences as referrer_channel, referrer_extra, referrer_params and
 * referrer_url. Nothing is written once channel and extra are both stored. Parsed values are saved
 * only if channel and any non-empty extra are all digits, unless either contains "appbrain", in
 * which case resource defaults replace them.
 */
package net.valsarex.onlinegame.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLDecoder;

import net.valsarex.onlinegame.AppResources;

/* Install referrer receiver: stores the utm parameters of the referrer in the app preferences */
public class AnalyticsReceiver extends BroadcastReceiver {
	
	/**
	 * Gates every Log.d call in this class; nothing here changes it.
	 */
	private boolean verbose = true;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (verbose)
			Log.d("AnalyticsReceiver", "[onReceive]");
					
		// Retrieve referral data
		if (!intent.hasExtra("referrer")) {
			if (verbose) Log.d("AnalyticsReceiver", "Extra (referrer) not exists!");
			return;
		}

		String referrer = intent.getStringExtra("referrer");

		try {
			// Decoding runs before the split, so an encoded "%26" becomes '&' and acts as a pair
			// separator, and '+' becomes a space.
			referrer = URLDecoder.decode(referrer);
		} catch (IllegalArgumentException e) {
			// A '%' without two hex digits: keep the referrer as sent
		}
		if (verbose) Log.d("AnalyticsReceiver", "Referrer=" + referrer);
		String[] referrer_params = referrer.split("&");
		
		// Same file as the default shared preferences
		SharedPreferences app_preferences = context.getSharedPreferences(context.getPackageName()+"_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = app_preferences.edit();
		
		// An empty default stands for "not stored yet" in the checks below.
		String referrer_channel = app_preferences.getString("referrer_channel", "");
		String referrer_extra   = app_preferences.getString("referrer_extra",   "");
		String referrer_url     = app_preferences.getString("referrer_url",     "");
		
		if (!referrer_channel.equals("") && verbose)
		    Log.d("AnalyticsReceiver", "Old channel=" + referrer_channel);
		if (!referrer_extra.equals("")   && verbose)
            Log.d("AnalyticsReceiver", "Old extra=" + referrer_extra);
		if (!referrer_url.equals("")     && verbose)
            Log.d("AnalyticsReceiver", "Old url=" + referrer_url);
		
		// Keep existing values once both channel and extra are stored
		if (!referrer_channel.equals("")  && !referrer_extra.equals("")) 
		{
			if (verbose)
	            Log.d("AnalyticsReceiver", "Values already set! return");
			return;
		}
        
		// Set by any of the four utm keys, even when its value is empty.
		boolean save_new_data = false;
		
		// Starts as "" rather than null, so the channel check below always runs.
		String new_referrer_channel = "";
		String new_referrer_extra   = null;
		String new_referrer_params  = null;
		String new_referrer_url     = null;
		
		for (String referrer_param : referrer_params)
		{
			// split drops trailing empty parts, so "utm_term=" gives one element and value "",
			// while "=" gives an empty array and is skipped.
			String[] pair = referrer_param.split("=");
			if (pair == null || pair.length == 0) 
				continue;
			
			String key = pair[0];
			String value = pair.length == 1 ? "" : pair[1];
			
			// A key repeated later in the referrer overwrites the earlier value.
			if (key.equals("utm_campaign")) {
				if (verbose) Log.d("AnalyticsReceiver", ">>> referrer_channel=" + value);
				new_referrer_channel = value;
				save_new_data = true;
			}
			
			if (key.equals("utm_source")) {
				if (verbose) Log.d("AnalyticsReceiver", ">>> referrer_extra=" + value);
				new_referrer_extra = value;
				save_new_data = true;
			}
			
			if (key.equals("utm_content")) {
				if (verbose) Log.d("AnalyticsReceiver", ">>> referrer_params=" + value);
				new_referrer_params = value;
				save_new_data = true;
			}
			
			if (key.equals("utm_term")) {
				if (verbose) Log.d("AnalyticsReceiver", ">>> referrer_url=" + value);
				new_referrer_url = value;
				save_new_data = true;
			}
		}
		
		if (save_new_data) 
		{
			if (verbose) Log.d("AnalyticsReceiver", "Checking new referrer params...");
			
			boolean save_referrer_data = true;
			boolean appbrain_install   = false;
			
			// Non-numeric values are rejected; Appbrain installs get default values instead
			if (new_referrer_channel != null) {
				// With no utm_campaign the channel is "", which fails this match, so a referrer
				// such as "utm_source=5" alone saves nothing.
				if (!new_referrer_channel.matches("[0-9]+")) {
					if (verbose) Log.d("AnalyticsReceiver", "(!) Incorrect channel value! Ignoring...");
					save_referrer_data = false;
				}
				// Checked apart from the digit test, so "appbrain_x" fails that test yet still
				// sets the flag that forces saving below.
				if (new_referrer_channel.contains("appbrain")) {
					if (verbose) Log.d("AnalyticsReceiver", "(!) Appbrain channel!");
					appbrain_install = true;
				}
			}
			
			// An empty or absent extra is skipped, so unlike the channel it never blocks saving.
			if (new_referrer_extra != null && !new_referrer_extra.equals("")) {
				if (!new_referrer_extra.matches("[0-9]+")) {
					if (verbose) Log.d("AnalyticsReceiver", "(!) Incorrect extra value! Ignoring...");
					save_referrer_data = false;
				}
				if (new_referrer_extra.contains("appbrain")) {
					if (verbose) Log.d("AnalyticsReceiver", "(!) Appbrain extra!");
					appbrain_install = true;
				}
			}
				
			if (appbrain_install)
			{
				if (verbose) Log.d("AnalyticsReceiver", "Preparing referrer params for Appbrain installation...");
				save_referrer_data = true;
				// "216" is passed as a format argument to the resource string.
				new_referrer_channel = context.getString(AppResources.appbrain_channel, "216");
				if (verbose) Log.d("AnalyticsReceiver", ">>> Appbrain channel=" + new_referrer_channel);
				// Empty strings, not null, so stored extra and params are overwritten with "".
				new_referrer_extra   = "";
				new_referrer_params  = "";
				new_referrer_url     = context.getString(AppResources.default_referrer_url, "");
			}
			
			if (save_referrer_data) 
			{
				if (verbose) Log.d("AnalyticsReceiver", "Saving new referrer params...");

				// Null values leave the stored entry for keys absent from the referrer untouched.
				if (new_referrer_channel != null)
					editor.putString("referrer_channel", new_referrer_channel);
				if (new_referrer_extra != null)
					editor.putString("referrer_extra", new_referrer_extra);
				if (new_referrer_params != null)				
                    editor.putString("referrer_params", new_referrer_params);
                if (new_referrer_url != null)
                    editor.putString("referrer_url", new_referrer_url);
			}
		}
		
		// Synchronous write; it also runs when no value was put.
		editor.commit();
	}

}
