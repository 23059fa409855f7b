/*
 * Builds the product bean and the list, today, cutting and search response beans from JSON text,
 * then checks their getters against expected strings. BOOK is the one product entry inside every
 * list answer. book() joins ten product getters, so a single assertEquals covers a whole bean. The
 * cases run from a full entry to missing keys, values of the wrong type, answers with no data key
 * and an empty body.
 */
package com.jalnovel.puppy.android.model;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list answers' beans, as the store sends them and when keys are missing or the answer is no JSON. */
@RunWith(RobolectricTestRunner.class)
public class ListBeansTest {

	/**
	 * Of these keys, book() prints none of createdate, ownerDisplayName, ownerUid and
	 * productNumber, so the assertions say nothing about them.
	 */
	private static final String BOOK = "{\"bookId\":\"b1\",\"createdate\":\"5\",\"name\":\"N\",\"ownerDisplayName\":\"O\","
			+ "\"author\":\"A\",\"publisher\":\"P\",\"thumbnailImage\":\"b1.png\",\"ownerUid\":\"u\",\"eventTime\":7,"
			+ "\"category\":\"C\",\"privacy\":\"public\",\"productNumber\":\"EB1\",\"cover\":\"/c.png\"}";

	/**
	 * Getters are joined with commas in a fixed order. Concatenating a null would give the text
	 * null, so the empty fields expected below show that unread text values come back as empty
	 * strings.
	 */
	private static String book(ProductBean b) {
		return b.getProductId() + "," + b.getBookName() + "," + b.getAuthor() + "," + b.getPublisher() + ","
				+ b.getCover_file_name() + "," + b.getCategory() + "," + b.getPrivacy() + "," + b.getCover_url() + ","
				+ b.getContent_file_name() + "," + b.getEventTime();
	}

	@Test
	public void productReadsItsKeysAndStopsAtAMissingRequiredOne() throws Exception {
		// The content file name is built from the id: b1 gives b1_content.xml.
		assertEquals("b1,N,A,P,b1.png,C,public,/c.png,b1_content.xml,7", book(new ProductBean(new JSONObject(BOOK))));
		JSONObject o = new JSONObject(BOOK);
		o.remove("bookId");
		// Without bookId the id comes from _id.$oid, here x9, and the content file name follows
		// it.
		o.put("_id", new JSONObject().put("$oid", "x9"));
		o.remove("eventTime");
		o.remove("category");
		// A missing category reads as -1 and a missing eventTime as 0, while every other field
		// stays filled.
		assertEquals("x9,N,A,P,b1.png,-1,public,/c.png,x9_content.xml,0", book(new ProductBean(o)));
		o.remove("author");
		// With author gone, name is still read but every later field is left empty, category
		// included. So the -1 of the previous case is only set when reading gets as far as
		// category.
		assertEquals("x9,N,,,,,,,,0", book(new ProductBean(o)));
	}

	@Test
	public void listAnswers() {
		// The entries sit under data.list here, unlike the today and cutting answers, which use a
		// top-level queryResult.
		assertEquals(1, new GetBookListResponseBean("{\"data\":{\"list\":[" + BOOK + "]}}").getProducts().size());
		// no answer at all gives an empty list, not null
		assertEquals(0, new GetBookListResponseBean("").getProducts().size());
		GetTodayBookResponseBean today = new GetTodayBookResponseBean("{\"returnCount\":1,\"totalCount\":4,\"queryResult\":[" + BOOK + "]}");
		assertEquals("4 1 b1", today.getTotalCount() + " " + today.getReturnCount() + " " + today.getProducts().get(0).getProductId());
		// An empty body leaves totalCount at -1 rather than 0.
		assertEquals(-1, new GetTodayBookResponseBean("").getTotalCount());
		// bookId, ref and name fill the cutting id, url and title. returnCount is absent and reads
		// as -1, while totalCount is 2.
		GetCuttingListResponseBean cuts = new GetCuttingListResponseBean("{\"totalCount\":2,\"queryResult\":[{\"bookId\":\"c1\","
				+ "\"ref\":\"http://a/\",\"name\":\"T\",\"cuttingCnt\":\"x\",\"cutterDisplayName\":\"W\"}]}");
		CuttingBean c = cuts.getCutting_bean_list().get(0);
		// a value of the wrong type stops the reading there
		assertEquals("2 -1 c1 http://a/ T 0 ", cuts.getTotalCount() + " " + cuts.getReturnCount() + " " + c.getCutting_id()
				+ " " + c.getUrl() + " " + c.getTitle() + " " + c.getCutting_count() + " " + c.getCutter_name());
		// An answer with no queryResult key still gives an empty list.
		assertEquals(0, new GetCuttingListResponseBean("{\"totalCount\":0}").getCutting_bean_list().size());
		assertEquals(-1, new GetCuttingListResponseBean("").getTotalCount());
	}

	@Test
	public void searchAnswers() throws Exception {
		String entry = "{\"totalCount\":%d,\"list\":[" + BOOK + "]}";
		// In all mode the entries come from data.searchResult. Each entry holds one book, so a
		// list size of 1 rather than 2 shows the entries' lists are not joined, and the count 12
		// comes from the second entry.
		SearchResponseNewBean all = new SearchResponseNewBean(new JSONObject("{\"resultCode\":200,\"data\":{\"searchResult\":["
				+ String.format(entry, 9) + "," + String.format(entry, 12) + "]}}"), "all");
		// the last entry counts
		assertEquals("200 12 1", all.getResultCode() + " " + all.getResultCount() + " " + all.getlist().size());
		// In bookshelf mode the books come from a top-level queryResult. With no totalCount given,
		// the count expected is the number of entries, 2.
		SearchResponseNewBean shelf = new SearchResponseNewBean(new JSONObject("{\"resultCode\":200,\"queryResult\":["
				+ BOOK + "," + BOOK + "]}"), "bookshelf");
		assertEquals(2, shelf.getResultCount());
		shelf = new SearchResponseNewBean(new JSONObject("{\"resultCode\":401}"), "bookshelf");
		// Without queryResult the count is 0 but the list is null, unlike GetBookListResponseBean,
		// which gives an empty list.
		assertEquals("401 0 null", shelf.getResultCode() + " " + shelf.getResultCount() + " " + shelf.getlist());
	}
}
