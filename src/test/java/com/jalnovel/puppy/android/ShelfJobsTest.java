/*
 * Runs the shelf and book-getting flows through the real activities against the book service the
 * Host runs: logging in from MainActivity, opening detail screens, syncing the shelf, downloading
 * one book or a batch, deleting and editing. call performs in one request what a user would do
 * outside the app, posting JSON with the stored access token. Some tests point Jalnovel_API_URL at
 * a relay from host.relay, either to hold a call on a latch or to rewrite replies. JUnit builds a
 * new instance for each test, so each test gets a fresh Host from the constructor and stops it
 * afterwards.
 */
package com.jalnovel.puppy.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.BookDetailAndBuyActivity;
import com.jalnovel.puppy.android.activity.BookShelfAcitivty;
import com.jalnovel.puppy.android.activity.BookShelfDownloadAcitivty;
import com.jalnovel.puppy.android.activity.LoginActivity;
import com.jalnovel.puppy.android.activity.MainActivity;
import com.jalnovel.puppy.android.activity.ReaderActivity;
import com.jalnovel.puppy.android.activity.UploadBookActivity;
import com.jalnovel.puppy.android.adapter.BookShelfAdapter_short;
import com.jalnovel.puppy.android.model.MyBookListBean;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.util.DeviceStorageUtil;
import com.jalnovel.puppy.android.util.DownloadedBookListDBManipulator;
import com.jalnovel.puppy.android.util.MyBookListDBManipulator;
import com.jalnovel.stub.BookService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.security.MessageDigest;

