/*
 * Exposes two string resource ids as constants so other code can reach them through one class.
 */
package net.valsarex.onlinegame;

/* String resource ids that the receiver reads */
public class AppResources {
	
	public static final int appbrain_channel     = R.string.appbrain_channel;
	public static final int default_referrer_url = R.string.default_referrer_url;

}
