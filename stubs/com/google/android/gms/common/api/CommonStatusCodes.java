// Stand-in for com.google.android.gms.common.api.CommonStatusCodes (play-services-basement).
package com.google.android.gms.common.api;

public class CommonStatusCodes {
	/**
	 * Only this code is defined here; the real class has many more.
	 */
	public static final int RESOLUTION_REQUIRED = 6;
}
