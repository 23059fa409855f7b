/*
 * Status codes as int bits: ST_BOOK (0) and ST_DRAFT (2) sit in the low four bits, and single-bit
 * flags from 16 to 128 sit above them. MASK_TYPE is ~15, so ANDing a status with it keeps only the
 * bits from 16 up.
 */
package com.jalnovel.puppy.android.model;

public class EbookStatusConstants {
	public final static int ST_NOTHING = -1;
	public final static int ST_BOOK = 0b0000;
	public final static int ST_DRAFT = 0b0010;
	public final static int ST_empty1 = 0b0100;
	public final static int ST_empty2 = 0b1000;
	
	public final static int ST_REMOVED_BY_USER = 0b10000;
	public final static int ST_REMOVED_BY_PLATFORM = 0b100000;
	public final static int ST_SEALED = 0b1000000;
	
	public final static int ST_SEALED_BY_PLATFORM = 0b10000000;
	
	
	//----utils-----
	public final static int MASK_TYPE = ~Integer.valueOf("1111", 2);
}
