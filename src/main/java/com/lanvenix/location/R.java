package com.lanvenix.location;

/**
 * Contains resources used by this library.  
 */
public final class R {
	
	public static final class string {
        public static final int app_name=0x7f0c002d;
	}
}
