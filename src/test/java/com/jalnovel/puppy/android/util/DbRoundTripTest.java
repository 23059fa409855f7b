/*
 * Each test makes a manipulator on the Robolectric application context, writes rows and reads them
 * back through its select methods. The row counts asserted assume every test starts from empty
 * tables. Update and delete return the number of rows they touched, checked as 1 for a match and 0
 * for none.
 */
package com.jalnovel.puppy.android.util;

import static org.junit.Assert.*;

import android.content.Context;

import com.jalnovel.puppy.android.model.Bookmark;
import com.jalnovel.puppy.android.model.DraftBean;
import com.jalnovel.puppy.android.model.Highlight;
import com.jalnovel.puppy.android.model.MyBookListBean;
import com.jalnovel.puppy.android.model.ReadingProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** What the manipulators store comes back through their SQLite helpers (each table really is made). */
@RunWith(RobolectricTestRunner.class)
public class DbRoundTripTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void draftsKeepTitleAndContentAndUpdateById() {
		DraftDBManipulator dbm = new DraftDBManipulator(context);
		// A positive return marks a stored row. The Chinese title and content check that non-ASCII
		// text survives the round trip.
		assertTrue(dbm.insert("d1", "標題", "內容") > 0);
		dbm.insert("d2", "other", "text");
		assertEquals(2, dbm.selectAll().size());
		// selectAll leaves the content empty even though 內容 was stored, while select by id,
		// further down, does return content.
		assertEquals("", dbm.selectAll().get(0).getDraft_content());
		DraftBean changed = new DraftBean();
		changed.setDraft_title("新標題");
		changed.setDraft_content("新內容");
		assertEquals(1, dbm.update("d1", changed));
		List<DraftBean> d1 = dbm.select("d1");
		assertEquals(1, d1.size());
		assertEquals("新標題", d1.get(0).getDraft_title());
		assertEquals("新內容", d1.get(0).getDraft_content());
		assertEquals("text", dbm.select("d2").get(0).getDraft_content());
		// An unknown id changes no row and, as the next line checks, does not insert one either.
		assertEquals(0, dbm.update("none", changed));
		assertTrue(dbm.select("none").isEmpty());
	}

	@Test
	public void readingProgressUpdatesAndDeletesByBook() {
		ReadingProgressDBManipulator dbm = new ReadingProgressDBManipulator(context);
		dbm.insert("b1", 120);
		dbm.insert("b2", 5);
		ReadingProgress p = new ReadingProgress();
		p.setWord_index(300);
		// update matches by book id and changes the word index from 120 to 300. b2 keeps its 5
		// after b1 is deleted.
		assertEquals(1, dbm.update("b1", p));
		assertEquals(300, dbm.select("b1").get(0).getWord_index());
		assertEquals(1, dbm.delete("b1"));
		assertTrue(dbm.select("b1").isEmpty());
		assertEquals(5, dbm.select("b2").get(0).getWord_index());
	}

	@Test
	public void bookmarksAndHighlightsAreKeptPerBook() {
		BookmarkDBManipulator bm = new BookmarkDBManipulator(context);
		// The arguments are bookmark id, book id, chapter index, character index, added time and
		// preview, in the same order as the getters compared below.
		bm.insert("m1", "b1", 2, 345, "20240101120000", "preview 1");
		bm.insert("m2", "b2", 0, 7, "20240101120001", "preview 2");
		Bookmark m = bm.select("b1").get(0);
		assertEquals(Arrays.asList("m1", "b1", 2, 345, "20240101120000", "preview 1"), Arrays.<Object>asList(
				m.getBookmarkUID(), m.getBookUID(), m.getChapterIndex(), m.getChar_index(), m.getAdded_time(), m.getPreview()));
		// delete takes the bookmark id, not the book id, and leaves m2 in place.
		assertEquals(1, bm.delete("m1"));
		assertEquals(1, bm.selectAll().size());

		HighlightDBManipulator hm = new HighlightDBManipulator(context);
		// The added time is stored but is not among the values compared below.
		hm.insert("h1", "b1", 10, 25, "20240101120000", "text");
		Highlight h = hm.select("b1").get(0);
		assertEquals(Arrays.asList("h1", "b1", 10, 25, "text"), Arrays.<Object>asList(
				h.getHighlightUID(), h.getBookUID(), h.getWord_cursor_start(), h.getWord_cursor_end(), h.getPreview()));
		// select filters by book id, so b2 has no highlights.
		assertTrue(hm.select("b2").isEmpty());
		assertEquals(1, hm.delete("h1"));
		assertTrue(hm.select("b1").isEmpty());
	}

	@Test
	public void bookStatusIsStoredAsTextThatReadsBack() {
		MyBookListBean a = new MyBookListBean();
		a.setBook_id("b1");
		// b gets no status, and its row reads back as the text 0. Status 2 reads back as the text
		// 2, which Integer.valueOf turns back into a number.
		a.setStatus(2);
		MyBookListBean b = new MyBookListBean();
		b.setBook_id("b2");
		BookStatusDBManipulator dbm = new BookStatusDBManipulator(context);
		dbm.insert(Arrays.asList(a, b));
		// Rows come back in insertion order here, b1 first and b2 second.
		assertEquals("b1", dbm.selectAll().get(0).getBook_id());
		assertEquals(2, (int) Integer.valueOf(dbm.selectAll().get(0).getAvailable()));
		assertEquals("0", dbm.selectAll().get(1).getAvailable());
		dbm.deleteAllRows();
		assertTrue(dbm.selectAll().isEmpty());
	}
}
