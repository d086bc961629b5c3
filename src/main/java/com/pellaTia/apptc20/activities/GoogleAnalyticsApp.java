/*
 * Declares an Application subclass holding only static tracker fields and an enum of three tracker
 * names.
 */
package com.pellaTia.apptc20.activities;

import android.app.Application;

public class GoogleAnalyticsApp extends Application{

	    private static String PROPERTY_ID;

	    public static int GENERAL_TRACKER; 

	    
	    public enum TrackerName {
	        APP_TRACKER,
	        GLOBAL_TRACKER,
	        ECOMMERCE_TRACKER,
	    }
	}
