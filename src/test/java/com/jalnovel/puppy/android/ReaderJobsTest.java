/*
 * Drives the reader activity end to end under Robolectric. Each test opens a book: either a V1
 * book downloaded through the detail screen, or the V2 zip that v2Book builds, passed with the
 * shelf's intent extras. It then brings up the page surface by firing its callbacks by hand, taps,
 * swipes and presses menu buttons, and checks the page the view computed, its bitmap, the bookmark
 * and highlight databases and the shared preferences. Work handed to the drawing executor is
 * followed by drawn, so assertions see the finished page. Each test assigns host before anything
 * else, and the private surface must run before any helper that reads view.
 */
package com.jalnovel.puppy.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.BookDetailAndBuyActivity;
import com.jalnovel.puppy.android.activity.BookShelfAcitivty;
import com.jalnovel.puppy.android.activity.BookmarkListActivity;
import com.jalnovel.puppy.android.activity.MainActivity;
import com.jalnovel.puppy.android.activity.ReaderActivity;
import com.jalnovel.puppy.android.model.Bookmark;
import com.jalnovel.puppy.android.model.Highlight;
import com.jalnovel.puppy.android.model.Page;
import com.jalnovel.puppy.android.readertest.ReaderTestActivity;
import com.jalnovel.puppy.android.util.BookmarkDBManipulator;
import com.jalnovel.puppy.android.util.CanvasControllerThread;
import com.jalnovel.puppy.android.util.DeviceStorageUtil;
import com.jalnovel.puppy.android.util.HighlightDBManipulator;
import com.jalnovel.puppy.android.view.BookPageSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The reader's jobs R1-R8. The V1 book is the one the app saves from the stand-in (detail screen,
 * "免費下載", "立即閱讀"); the V2 book is a small zip made here and opened with the shelf's extras.
 * Robolectric's surface has no canvas: the surface callbacks are run by hand and the pages are
 * read from what the view computed (current page, page image), as the surface would show them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderJobsTest {

	/** paragraph.txt of the V2 sample and its offset.txt (checked in ReaderRulesTest). */
	static final String[] V2_LINES = { "第一段。這是測試。", "Hello world, this is a test.", "第三段 mixed 中英 text",
			"第四段文字比較長一點，用來換行與換頁。", "Fifth paragraph has several English words in it.", "第六段：最後一段。" };
	/**
	 * Each line is the start and end word position of one paragraph, and each end is the next
	 * start (0,9 then 9,15), so the book holds 58 words; ReaderRulesTest checks that each span
	 * equals the number of words breakIntoWords finds in its line.
	 */
	static final String V2_OFFSETS = "0,9\n9,15\n15,22\n22,41\n41,49\n49,58\n";

	/**
	 * Set by openV1, openV2 or the test itself; the same Host backs every activity a test builds.
	 */
	private Host host;
	/**
	 * Set only by the private surface, and read by page, image, touch, tap, swipe and menu, so
	 * those fail with a null view until surface has run.
	 */
	private BookPageSurfaceView view;
	/**
	 * Only openV1 sets this, so r8 is the one test that can press MainActivity's buttons.
	 */
	private MainActivity main;

	/**
	 * Stops the Host after every test; no test leaves host null, so this needs no check.
	 */
	@After
	public void stop() {
		host.stop();
	}

	/**
	 * Writes paragraph.txt (the lines joined by newlines, with no newline after the last) and
	 * offset.txt, both UTF-8, into a zip named sample.zip in dir, replacing any earlier one, and
	 * returns it.
	 */
	static File v2Book(File dir) throws Exception {
		File zip = new File(dir, "sample.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("paragraph.txt"));
		out.write(String.join("\n", V2_LINES).getBytes("UTF-8"));
		out.putNextEntry(new ZipEntry("offset.txt"));
		out.write(V2_OFFSETS.getBytes("UTF-8"));
		// Closing writes the zip's central directory; without it the archive could not be opened
		// as a zip.
		out.close();
		return zip;
	}

	/** Gets b3 through its detail screen as reader@example.com and opens it with "立即閱讀". */
	private ActivityController<ReaderActivity> openV1() throws Exception {
		// A fresh Host per open, so a test that opens twice stops the first Host before this runs.
		host = new Host();
		main = host.startMain();
		host.login("reader@example.com", "reader123");
		Intent i = new Intent(host.app, BookDetailAndBuyActivity.class).putExtra("product_id", "b3");
		BookDetailAndBuyActivity detail = Robolectric.buildActivity(BookDetailAndBuyActivity.class, i).setup().get();
		final Button buy = (Button) detail.findViewById(R.id.buy_button);
		final View shown = detail.findViewById(R.id.main_box_scroll_view);
		// The scroll view only shows once the detail has loaded, and the button only reads 免費下載
		// for a book this account does not own yet.
		host.until(() -> shown.getVisibility() == View.VISIBLE && "免費下載".contentEquals(buy.getText()));
		buy.performClick();
		// The download finishes off the main thread, so the wait polls until the completion dialog
		// with this title is the latest one.
		host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "下載完成!".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// In the completion dialog the positive button is the one that starts the reader
		// (ShelfJobsTest checks the intent it starts).
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// Builds the ReaderActivity the dialog just started and hands back its controller.
		return host.follow(ReaderActivity.class);
	}

	/** Opens the V2 sample with the extras the shelf puts. */
	private ActivityController<ReaderActivity> openV2() throws Exception {
		host = new Host();
		host.startMain();
		// The privacy is public and the path points at a zip freshly written into the app's cache
		// folder; setup runs create, start and resume.
		return Robolectric.buildActivity(ReaderActivity.class, new Intent(host.app, ReaderActivity.class)
				.putExtra("book_uid", "v2").putExtra("book_privacy", "public")
				.putExtra("local_content_file_path", v2Book(host.app.getCacheDir()).getPath())).setup();
	}

	/** Android creates the surface once the window shows: run its callbacks and wait for a page. */
	static BookPageSurfaceView surface(Host host, final ReaderActivity r) {
		// Settling first lets layout give the view its width and height, which the size event
		// below passes on.
		host.settle();
		final BookPageSurfaceView v = (BookPageSurfaceView) r.findViewById(R.id.my_surface_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
		// Each registered callback gets a destroy and then a create, in that order, as a window
		// that has just shown would deliver them.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceDestroyed(holder);
			c.surfaceCreated(holder);
		}
		// The size event carries the view's laid-out size, so pages are cut for the same width the
		// test later taps against.
		holder.emitSurfaceChanged(PixelFormat.RGB_565, v.getWidth(), v.getHeight());
		// A page exists only once the book has loaded and been laid out; the hidden progress
		// layout shows that loading finished.
		host.until(() -> r.findViewById(R.id.load_progress_layout).getVisibility() != View.VISIBLE
				&& v.getCurrentPage() != null);
		// The page can be set before its bitmap is drawn, so the executor is flushed before any
		// caller reads the image.
		drawn(host);
		return v;
	}

	private BookPageSurfaceView surface(ReaderActivity r) {
		// Stores the view as well, for the instance helpers that read it.
		return view = surface(host, r);
	}

	/** Waits until the page-drawing thread has run what was handed to it. */
	static void drawn(Host host) {
		// Queues a marker task behind what the view handed to the executor and waits until it has
		// run; that covers the earlier work only as long as the executor runs its tasks in the
		// order given.
		final AtomicBoolean done = new AtomicBoolean();
		CanvasControllerThread.backgroundExecutor.execute(() -> done.set(true));
		host.until(done::get);
	}

	private void touch(int action, float x, float y) {
		// Down time and event time are the same instant, and meta state is 0.
		long now = SystemClock.uptimeMillis();
		// Going through dispatchTouchEvent reaches the view's touch listener as a real touch
		// would.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * The height is fixed at 200; the x position decides the effect, as pageThrough shows: near
	 * the right edge turns forward, near the left edge turns back, and the middle toggles the menu
	 * bar.
	 */
	private void tap(float x) {
		touch(MotionEvent.ACTION_DOWN, x, 200);
		touch(MotionEvent.ACTION_UP, x, 200);
		drawn(host);
	}

	/**
	 * A single 80-pixel move is enough to count as a swipe: towards the left turns forward and
	 * towards the right turns back.
	 */
	private void swipe(float from, float to) {
		touch(MotionEvent.ACTION_DOWN, from, 200);
		touch(MotionEvent.ACTION_MOVE, to, 200);
		touch(MotionEvent.ACTION_UP, to, 200);
		drawn(host);
	}

	private Page page() {
		return view.getCurrentPage();
	}

	private int percent() {
		// The footer reads like "12%", which gives 12.
		return Integer.parseInt(page().get_footer_percent_text().replace("%", ""));
	}

	private Bitmap image() throws Exception {
		// Reads the private bitmap field by reflection, so renaming that field breaks these tests.
		java.lang.reflect.Field f = BookPageSurfaceView.class.getDeclaredField("mCurrentImage");
		f.setAccessible(true);
		return (Bitmap) f.get(view);
	}

	/**
	 * The middle tap opens the menu bar first; the assertion makes sure the bar is up before its
	 * button is clicked.
	 */
	private void menu(ReaderActivity r, int button) {
		tap(view.getWidth() / 2);
		assertEquals(View.VISIBLE, r.findViewById(R.id.menu_function_bar).getVisibility());
		r.findViewById(button).performClick();
	}

	/**
	 * Checks page turning on the first pages of a freshly opened book, which both formats must
	 * pass in the same way.
	 */
	private void pageThrough(ReaderActivity r, String firstWord) throws Exception {
		BookPageSurfaceView v = surface(r);
		int w = v.getWidth();
		// A new book opens on word 0, and the page image is as wide as the view.
		assertEquals(0, page().getContent_word_cursor_start());
		assertEquals(w, image().getWidth());
		int end = page().getContent_word_cursor_end(), pct = percent();
		// Tapping the right edge turns forward, so the second page starts exactly where the first
		// page ended and shows a higher percent.
		tap(w - 10);
		assertEquals(end, page().getContent_word_cursor_start());
		assertTrue(percent() > pct);
		// A swipe to the left goes one page further; a swipe back to the right returns to the
		// second page.
		swipe(w / 2, w / 2 - 80);
		assertTrue(page().getContent_word_cursor_start() > end);
		swipe(w / 2, w / 2 + 80);
		assertEquals(end, page().getContent_word_cursor_start());
		// Tapping the left edge returns to the first page and to the percent it showed at the
		// start.
		tap(10);
		assertEquals(0, page().getContent_word_cursor_start());
		assertEquals(pct, percent());
		// V1 pages hold a flat word list; V2 pages leave that null and hold sections of words
		// instead, so the first word comes from the first section.
		String first = page().getPageWords() != null ? page().getPageWords().get(0) : page().getPageSections().get(0).get(0);
		assertEquals(firstWord, first);
		// Two middle taps show and then hide the menu bar.
		tap(w / 2);
		assertEquals(View.VISIBLE, r.findViewById(R.id.menu_function_bar).getVisibility());
		tap(w / 2);
		assertEquals(View.INVISIBLE, r.findViewById(R.id.menu_function_bar).getVisibility());
	}

	@Test
	public void r1_openBothFormatsAndTurnPages() throws Exception {
		ReaderActivity r = openV1().get();
		// The downloaded V1 book begins with 晉 and reports format 998; the V2 sample begins with 第
		// and reports 999.
		pageThrough(r, "晉");
		assertEquals(998, view.getBookFormat());
		// openV2 makes a new Host, so the V1 one is stopped here; the @After method then stops
		// only the second.
		host.stop();
		r = openV2().get();
		pageThrough(r, "第");
		assertEquals(999, view.getBookFormat());
	}

	@Test
	public void r2_reopenShowsTheSamePage() throws Exception {
		ActivityController<ReaderActivity> c = openV1();
		surface(c.get());
		// Two forward turns put the reader past word 0, so the restored position below is not the
		// default.
		tap(view.getWidth() - 10);
		tap(view.getWidth() - 10);
		int start = page().getContent_word_cursor_start();
		assertTrue(start > 0);
		// The activity is fully torn down and a new one is built from the same intent; it reopens
		// on the page it was showing.
		c.pause().stop().destroy();
		ReaderActivity again = Robolectric.buildActivity(ReaderActivity.class, c.get().getIntent()).setup().get();
		surface(again);
		assertEquals(start, page().getContent_word_cursor_start());
	}

	@Test
	public void r3_addAndRemoveBookmark() throws Exception {
		ReaderActivity r = openV1().get();
		surface(r);
		tap(view.getWidth() - 10);
		ImageButton icon = (ImageButton) r.findViewById(R.id.bookmark_icon_image_button);
		// The icon counts as shown only while it holds a bitmap, so a new page starts without one.
		assertFalse(shown(icon));
		icon.performClick();
		// One bookmark is stored for b3, at the page's first word, with a preview that starts with
		// that word.
		List<Bookmark> marks = new BookmarkDBManipulator(r).select("b3");
		assertEquals(1, marks.size());
		assertEquals(page().getContent_word_cursor_start(), marks.get(0).getChar_index());
		assertTrue(marks.get(0).getPreview().startsWith(page().getPageWords().get(0)));
		assertTrue(shown(icon));
		// With a bookmark on the page, menu button 1 reads 移除本頁書籤, and clicking it removes the
		// stored bookmark and hides the icon.
		menu(r, R.id.menu_button_1);
		assertEquals("移除本頁書籤", ((Button) r.findViewById(R.id.menu_button_1)).getText().toString());
		assertEquals(0, new BookmarkDBManipulator(r).select("b3").size());
		assertFalse(shown(icon));
	}

	private static boolean shown(ImageButton icon) {
		// Casts to BitmapDrawable, so the icon's drawable must be of that type.
		return ((BitmapDrawable) icon.getDrawable()).getBitmap() != null;
	}

	/** Holds on the first line, drags the right marker back to the line's second word. */
	private void select(ReaderActivity r) {
		// A press at (60, 80) on the first line is held without an up event while the main looper
		// runs 1100 ms forward, long enough for the long press that starts a selection.
		touch(MotionEvent.ACTION_DOWN, 60, 80);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		drawn(host);
		assertEquals(View.VISIBLE, r.findViewById(R.id.highlight_function_bar).getVisibility());
		// Drags the right selection marker from x 250 back to x 120, shortening the selection to
		// the line's first two words.
		touch(MotionEvent.ACTION_DOWN, 250, 80);
		touch(MotionEvent.ACTION_MOVE, 120, 80);
		touch(MotionEvent.ACTION_UP, 120, 80);
	}

	@Test
	public void r4_highlightOkStoresCancelDoesNot() throws Exception {
		ReaderActivity r = openV1().get();
		surface(r);
		tap(view.getWidth() - 10);
		// The page start taken here is where the selection begins, since select presses on the
		// page's first line.
		int start = page().getContent_word_cursor_start();
		select(r);
		// Cancel stores nothing and hides the highlight bar.
		r.findViewById(R.id.button_highlight_cancel).performClick();
		HighlightDBManipulator db = new HighlightDBManipulator(r);
		assertEquals(0, db.select("b3").size());
		assertEquals(View.INVISIBLE, r.findViewById(R.id.highlight_function_bar).getVisibility());
		select(r);
		// OK stores one highlight for b3, from the page's first word to the word after it.
		r.findViewById(R.id.button_highlight_ok).performClick();
		List<Highlight> hl = db.select("b3");
		assertEquals(1, hl.size());
		assertEquals(start, hl.get(0).getWord_cursor_start());
		assertEquals(start + 1, hl.get(0).getWord_cursor_end());
	}

	@Test
	public void r5_listJumpsAndDeletes() throws Exception {
		ActivityController<ReaderActivity> c = openV2();
		ReaderActivity r = c.get();
		surface(r);
		// Two forward turns, then the bookmark is set on that page, so the list entry must bring
		// the reader back there.
		tap(view.getWidth() - 10);
		tap(view.getWidth() - 10);
		int marked = page().getContent_word_cursor_start();
		r.findViewById(R.id.bookmark_icon_image_button).performClick();
		// Words 9 and 10 are the first two words of the second paragraph ("Hello ", "world, "),
		// matching the stored text.
		new HighlightDBManipulator(r).insert("h1", "v2", 9, 10, "20240101T000000", "Hello world");
		// Two turns back first, so that jumping from the list is seen to change the page.
		tap(10);
		tap(10);
		menu(r, R.id.menu_button_2);
		// Menu button 2 starts the bookmark list; the reader is paused and stopped as it would be
		// when hidden.
		c.pause().stop();
		ActivityController<BookmarkListActivity> lc = host.follow(BookmarkListActivity.class);
		ListView list = (ListView) lc.get().findViewById(R.id.bookmark_list_view);
		host.settle();
		// The list holds both kinds of entries, the bookmark and the highlight, and the bookmark's
		// position is looked up rather than assumed.
		assertEquals(2, list.getAdapter().getCount());
		int pos = list.getAdapter().getItem(0) instanceof Bookmark ? 0 : 1;
		// Clicking the bookmark finishes the list; the reader then restarts and shows the marked
		// page.
		list.performItemClick(list.getChildAt(pos), pos, pos);
		assertTrue(lc.get().isFinishing());
		c.restart().start().resume();
		surface(r);
		assertEquals(marked, page().getContent_word_cursor_start());

		menu(r, R.id.menu_button_2);
		lc = host.follow(BookmarkListActivity.class);
		list = (ListView) lc.get().findViewById(R.id.bookmark_list_view);
		host.settle();
		final int at = list.getAdapter().getItem(0) instanceof Bookmark ? 0 : 1;
		// The context menu's second item deletes the entry: the list then holds only the highlight
		// and the database holds no bookmark for v2.
		list.showContextMenuForChild(list.getChildAt(at));
		host.settle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(1);
		host.settle();
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(list.getAdapter().getItem(0) instanceof Highlight);
		assertEquals(0, new BookmarkDBManipulator(r).select("v2").size());
	}

	@Test
	public void r6_appearanceDialog() throws Exception {
		ReaderActivity r = openV1().get();
		surface(r);
		tap(view.getWidth() - 10);
		// The old Page object is kept; the later comparison only works because a size change gives
		// the view a new Page object rather than changing this one.
		Page before = page();
		menu(r, R.id.menu_button_3);
		Dialog d = ShadowDialog.getLatestDialog();
		// The black background shows in the redrawn bitmap at pixel (5, 5) and is stored as theme
		// 1.
		d.findViewById(R.id.button_black_bg_mode).performClick();
		drawn(host);
		assertEquals(Color.BLACK, image().getPixel(5, 5));
		assertEquals(1, r.getSharedPreferences("puppy_user", 0).getInt("shared_pref_reader_color_theme_int", 0));
		menu(r, R.id.menu_button_3);
		// Size 6 keeps the page's first word but fits fewer words, so the page ends earlier; it is
		// stored as 6.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_size_6).performClick();
		assertEquals(before.getContent_word_cursor_start(), page().getContent_word_cursor_start());
		assertTrue(page().getContent_word_cursor_end() < before.getContent_word_cursor_end());
		assertEquals(6, r.getSharedPreferences("puppy_user", 0).getInt("shared_pref_reader_text_size", 0));
		menu(r, R.id.menu_button_3);
		// The goggle view stays hidden until its button is pressed, after which it shows and the
		// setting is stored as 1.
		assertEquals(View.INVISIBLE, r.findViewById(R.id.goggle_view).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_eye_goggle).performClick();
		assertEquals(View.VISIBLE, r.findViewById(R.id.goggle_view).getVisibility());
		assertEquals(1, r.getSharedPreferences("puppy_user", 0).getInt("shared_pref_reader_goggle", 0));
	}

	@Test
	public void r6_defaultSizeIsTheOneTheDialogMarks() throws Exception {
		ReaderActivity r = openV1().get();
		surface(r);
		tap(view.getWidth() - 10);
		int end = page().getContent_word_cursor_end();
		menu(r, R.id.menu_button_3);
		View four = ShadowDialog.getLatestDialog().findViewById(R.id.button_size_4);
		// The dialog marks size 4 as selected when nothing is stored, and choosing it again leaves
		// the page's end unchanged, so 4 is the size already in use.
		assertTrue(four.isSelected());
		four.performClick();
		assertEquals(end, page().getContent_word_cursor_end());
	}

	/**
	 * Steps through the instruction images shown when the reader opens: after two clicks the
	 * question layout is still hidden, and the third click removes the image and shows the
	 * question.
	 */
	private ReaderActivity stepThroughInstructions(ReaderActivity r) {
		View iv = r.findViewById(R.id.instruction_image_view);
		assertEquals(View.VISIBLE, iv.getVisibility());
		iv.performClick();
		iv.performClick();
		assertEquals(View.INVISIBLE, r.findViewById(R.id.need_instruction_layout).getVisibility());
		iv.performClick();
		assertEquals(View.GONE, iv.getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.need_instruction_layout).getVisibility());
		return r;
	}

	@Test
	public void r7_instructionsStepAndAsk() throws Exception {
		ActivityController<ReaderActivity> c = openV2();
		// After "no" the instructions show again on the next open; after "yes" the third open
		// starts with the image gone.
		stepThroughInstructions(c.get()).findViewById(R.id.button_no).performClick();
		ReaderActivity again = Robolectric.buildActivity(ReaderActivity.class, c.get().getIntent()).setup().get();
		stepThroughInstructions(again).findViewById(R.id.button_yes).performClick();
		ReaderActivity third = Robolectric.buildActivity(ReaderActivity.class, c.get().getIntent()).setup().get();
		assertEquals(View.GONE, third.findViewById(R.id.instruction_image_view).getVisibility());
	}

	/** Opened from the shelf, which saves b3's cover and draws it again when the reader returns. */
	@Test
	public void r8_menuHomeAndShelf() throws Exception {
		// Only the side effects are needed here: host and main are set, and b3 is downloaded.
		openV1();
		main.findViewById(R.id.menu_button_2).performClick();
		ActivityController<BookShelfAcitivty> shelf = host.follow(BookShelfAcitivty.class);
		host.settle();
		// Opening the shelf has stored b3's cover file, and it is not empty.
		assertTrue(new File(DeviceStorageUtil.getCoverFolderPath(), "b3").length() > 0);
		((GridView) ((ViewGroup) shelf.get().findViewById(R.id.books_grid_view)).getChildAt(1)).performItemClick(null, 0, 0);
		// The shelf is paused and stopped as it would be behind the reader, which is then built
		// from the intent the shelf started.
		shelf.pause().stop();
		ReaderActivity r = host.follow(ReaderActivity.class).get();
		surface(r);
		// Menu button 4 starts MainActivity, and menu button 6 finishes the reader.
		menu(r, R.id.menu_button_4);
		assertNotNull(host.follow(MainActivity.class).get());
		menu(r, R.id.menu_button_6);
		assertTrue(r.isFinishing());
		// Resuming the shelf is the point at which it redraws the cover described above; settle
		// runs that work.
		shelf.restart().start().resume();
		host.settle();
	}

	/** The test list of the v2book folder opens a tapped file as a private book of that name. */
	@Test
	public void readerTestListOpensTheTappedFile() throws Exception {
		host = new Host();
		// The list reads the v2book folder in external storage, so the zip is written there before
		// the activity is built.
		File folder = new File(Environment.getExternalStorageDirectory(), "v2book");
		folder.mkdirs();
		v2Book(folder);
		ReaderTestActivity list = Robolectric.buildActivity(ReaderTestActivity.class).setup().get();
		((ListView) list.findViewById(R.id.book_list)).performItemClick(null, 0, 0);
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("sample.zip", opened.getStringExtra("book_uid"));
		assertEquals("private", opened.getStringExtra("book_privacy"));
		assertEquals(new File(folder, "sample.zip").getPath(), opened.getStringExtra("local_content_file_path"));
	}
}
