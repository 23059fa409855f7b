/*
 * Has no members, and its private constructor means no instance can be made.
 */
package com.jalnovel.puppy.android.util;

public class StoreListingDataParser {
	
	private StoreListingDataParser(){
		
	}
}
