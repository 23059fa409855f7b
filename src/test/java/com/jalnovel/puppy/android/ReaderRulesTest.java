/*
 * Checks the rules the reader rests on without the full user flow: how BookFileParser and
 * BookFileUtil turn small V1 XML into words and chapters, how word breaking matches the V2 offsets
 * and what V2_OpenBookUtil looks up, how the stored chapter code and the book's privacy choose the
 * chapter split, and which bookmarks count as on the current page. Tests that need the app create
 * a Host and open ReaderActivity through ReaderJobsTest.surface; the others call the utilities
 * directly.
 */
package com.jalnovel.puppy.android;

import static org.junit.Assert.*;

import android.content.Intent;

import com.jalnovel.puppy.android.activity.ReaderActivity;
import com.jalnovel.puppy.android.model.Bookmark;
import com.jalnovel.puppy.android.model.Chapter;
import com.jalnovel.puppy.android.model.Page;
import com.jalnovel.puppy.android.model.ParseBookFileResultBean;
import com.jalnovel.puppy.android.util.BookFileParser;
import com.jalnovel.puppy.android.util.BookFileUtil;
import com.jalnovel.puppy.android.util.BookmarkDBManipulator;
import com.jalnovel.puppy.android.util.V2_OpenBookUtil;
import com.jalnovel.puppy.android.util.V2_StringToWordUtil;
import com.jalnovel.puppy.android.view.BookPageSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the reader's jobs rest on: V1 parsing, V2 offsets, chapter codes, a page's bookmarks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderRulesTest {

	/**
	 * Left null by the tests that only call utilities, which is why stop checks it.
	 */
	private Host host;

	@After
	public void stop() {
		if (host != null) {
			host.stop();
		}
	}

	/**
	 * Wraps content in a CDATA section inside book_content, so markers such as <-p> reach the
	 * parser as plain text.
	 */
	private static String v1(String content, String editType) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><book><edit_type>" + editType
				+ "</edit_type><book_content><![CDATA[" + content + "]]></book_content></book>";
	}

	private static ParseBookFileResultBean parse(String xml) throws Exception {
		return BookFileParser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void v1ParagraphsBecomeWordsWithLineBreaks() throws Exception {
		ParseBookFileResultBean b = parse(v1("第一段。<-p>Second paragraph here.<-p>---<-p>第三段", "auto"));
		assertEquals("auto", b.getEdit_type());
		// With -1 as chapter length, each CJK character is its own word and each English word
		// keeps its trailing space. Each <-p> ends a paragraph with two "\n" words, and the last
		// paragraph gets them too. The "---" paragraph yields no words and no line breaks of its
		// own, so the list holds three pairs of breaks rather than four.
		List<String> words = BookFileUtil.convertBookToWordArrayAndGenChapterArray(b.getBookContent(), -1).getWordArray();
		assertEquals(Arrays.asList("第", "一", "段", "。", "\n", "\n", "Second ", "paragraph ", "here.", "\n", "\n",
				"第", "三", "段", "\n", "\n"), words);
	}

	@Test
	public void aChapterThatEndsWithTheBookIsTheLastOne() {
		StringBuilder text = new StringBuilder();
		// 1500 consecutive characters starting at 一, so each word differs.
		for (int w = 0; w < 1500; w++) {
			text.append((char) ('一' + w));
		}
		List<Chapter> chapters = BookFileUtil.convertBookToWordArrayAndGenChapterArray(text.toString(), 1000).getChapterArray();
		// With a chapter length of 1000, the book still makes a single chapter, titled 1/1; it
		// ends at 1502, the 1500 characters plus the two line-break words the paragraph ends with.
		assertEquals(1, chapters.size());
		assertEquals("1/1 (每章5分鐘)", chapters.get(0).getTitle());
		assertEquals(1502, chapters.get(0).getBook_word_cursor_end());
	}

	@Test
	public void v1NotAutoOrBrokenShowsTheRawText() throws Exception {
		// Any edit_type other than auto is reported as "error", with the whole raw XML as the
		// content; truncated XML also comes back as it was given, and an empty stream gives 無資料.
		String manual = v1("第一段<-p>第二段", "manual");
		assertEquals("error", parse(manual).getEdit_type());
		assertEquals(manual, parse(manual).getBookContent());
		assertEquals("<book><edit_type>auto", parse("<book><edit_type>auto").getBookContent());
		assertEquals("無資料", parse("").getBookContent());
	}

	@Test
	public void v2OffsetsFollowTheWordBreaking() throws Exception {
		String[] offsets = ReaderJobsTest.V2_OFFSETS.split("\n");
		for (int i = 0; i < offsets.length; i++) {
			// Each offset span must equal the number of words in its line: "Hello world, this is a
			// test." spans 15 - 9 = 6 words.
			String[] se = offsets[i].split(",");
			assertEquals(ReaderJobsTest.V2_LINES[i], Integer.parseInt(se[1]) - Integer.parseInt(se[0]),
					V2_StringToWordUtil.breakIntoWords(ReaderJobsTest.V2_LINES[i]).size());
		}
		host = new Host();
		V2_OpenBookUtil book = new V2_OpenBookUtil(host.app, "v2", ReaderJobsTest.v2Book(host.app.getCacheDir()).getPath());
		assertEquals(58, book.getTotalWordCount());
		// Word 12 is the fourth word of the section that starts at 9 (Hello 9, world 10, this 11,
		// is 12), so the forward list runs from "is " to the section's end. The backward list runs
		// from the section's start up to and including word 11.
		assertEquals(Arrays.asList("is ", "a ", "test."), book.getSectionWords_with_word_offset_start(12));
		assertEquals(Arrays.asList("Hello ", "world, ", "this "), book.getSectionWords_backward(11));
		// Position 58, the end of the book, falls in section 5, the last one.
		assertEquals(5, book.getSectionOffset(58));
	}

	/** A V1 book of 25 paragraphs of 100 words (102 with the line breaks): 2550 words. */
	private File longBook() throws Exception {
		// Each of the 25 paragraphs holds 100 distinct characters, and <-p> goes only between
		// paragraphs.
		StringBuilder text = new StringBuilder();
		for (int p = 0; p < 25; p++) {
			text.append(p > 0 ? "<-p>" : "");
			for (int w = 0; w < 100; w++) {
				text.append((char) ('一' + p * 100 + w));
			}
		}
		File f = new File(host.app.getCacheDir(), "long.xml");
		FileOutputStream out = new FileOutputStream(f);
		out.write(v1(text.toString(), "auto").getBytes("UTF-8"));
		out.close();
		return f;
	}

	private BookPageSurfaceView open(File book, String privacy, int chapterCode) {
		// The chapter code is written before the reader is built, since the reader reads it while
		// opening the book.
		host.app.getSharedPreferences("puppy_user", 0).edit().putInt("shared_pref_chapter_length", chapterCode).commit();
		// A null privacy leaves book_privacy null in the intent.
		Intent i = new Intent(host.app, ReaderActivity.class).putExtra("book_uid", "long")
				.putExtra("local_content_file_path", book.getPath()).putExtra("book_privacy", privacy);
		return ReaderJobsTest.surface(host, Robolectric.buildActivity(ReaderActivity.class, i).setup().get());
	}

	/**
	 * Reduces the reader's chapters to the last chapter's title and word range, or null when the
	 * reader made no chapters.
	 */
	private String chapters(File book, String privacy, int chapterCode) {
		List<Chapter> chapters = open(book, privacy, chapterCode).getChapters();
		if (chapters == null) {
			return null;
		}
		Chapter last = chapters.get(chapters.size() - 1);
		return last.getTitle() + " " + last.getBook_word_cursor_start() + "-" + last.getBook_word_cursor_end();
	}

	@Test
	public void chapterCodesSetChapterLengthForPublicBooksOnly() throws Exception {
		host = new Host();
		File book = longBook();
		// A missing privacy with code 0 gives the same split as a public book with code 100: three
		// chapters, the last from 2040 to 2550. Code 101 gives two, and 102 one chapter over the
		// whole book. CHAPTER_LENGTH_NONE and a private book give no chapters.
		assertEquals("3/3 (每章5分鐘) 2040-2550", chapters(book, null, 0));
		assertEquals("3/3 (每章5分鐘) 2040-2550", chapters(book, "public", 100));
		assertEquals("2/2 (每章10分鐘) 2040-2550", chapters(book, "public", 101));
		assertEquals("1/1 (每章15分鐘) 0-2550", chapters(book, "public", 102));
		assertNull(chapters(book, "public", ReaderActivity.CHAPTER_LENGTH_NONE));
		assertNull(chapters(book, "private", 101));
	}

	/**
	 * Bookmark UIDs in the order the view lists them for its current page.
	 */
	private List<String> marksOnPage(BookPageSurfaceView v) {
		List<String> uids = new ArrayList<String>();
		for (Bookmark b : v.getCurrentPageBookmarkList()) {
			uids.add(b.getBookmarkUID());
		}
		return uids;
	}

	@Test
	public void bookmarksOnAPageAreItsRangeInItsChapter() throws Exception {
		host = new Host();
		BookPageSurfaceView v = open(longBook(), "public", 100);
		Page p = v.getCurrentPage();
		int end = p.getContent_word_cursor_end();
		BookmarkDBManipulator db = new BookmarkDBManipulator(host.app);
		// The third argument is the chapter and the fourth the word position. "first" and "last"
		// sit on the page's first and last words in chapter 0, "next" on the first word past the
		// page, and "other chapter" in chapter 1.
		db.insert("first", "long", 0, 0, "t", "");
		db.insert("last", "long", 0, end - 1, "t", "");
		db.insert("next", "long", 0, end, "t", "");
		db.insert("other chapter", "long", 1, 1, "t", "");
		// The page's range includes its start and excludes its end: word end - 1 is on this page
		// and word end on the next, and a mark in another chapter is on neither.
		assertEquals(Arrays.asList("first", "last"), marksOnPage(v));
		v.goToNextPage();
		assertEquals(Arrays.asList("next"), marksOnPage(v));
	}
}