/** Getting books and the shelf: B8, B18-B21, B23, each from where a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class ShelfJobsTest {

	/**
	 * The password for each account is picked in start from its prefix.
	 */
	private static final String WRITER = "writer@example.com", READER = "reader@example.com";
	private final Host host;
	private MainActivity main;

	public ShelfJobsTest() throws Exception {
		host = new Host();
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	private void start(String account) {
		main = host.startMain();
		// An account starting with "writer" gets writer123 and any other gets reader123.
		host.login(account, account.startsWith("writer") ? "writer123" : "reader123");
	}

	/** What the user does elsewhere (the web site, another device): one call to the book service. */
	private JSONObject call(String path, Object... keyValues) throws Exception {
		// The token is the one the app stored at login, or empty when no one is logged in.
		JSONObject req = new JSONObject().put("accessToken",
				host.app.getSharedPreferences("puppy_user", 0).getString("shared_pref_access_token", ""));
		// Arguments go in key, value pairs; keys must be Strings, and an odd count runs past the
		// end of the array.
		for (int i = 0; i < keyValues.length; i += 2) {
			req.put((String) keyValues[i], keyValues[i + 1]);
		}
		return host.call(path, req);
	}

	private BookDetailAndBuyActivity openDetail(String bookId) {
		Intent i = new Intent(host.app, BookDetailAndBuyActivity.class).putExtra("product_id", bookId);
		final BookDetailAndBuyActivity detail = Robolectric.buildActivity(BookDetailAndBuyActivity.class, i).setup().get();
		// The detail screen loads asynchronously; a non-empty title means it has its data.
		host.until(() -> text(detail, R.id.b_b_s_book_title).length() > 0);
		return detail;
	}

	private BookShelfAcitivty openShelfAndSync() {
		// Menu button 2 on MainActivity opens the shelf, which is then synced.
		main.findViewById(R.id.menu_button_2).performClick();
		BookShelfAcitivty shelf = host.follow(BookShelfAcitivty.class).get();
		sync(shelf);
		return shelf;
	}

	private void sync(final BookShelfAcitivty shelf) {
		shelf.findViewById(R.id.sync_books_button).performClick();
		// Waits until the syncing box is hidden again, after the sync has run.
		host.until(() -> shelf.findViewById(R.id.syncing_box).getVisibility() != View.VISIBLE);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static GridView grid(Activity shelf) {
		// The GridView is the child at index 1 of the books_grid_view container; b18 sends pull
		// touches to the container itself.
		return (GridView) ((ViewGroup) shelf.findViewById(R.id.books_grid_view)).getChildAt(1);
	}

	/**
	 * Book ids in adapter order, so they follow any keyword filter the shelf applies.
	 */
	private static List<String> ids(Activity shelf) {
		List<String> ids = new ArrayList<String>();
		GridView grid = grid(shelf);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ids.add(((MyBookListBean) grid.getAdapter().getItem(i)).getBook_id());
		}
		return ids;
	}

	/** The shelf row of a book, as the shelf's adapter binds it. */
	private static View row(Activity shelf, String bookId) {
		GridView grid = grid(shelf);
		// Builds a fresh row from the adapter; an id that is not on the shelf gives position -1.
		return grid.getAdapter().getView(ids(shelf).indexOf(bookId), null, grid);
	}

	/** The last dialog shown, once it has this title (progress dialogs left out). */
	private AlertDialog dialogTitled(final String title) {
		// Progress dialogs are skipped since they are AlertDialogs too and may be the latest one;
		// String.valueOf turns a missing title into "null", which matches no title used here.
		host.until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && !(d instanceof ProgressDialog) && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	private Intent clickAndFollow(AlertDialog d, int button) {
		// Returns the intent the click started, taken from the application's record of started
		// activities.
		d.getButton(button).performClick();
		host.settle();
		return shadowOf(host.app).getNextStartedActivity();
	}

	@Test
	public void b8_getBookFromItsDetail() throws Exception {
		host.startMain();
		BookDetailAndBuyActivity detail = openDetail("b1");
		final Button buy = (Button) detail.findViewById(R.id.buy_button);
		assertEquals("免費下載", buy.getText().toString());
		// Without a login the first click goes to LoginActivity; after logging in, the same button
		// downloads the book.
		buy.performClick();
		host.follow(LoginActivity.class);
		host.login(READER, "reader123");

		buy.performClick();
		// The download shows its dialog, the button reads 已經擁有, and the book's file, its shelf row
		// and its downloaded-book row are all written.
		AlertDialog done = dialogTitled("下載完成!");
		assertEquals("成功下載: 靜夜思", message(done));
		assertEquals("已經擁有", buy.getText().toString());
		File file = new File(DeviceStorageUtil.getBookFolderPath(), "b1.xml");
		assertTrue(file.length() > 0);
		MyBookListBean mine = MyBookListDBManipulator.getDBManipulator(host.app).selectAll().get(0);
		assertEquals(Arrays.asList("b1", "靜夜思", "李白", WRITER, "/pus/cover/b1.png"), Arrays.asList(mine.getBook_id(),
				mine.getTitle(), mine.getAuthor(), mine.getBook_owner_id(), mine.getCover_url()));
		assertEquals(file.getAbsolutePath(),
				DownloadedBookListDBManipulator.getDBManipulator(host.app).selectAll().get(0).getBook_file_path());

		// The dialog's positive button starts the reader on the downloaded file with the book's
		// id.
		Intent reader = clickAndFollow(done, AlertDialog.BUTTON_POSITIVE);
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(file.getAbsolutePath(), reader.getStringExtra("local_content_file_path"));
		assertEquals("b1", reader.getStringExtra("book_uid"));
	}

	@Test
	public void b8_ownedElsewhereSays805_restrictedBookAsksAgeFirst() throws Exception {
		start(READER);
		// The book is bought outside the app, so the detail still offers it; the click gets the
		// toast for an owned book, and the button turns to 已經擁有 and is disabled.
		call("buy", "bookId", "b1");
		BookDetailAndBuyActivity detail = openDetail("b1");
		final Button buy = (Button) detail.findViewById(R.id.buy_button);
		buy.performClick();
		host.until(() -> "您已經擁有這本書".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已經擁有", buy.getText().toString());
		assertFalse(buy.isEnabled());

		detail = openDetail("b4");
		final Button buy4 = (Button) detail.findViewById(R.id.buy_button);
		buy4.performClick();
		// b4 asks about age before buying; declining leaves it on offer, and accepting goes on to
		// the download.
		AlertDialog age = dialogTitled("購買書籍");
		assertTrue(message(age).contains("年滿18歲"));
		age.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 否
		host.settle();
		assertEquals("免費下載", buy4.getText().toString());
		buy4.performClick();
		dialogTitled("購買書籍").getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 是
		dialogTitled("下載完成!");
		assertEquals("已經擁有", buy4.getText().toString());
	}

	@Test
	public void b18_myShelfSyncsCountsFiltersAndSwitchesLayout() throws Exception {
		start(WRITER);
		main.findViewById(R.id.menu_button_2).performClick();
		final BookShelfAcitivty shelf = host.follow(BookShelfAcitivty.class).get();
		// Before any sync, the server's count of 8 shows as new books, and the empty shelf shows
		// its no-book text.
		host.until(() -> shelf.findViewById(R.id.new_book_count_tv).getVisibility() == View.VISIBLE);
		assertEquals("8", text(shelf, R.id.new_book_count_tv));
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.no_book_tv).getVisibility());

		sync(shelf);
		// After a sync, all 8 books are listed, and the new-book count is hidden.
		List<String> ids = ids(shelf);
		assertEquals(8, ids.size());
		assertEquals(Arrays.asList("b4", "b5", "b2", "b6", "b7", "b8"), ids.subList(2, 8));
		assertEquals(View.INVISIBLE, shelf.findViewById(R.id.new_book_count_tv).getVisibility());

		EditText keyword = (EditText) shelf.findViewById(R.id.keyword_edit_text);
		// A keyword leaves 3 books; a keyword that matches none shows 共找到0本書.
		keyword.setText("The ");
		assertEquals(3, grid(shelf).getAdapter().getCount());
		keyword.setText("沒有這本");
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.no_search_result_tv).getVisibility());
		assertEquals("共找到0本書", text(shelf, R.id.no_search_result_tv));
		keyword.setText("");

		// The short layout uses BookShelfAdapter_short in one column, marks its button and stores
		// 1; the tall layout goes back to three columns.
		shelf.findViewById(R.id.button_set_cell_to_short).performClick();
		host.settle();
		assertTrue(grid(shelf).getAdapter() instanceof BookShelfAdapter_short);
		assertEquals(1, grid(shelf).getNumColumns());
		assertTrue(shelf.findViewById(R.id.button_set_cell_to_short).isSelected());
		assertEquals(1, host.app.getSharedPreferences("puppy_user", 0).getInt("SHARED_PREF_BOOK_SHELF_LIST_TYPE", 0));
		shelf.findViewById(R.id.button_set_cell_to_tall).performClick();
		host.settle();
		assertEquals(3, grid(shelf).getNumColumns());

		// a book got elsewhere, then a pull on the grid syncs it in
		String mine = call("postBook", "bookName", "新書", "bookContent", "一行字。", "storedType", 0).getString("bookId");
		View pull = shelf.findViewById(R.id.books_grid_view);
		// A press at y 10 released at y 900 on the container pulls the grid down, which starts a
		// sync; the book posted just before then comes first.
		pull.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pull.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 900, 0));
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.syncing_box).getVisibility());
		host.until(() -> shelf.findViewById(R.id.syncing_box).getVisibility() != View.VISIBLE);
		assertEquals(mine, ids(shelf).get(0));
	}

	@Test
	public void b19_shelfBookDownloadsThenOpensDirectly() throws Exception {
		start(READER);
		call("buy", "bookId", "b5");
		ListView menu = (ListView) main.findViewById(R.id.right_drawer_option_list);
		// The drawer's item at position 3 opens the shelf, like menu button 2.
		menu.performItemClick(null, 3, 0);
		BookShelfAcitivty shelf = host.follow(BookShelfAcitivty.class).get();
		sync(shelf);
		assertEquals(Arrays.asList("b5"), ids(shelf));

		// The first tap on a book not yet downloaded downloads it and offers the reader, with
		// public as the privacy.
		grid(shelf).performItemClick(null, 0, 0);
		AlertDialog done = dialogTitled("下載完成!");
		Intent reader = clickAndFollow(done, AlertDialog.BUTTON_POSITIVE);
		String path = new File(DeviceStorageUtil.getBookFolderPath(), "b5.xml").getAbsolutePath();
		assertEquals(path, reader.getStringExtra("local_content_file_path"));
		assertEquals("b5", reader.getStringExtra("book_uid"));
		assertEquals("public", reader.getStringExtra("book_privacy"));

		// Once downloaded, a tap starts the reader straight away, with no dialog.
		grid(shelf).performItemClick(null, 0, 0);
		reader = shadowOf(host.app).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(path, reader.getStringExtra("local_content_file_path"));
	}

	@Test
	public void b20_deleteMyOwnAndAGotBookFromTheShelf() throws Exception {
		start(READER);
		String mine = call("postBook", "bookName", "我的書", "bookContent", "一行字。", "storedType", 0).getString("bookId");
		call("buy", "bookId", "b1");
		final BookShelfAcitivty shelf = openShelfAndSync();
		// The bought book is listed before the one this account posted.
		assertEquals(Arrays.asList("b1", mine), ids(shelf));

		// Deleting asks for confirmation first; once confirmed, the book leaves the list.
		row(shelf, mine).findViewById(R.id.delete_book_button).performClick();
		AlertDialog confirm = dialogTitled("刪除書籍");
		assertEquals("您確定要永久刪除書籍?", message(confirm));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.until(() -> ids(shelf).equals(Arrays.asList("b1")));

		row(shelf, "b1").findViewById(R.id.delete_book_button).performClick();
		dialogTitled("刪除書籍").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With the last book gone, the no-book text shows and the grid is hidden.
		host.until(() -> shelf.findViewById(R.id.no_book_tv).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, shelf.findViewById(R.id.books_grid_view).getVisibility());
	}

	@Test
	public void b21_batchDownloadTickedOrAll() throws Exception {
		start(READER);
		for (String id : new String[] {"b6", "b2", "b5"}) {
			call("buy", "bookId", id);
		}
		BookShelfAcitivty shelf = openShelfAndSync();
		shelf.findViewById(R.id.button_download).performClick();
		BookShelfDownloadAcitivty batch = host.follow(BookShelfDownloadAcitivty.class).get();
		GridView grid = (GridView) batch.findViewById(R.id.books_grid_view);
		assertEquals(3, grid.getAdapter().getCount());
		// Ticks the first two of the three books by clicking views built from the adapter.
		for (int i = 0; i < 2; i++) {
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 0);
		}
		Spinner spinner = (Spinner) batch.findViewById(R.id.spinner_download);
		// The spinner's first item counts the ticked books.
		assertEquals("2 本已選取", spinner.getAdapter().getItem(0));
		batch.findViewById(R.id.button_download_action).performClick();
		AlertDialog done = dialogTitled("下載完成");
		assertEquals("2 本書下載完成。", message(done));
		// The negative button closes the done dialog; both ticked books are then recorded as
		// downloaded.
		done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.settle();
		assertEquals(2, DownloadedBookListDBManipulator.getDBManipulator(host.app).selectAll().size());

		// With b6 removed from the server, downloading all of them gets two books and one failure.
		call("removeBookByDownloader", "bookId", "b6"); // gone from the shelf on another device
		spinner.setSelection(1);
		host.settle();
		batch.findViewById(R.id.button_download_action).performClick();
		done = dialogTitled("下載完成");
		assertEquals("2 本書下載完成。1 本書下載失敗。", message(done));
	}

	private BookShelfDownloadAcitivty openBatch(BookShelfAcitivty shelf) {
		shelf.findViewById(R.id.button_download).performClick();
		return host.follow(BookShelfDownloadAcitivty.class).get();
	}

	/** Picks 全選 on the batch screen and downloads. */
	private void downloadAll(BookShelfDownloadAcitivty batch) {
		// Selecting 0 and then 1 makes the spinner report a change even when 全選 is already
		// selected, since a spinner only reports a selection that differs from the current one.
		Spinner spinner = (Spinner) batch.findViewById(R.id.spinner_download);
		spinner.setSelection(0);
		host.settle();
		spinner.setSelection(1);
		host.settle();
		batch.findViewById(R.id.button_download_action).performClick();
	}

	private static String read(File f) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Books downloaded before stay as they were when a batch is cancelled or a new copy is bad. */
	@Test
	public void b21_aCancelledOrFailedBatchKeepsTheCopiesThere() throws Exception {
		start(READER);
		String mine = call("postBook", "bookName", "我的書", "bookContent", "第一版。", "storedType", 0).getString("bookId");
		call("buy", "bookId", "b5");
		BookShelfDownloadAcitivty batch = openBatch(openShelfAndSync());
		// One full download first, so there are copies whose content can be compared afterwards.
		downloadAll(batch);
		dialogTitled("下載完成").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		File[] files = {new File(DeviceStorageUtil.getBookFolderPath(), mine + ".xml"),
				new File(DeviceStorageUtil.getBookFolderPath(), "b5.xml")};
		String[] before = {read(files[0]), read(files[1])};
		assertTrue(before[0].contains("第一版。"));

		// Cancel while the first book is checked: no further book is asked for
		CountDownLatch cancelled = new CountDownLatch(1);
		// The relay holds every checkBook request until the latch counts down, so cancelling
		// happens while the first book is being checked.
		Jalnovel_API_URL.getInstance().baseUrl = host.relay(Host.holding("/checkBook", cancelled));
		// Counts the checkBook calls so far, so only the calls of this batch are compared below.
		int checks = java.util.Collections.frequency(host.service.calls, "/pus/services/checkBook");
		downloadAll(batch);
		// Cancelling from the progress dialog, then releasing the held call, must lead to exactly
		// one more check and leave both files as they were.
		dialogTitled("下載中...").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		cancelled.countDown();
		host.settle();
		assertEquals(checks + 1, java.util.Collections.frequency(host.service.calls, "/pus/services/checkBook"));
		assertEquals(Arrays.asList(before), Arrays.asList(read(files[0]), read(files[1])));

		// a new edition whose md5 does not match leaves the old one
		call("editBook", "bookId", mine, "bookName", "我的書", "bookContent", "第二版。", "storedType", 0);
		Jalnovel_API_URL.getInstance().baseUrl = relayWithWrongMd5();
		downloadAll(batch);
		assertEquals("0 本書下載完成。2 本書下載失敗。", message(dialogTitled("下載完成")));
		assertEquals(Arrays.asList(before), Arrays.asList(read(files[0]), read(files[1])));
		// A failed batch leaves only the two earlier book files in the folder, with nothing else
		// added.
		assertEquals(2, new File(DeviceStorageUtil.getBookFolderPath()).list().length);
	}

	/** The md5 is compared as 32 hex digits, so one that begins with 0 matches too. */
	@Test
	public void downloadsTakeAFileWhoseMd5BeginsWithZero() throws Exception {
		int i = 0;
		// Looks for content whose MD5 has a zero in the high four bits of its first byte, so its
		// hex form starts with 0.
		while ((MessageDigest.getInstance("MD5").digest(BookService.bookXml("第" + i + "行。"))[0] & 0xf0) != 0) {
			i++;
		}
		start(READER);
		String id = call("postBook", "bookName", "零", "bookContent", "第" + i + "行。", "storedType", 0).getString("bookId");
		BookShelfAcitivty shelf = openShelfAndSync();
		// That book downloads on its own and in a batch.
		grid(shelf).performItemClick(null, ids(shelf).indexOf(id), 0);
		assertEquals("成功下載: 零", message(dialogTitled("下載完成!")));
		downloadAll(openBatch(shelf));
		assertEquals("1 本書下載完成。", message(dialogTitled("下載完成")));
	}

	/** A sync whose answer comes after the shelf stopped stores nothing, and nothing breaks. */
	@Test
	public void b18_aSyncAnsweredAfterTheShelfStoppedIsDropped() throws Exception {
		start(READER);
		call("buy", "bookId", "b5");
		main.findViewById(R.id.menu_button_2).performClick();
		ActivityController<BookShelfAcitivty> shelf = host.follow(BookShelfAcitivty.class);
		CountDownLatch stopped = new CountDownLatch(1);
		// The relay holds the bookshelf request until the shelf has stopped.
		Jalnovel_API_URL.getInstance().baseUrl = host.relay(Host.holding("/getBookshelf", stopped));
		shelf.get().findViewById(R.id.sync_books_button).performClick();
		// Waits until the service has received the request, so stopping the shelf falls between
		// request and reply.
		host.until(() -> host.service.calls.contains("/pus/services/getBookshelf"));
		shelf.pause().stop();
		stopped.countDown();
		host.settle();
		// The late reply writes no shelf rows.
		assertTrue(MyBookListDBManipulator.getDBManipulator(host.app).selectAll().isEmpty());
	}

	@Test
	public void b23_editMyDraftAndMyPublishedBook() throws Exception {
		start(WRITER);
		// A book posted with storedType 2 shows on the shelf with the 草稿 label.
		String draft = call("postBook", "bookName", "草稿一", "bookContent", "舊的一行。", "storedType", 2).getString("bookId");
		final BookShelfAcitivty shelf = openShelfAndSync();
		assertEquals("草稿", ((TextView) row(shelf, draft).findViewById(R.id.blue_box_text_tv)).getText().toString());
		row(shelf, draft).findViewById(R.id.edit_book_button).performClick();
		final UploadBookActivity edit = host.follow(UploadBookActivity.class).get();
		// The edit screen loads the content asynchronously, so it waits for the old text before
		// changing it.
		host.until(() -> text(edit, R.id.content_edit_text).equals("舊的一行。"));
		assertEquals("草稿一", text(edit, R.id.title_edit_text));
		((EditText) edit.findViewById(R.id.content_edit_text)).setText("新的一行。");
		// Saving the draft changes the content on the server.
		edit.findViewById(R.id.send_draft_button_0).performClick();
		assertEquals("儲存草稿成功!", message(dialogTitled("上傳書籍")));
		assertEquals("新的一行。", call("getBookDetail", "bookId", draft, "returnContent", true).getString("content"));

		// Sending an edited published book takes b2 off the shelf after a sync; the first book
		// then holds the new title and content.
		row(shelf, "b2").findViewById(R.id.edit_book_button).performClick();
		final UploadBookActivity edit2 = host.follow(UploadBookActivity.class).get();
		host.until(() -> text(edit2, R.id.title_edit_text).equals("論語·學而"));
		((EditText) edit2.findViewById(R.id.content_edit_text)).setText("子曰：「學而時習之。」");
		edit2.findViewById(R.id.send_button_0).performClick();
		assertEquals("上傳成功!", message(dialogTitled("上傳書籍")));
		sync(shelf);
		List<String> ids = ids(shelf);
		assertFalse(ids.contains("b2"));
		JSONObject copy = call("getBookDetail", "bookId", ids.get(0), "returnContent", true);
		assertEquals(Arrays.asList("論語·學而", "子曰：「學而時習之。」"), Arrays.asList(copy.getString("name"), copy.getString("content")));
	}

	/** The stand-in behind a relay that reports a wrong md5 for every book file; returns its URL. */
	private String relayWithWrongMd5() throws Exception {
		// Rewrites the md5 in every reply to a path ending with /download to "0" and passes other
		// replies through.
		return host.relay((path, reply) -> path.endsWith("/download")
				? reply.replaceAll("\"md5\":\"\\w*\"", "\"md5\":\"0\"") : reply);
	}

	@Test
	public void downloadsRefuseAFileThatDoesNotMatchItsMd5() throws Exception {
		start(READER);
		call("buy", "bookId", "b5");
		BookShelfAcitivty shelf = openShelfAndSync();
		Jalnovel_API_URL.getInstance().baseUrl = relayWithWrongMd5();
		// A single download with a wrong md5 shows the failure dialog.
		grid(shelf).performItemClick(null, 0, 0);
		assertEquals("書籍下載失敗, 請重新下載", message(dialogTitled("下載失敗")));

		shelf.findViewById(R.id.button_download).performClick();
		BookShelfDownloadAcitivty batch = host.follow(BookShelfDownloadAcitivty.class).get();
		((Spinner) batch.findViewById(R.id.spinner_download)).setSelection(1);
		host.settle();
		batch.findViewById(R.id.button_download_action).performClick();
		assertEquals("0 本書下載完成。1 本書下載失敗。", message(dialogTitled("下載完成")));
		assertTrue(DownloadedBookListDBManipulator.getDBManipulator(host.app).selectAll().isEmpty());
	}

	@Test
	public void newBookCountIsServerTotalLessLocalRows() throws Exception {
		start(READER);
		call("buy", "bookId", "b1");
		call("buy", "bookId", "b2");
		// The first sync stores b1 and b2 as local rows, then b3 is bought outside the app.
		openShelfAndSync();
		call("buy", "bookId", "b3");
		main.findViewById(R.id.menu_button_2).performClick();
		final BookShelfAcitivty shelf = host.follow(BookShelfAcitivty.class).get();
		host.until(() -> shelf.findViewById(R.id.new_book_count_tv).getVisibility() == View.VISIBLE);
		// The server's 3 books less the 2 local rows gives 1.
		assertEquals("1", text(shelf, R.id.new_book_count_tv));
		// 102 less 2 rows is 100, which shows as 99+; 2 less 2 is 0, which hides the count.
		shelf.onTaskDone_getBookShelfCount(102);
		assertEquals("99+", text(shelf, R.id.new_book_count_tv));
		shelf.onTaskDone_getBookShelfCount(2);
		assertEquals(View.INVISIBLE, shelf.findViewById(R.id.new_book_count_tv).getVisibility());
	}
}
