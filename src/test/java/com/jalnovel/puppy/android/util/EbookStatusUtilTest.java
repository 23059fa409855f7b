package com.jalnovel.puppy.android.util;

import static com.jalnovel.puppy.android.util.EbookStatusUtil.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The status bits of a book as the service sends them: the shelf hides, badges and blocks by them. */
public class EbookStatusUtilTest {

	@Test
	public void removedAndDraftBitsAreReadAndSetEachOnItsOwn() {
		assertTrue(isRemoved(0x10));
		assertTrue(isRemoved(0x12));
		assertFalse(isRemoved(0x20));
		assertTrue(isRemovedByPlatform(0x30));
		assertFalse(isRemovedByPlatform(0x10));
		assertTrue(isDraft(0x12));
		assertFalse(isDraft(0x10));
		assertFalse(isDraft(0x01));

		assertFalse(isBook(setDraft(0x10)));
		assertTrue(isBook(setBook(0x12)));

		assertEquals(0x12, setDraft(0x10));
		assertEquals(0x12, setDraft(0x1c));
		assertEquals(0x10, setBook(0x12));
		assertEquals(0x32, setRemovedByPlatform(setRemoved(0x02)));
		assertTrue(isSearchable(0));
		assertFalse(isSearchable(0x02));
	}
}
