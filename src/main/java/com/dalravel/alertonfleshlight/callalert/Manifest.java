/*
 * Exposes two permission name strings as constants under a nested permission class.
 */
package com.dalravel.alertonfleshlight.callalert;

public final class Manifest {
	  public static final   class  permission  {
		  public static final String C2D_MESSAGE = "com.istudio.flashnotification.permission.C2D_MESSAGE";
		  public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
		}
	}
