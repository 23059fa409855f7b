/*
 * Shows a book one page at a time on a SurfaceView. surfaceCreated reads the book path, uid and
 * privacy from the hosting ReaderActivity, then loadBook treats an xml path as a V1 book, parsed
 * in the background by LoadBookTask, and any other path as a V2 book read through V2_OpenBookUtil.
 * Every page is a word-index range: the break methods walk words, measuring each with the content
 * Paint to find where a page fills, and the gen methods draw that range into a fresh bitmap while
 * recording each line's word x positions in mPageLineData. goToNextPage breaks forward from the
 * current page's end cursor, goToPrevPage breaks backward from its start cursor, and the finished
 * bitmaps are slid onto the surface by runnables on CanvasControllerThread.backgroundExecutor. A
 * long press switches the touch listener into selection mode, where marker drags are mapped back
 * to word indices through mPageLineData and shown as a temporary highlight that
 * storeCurrentSelectedAsHighlight can save.
 */
package com.jalnovel.puppy.android.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.ReaderActivity;
import com.jalnovel.puppy.android.model.Bookmark;
import com.jalnovel.puppy.android.model.Chapter;
import com.jalnovel.puppy.android.model.Highlight;
import com.jalnovel.puppy.android.model.LoadBookResultBean;
import com.jalnovel.puppy.android.model.Page;
import com.jalnovel.puppy.android.model.PageLine;
import com.jalnovel.puppy.android.model.ReadingProgress;
import com.jalnovel.puppy.android.other.JalnovelConstants;
import com.jalnovel.puppy.android.task.LoadBookTask;
import com.jalnovel.puppy.android.util.BookFileUtil;
import com.jalnovel.puppy.android.util.BookmarkDBManipulator;
import com.jalnovel.puppy.android.util.CanvasControllerThread;
import com.jalnovel.puppy.android.util.HighlightDBManipulator;
import com.jalnovel.puppy.android.util.MarkerUtil;
import com.jalnovel.puppy.android.util.ReadingProgressUtil;
import com.jalnovel.puppy.android.util.V2_OpenBookUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * The host context must be a ReaderActivity: many methods cast getContext() to it and would throw
 * ClassCastException otherwise. The SurfaceHolder callbacks drive the lifecycle, and the
 * page-breaking and page-drawing calls made here use mCanvasWidth and mCanvasHeight, so nothing
 * can be laid out before surfaceCreated has stored them.
 */
public class BookPageSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    // Extra margin (in pixels) around a selection marker that still counts as touching it.
    private static int sHighlightEnlarge = 150;
    private final boolean FLAG_DEBUG_RED_LINE = false;
    /**
     * LoadBookTask started by the most recent V1 load; changeChapterLength detaches it before
     * starting a new load.
     */
    private LoadBookTask lbt;

    /**
     * volatile because SelectTextRunnable spins on this flag on an executor thread; clearing it in
     * turnOffHighlightMode is what ends that draw loop. The gen methods also read it to decide
     * whether tempSelectionHighlight is painted.
     */
    private volatile boolean FLAG_TEXT_SELECTION_MODE = false; // indicate whether
                                                      // text selection is active.

    // indicate whether Menu/FunctionBar is showing or not.
    private boolean FLAG_MENU_IS_SHOWING = false;

    /**
     * 0 until loadBook sets BOOK_FORMAT_V1 or BOOK_FORMAT_V2; most page operations branch on it to
     * pick the V1 word-list path or the V2 section path.
     */
    private int mBookFormat = 0;
    /**
     * The whole V1 book as one token list from LoadBookTask; a token's position is its word index,
     * and "\n" tokens keep an index of their own, forcing a line break without taking any width.
     */
    private List<String> mBookContentWords; // V1 stuff
    /**
     * Chapter ranges from LoadBookTask; when null the V1 no-chapter break and draw methods are
     * used instead. Each chapter's book cursor start is treated as inclusive and its end as
     * exclusive by the lookups below.
     */
    private List<Chapter> mChapters; // V1 stuff
    SurfaceHolder mSurfaceHolder;
    /**
     * Line geometry of the page most recently drawn by a gen method: each PageLine holds its top
     * and bottom y, the book index of its first word, and the left x of each word plus one
     * trailing x. Selection code maps touch points to words through it, so it must be replaced
     * whenever a different page is shown.
     */
    private List<PageLine> mPageLineData;

    float mX = 0, mY = 0;
    /**
     * Selection marker bitmaps, decoded from drawable resources in surfaceCreated; their sizes set
     * the size of the marker rects.
     */
    private Bitmap left_marker, right_marker;
    /**
     * Hit and draw rectangles of the two markers; null until SelectTextRunnable.drawStuff first
     * creates them, after which setLeftMarkerBound and setRightMarkerBound move them in place.
     */
    private Rect left_marker_rect, right_marker_rect;
    /**
     * -1 until surfaceCreated stores the view size; page breaking and bitmap creation both use
     * these values.
     */
    int mCanvasWidth = -1;
    int mCanvasHeight = -1;
    int string_index = 1;
    /**
     * Bitmap of the page now on screen. The slide helpers swap it to the new page as soon as the
     * animation is queued, and SelectTextRunnable redraws whatever it holds on each frame.
     */
    Bitmap mCurrentImage = null;
    Bitmap mTargetImage = null;

    /**
     * Where the last finger-down landed, recorded by OnMySurfaceViewTouchListener;
     * findInitialSelectionBounds uses the down point to pick the line a long press starts on.
     */
    private int mDownPosX = -1;
    private int mDownPosY = -1;
    private int mTouchPosX = -1;
    private int mTouchPosY = -1;

    /**
     * Pixel sizes handed to Paint.setTextSize for chapter titles and body text, one pair per
     * text-size choice.
     */
    private final int TEXT_TITLE_SIZE_1 = 45;
    private final int TEXT_CONTENT_SIZE_1 = 25;
    private final int TEXT_TITLE_SIZE_2 = 55;
    private final int TEXT_CONTENT_SIZE_2 = 35;
    private final int TEXT_TITLE_SIZE_3 = 65;
    private final int TEXT_CONTENT_SIZE_3 = 45;
    private final int TEXT_TITLE_SIZE_4 = 75;
    private final int TEXT_CONTENT_SIZE_4 = 55;
    private final int TEXT_TITLE_SIZE_5 = 85;
    private final int TEXT_CONTENT_SIZE_5 = 65;
    private final int TEXT_TITLE_SIZE_6 = 95;
    private final int TEXT_CONTENT_SIZE_6 = 75;
    /**
     * Added to a measured text height to get the line pitch; with a measured height of 40 each
     * line advances 60 px.
     */
    private final int LINE_SPACING = 20;
    /**
     * The top padding is where the first line's pitch starts; the breakers subtract it twice from
     * the height, leaving a bottom band where the footer is drawn.
     */
    private final int PADDING_TOP_BOTTOM = 50;
    /**
     * Left and right margins: text runs from x=50 to the canvas width minus 50.
     */
    private final int PADDING_LEFT_RIGHT = 50;

    // about current book.
    private String mCurrentBookUid = "", mBookPrivacy = "";

    // about current page.
    private Page mCurrentPage = null;
    private int mCurrentChapterIndex = -1;
    /**
     * Filled by updateHighlightList with every highlight the database returns for the current book
     * uid, not just one chapter's. Every gen method iterates it, so it has to be loaded before the
     * first page is drawn, as loadBook and onLoadBookDone do.
     */
    private List<Highlight> mCurrentChapterHighlightList = null;

    // about highlight function
    private Highlight tempSelectionHighlight = new Highlight();
    /**
     * Inclusive book word indices of the current selection, set by SelectTextRunnable and
     * SelectionModeTouchListener and read by storeCurrentSelectedAsHighlight.
     */
    private int m_select_word_index_start = -1;
    private int m_select_word_index_end = -1;

    /**
     * Gap between the last title line and the first content line on a chapter's opening page; the
     * break and draw code both add it, so they agree on where the content begins.
     */
    private final int TITLE_TEXT_BOTTOM_MARGIN = 30;

    /**
     * Gray levels for theme 2: background 190 and text 64 on each of red, green and blue.
     */
    private int EYE_CARE_BACKGROUND = 190;
    private int EYE_CARE_TEXT = 64;

    private Paint mTitlePaint;
    private Paint mContentPaint;
    private Paint mFooterTextPaint;
    private Paint mHighlightPaint;
    /**
     * Theme index read by the paint builders and gen methods: 0 is black on white, 1 white on
     * black with an orange-red highlight, 2 dark gray on light gray.
     */
    private int m_color_theme_choice;

    /**
     * Current title and content sizes in pixels; genTitlePaint and genContentPaint read them, so
     * they must be set before the paints are built.
     */
    private int m_title_text_size;
    private int m_content_text_size;

    /**
     * Registers for surface callbacks and touch input, then reads the saved theme and text size;
     * the book itself is not loaded until surfaceCreated.
     */
    public BookPageSurfaceView(Context context, AttributeSet attr) {
        super(context, attr);
        mSurfaceHolder = this.getHolder();
        mSurfaceHolder.addCallback(this);
        this.setOnTouchListener(new OnMySurfaceViewTouchListener());
        this.setOnLongClickListener(new OnMySurfaceViewLongClickListener());

        // The theme is read before the paints are built because each builder picks its colour from
        // m_color_theme_choice.
        m_color_theme_choice = loadColorThemeChoice();
        final SharedPreferences prefs = this.getContext().getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
        int text_size_choice = prefs.getInt("shared_pref_reader_text_size", 4);
        // Choices 1 to 6 map title/content sizes from 45/25 up to 95/75 in steps of 10, and the
        // default 4 gives 75/55. Any other stored value leaves both sizes at 0.
        switch (text_size_choice) {
        case 1:
            m_title_text_size = TEXT_TITLE_SIZE_1;
            m_content_text_size = TEXT_CONTENT_SIZE_1;
            break;
        case 2:
            m_title_text_size = TEXT_TITLE_SIZE_2;
            m_content_text_size = TEXT_CONTENT_SIZE_2;
            break;
        case 3:
            m_title_text_size = TEXT_TITLE_SIZE_3;
            m_content_text_size = TEXT_CONTENT_SIZE_3;
            break;
        case 4:
            m_title_text_size = TEXT_TITLE_SIZE_4;
            m_content_text_size = TEXT_CONTENT_SIZE_4;
            break;
        case 5:
            m_title_text_size = TEXT_TITLE_SIZE_5;
            m_content_text_size = TEXT_CONTENT_SIZE_5;
            break;
        case 6:
            m_title_text_size = TEXT_TITLE_SIZE_6;
            m_content_text_size = TEXT_CONTENT_SIZE_6;
            break;
        }

        // Built only after the theme and both sizes are known; changing either later means
        // rebuilding these, as changeColorTheme and changeTextSize do.
        mTitlePaint = genTitlePaint();
        mContentPaint = genContentPaint();
        mFooterTextPaint = genFooterPaint();
        mHighlightPaint = genHighlightPaint();
    }

    /**
     * Saved theme index, 0 when nothing is stored.
     */
    private int loadColorThemeChoice() {
        final SharedPreferences prefs = this.getContext().getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
        int theme_setting = prefs.getInt("shared_pref_reader_color_theme_int", 0);
        return theme_setting;
    }

    /**
     * Fill colour for the rectangles drawn behind highlighted words; only theme 1 changes it.
     */
    private Paint genHighlightPaint() {
        Paint paint = new Paint();
        if (m_color_theme_choice == 1) {
            paint.setColor(Color.argb(255, 255, 69, 0)); // for night theme
        }
        else {
            paint.setColor(Color.YELLOW);
        }
        return paint;
    }

    /**
     * Footer paint for the percent and chapter title; its size and colour are fixed and it is not
     * rebuilt on theme or size changes.
     */
    private Paint genFooterPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(20);

        return paint;
    }

    /**
     * Chapter list of a loaded V1 book; null before loading finishes, for V2 books, and for V1
     * books loaded without chapters.
     */
    public List<Chapter> getChapters() {
        return mChapters;
    }

    /**
     * Content paint with subpixel text positioning; the breakers measure every word with this
     * paint, so any change here moves where pages break.
     */
    private Paint genContentPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (m_color_theme_choice == 0) {
            paint.setColor(Color.BLACK);
        }
        else if (m_color_theme_choice == 1) {
            paint.setColor(Color.WHITE);
        }
        else if (m_color_theme_choice == 2) {
            paint.setARGB(255, EYE_CARE_TEXT, EYE_CARE_TEXT, EYE_CARE_TEXT);
        }
        paint.setTextSize(m_content_text_size);
        paint.setSubpixelText(true);
        return paint;
    }

    private Paint genTitlePaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        if (m_color_theme_choice == 0) {
            paint.setColor(Color.BLACK);
        }
        else if (m_color_theme_choice == 1) {
            paint.setColor(Color.WHITE);
        }
        else if (m_color_theme_choice == 2) {
            paint.setARGB(255, EYE_CARE_TEXT, EYE_CARE_TEXT, EYE_CARE_TEXT);
        }
        paint.setTextSize(m_title_text_size);
        paint.setSubpixelText(true);
        return paint;
    }

    /**
     * Only called from surfaceCreated, so later size changes of the surface do not alter the
     * layout dimensions.
     */
    private void storeCanvasDimen(int width, int height) {
        mCanvasWidth = width;
        mCanvasHeight = height;
        Log.i("MySurfaceView", "canvasWidth: " + mCanvasWidth);
        Log.i("MySurfaceView", "canvasHeight: " + mCanvasHeight);
    }

    /**
     * Only logs: pages keep being laid out with the size recorded in surfaceCreated.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("MySurfaceView", "surfaceChanged()");
    }

    /**
     * Saves the new chapter-length code, detaches any running LoadBookTask and reloads the book
     * from the stored path. loadBook restarts from the saved reading progress, not from the page
     * currently shown.
     */
    public void changeChapterLength(int choice_code) {
        storeChapterLengthSetting(choice_code);
        if (lbt != null) {
            lbt.detach();
        }
        loadBook(m_book_local_file_path, choice_code);
    }

    /**
     * commit() writes synchronously, so the setting is stored before the reload starts.
     */
    private void storeChapterLengthSetting(int ch_length_code) {
        ReaderActivity ra = ((ReaderActivity) this.getContext());
        if (ra != null) {
            final SharedPreferences prefs = ra.getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("shared_pref_chapter_length", ch_length_code);
            editor.commit();
        }
    }

    /**
     * Returns the saved chapter-length code, 0 when unset, or -1 without a context; codes that
     * loadBook's switch does not list keep its default of 1000 words.
     */
    private int loadChapterLengthSetting() {
        ReaderActivity ra = ((ReaderActivity) this.getContext());
        if (ra != null) {
            final SharedPreferences prefs = ra.getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
            int chapter_length_choice = prefs.getInt("shared_pref_chapter_length", 0);
            return chapter_length_choice;
        }
        else {
            return -1;
        }
    }

    /**
     * Path of the book file on the device, taken from ReaderActivity in surfaceCreated and reused
     * by changeChapterLength.
     */
    private String m_book_local_file_path;

    /**
     * Runs each time the surface is created and loads the book from scratch each time. The canvas
     * size is stored first because both break paths and bitmap creation need it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("MySurfaceView", "surfaceCreated()");
        storeCanvasDimen(this.getWidth(), this.getHeight());
        ReaderActivity ra = ((ReaderActivity) this.getContext());
        m_book_local_file_path = ra.getLocalContentFilePath();
        mCurrentBookUid = ra.getBookUid();
        mBookPrivacy = ra.getBookPrivacy();

        // Decoded here so the bitmaps exist before selection mode can start, since the marker
        // rects are sized from them.
        left_marker = BitmapFactory.decodeResource(getResources(), R.drawable.bm_arrow_left);
        right_marker = BitmapFactory.decodeResource(getResources(), R.drawable.bm_arrow_right);
        int ch_length_code = 0;
        // A null or "public" privacy value uses the saved chapter-length setting; any other value
        // forces CHAPTER_LENGTH_NONE.
        if (mBookPrivacy == null || mBookPrivacy.equals("public")) {
            ch_length_code = loadChapterLengthSetting();
        }
        else {
            ch_length_code = ReaderActivity.CHAPTER_LENGTH_NONE; // aka never chapter.
        }

        loadBook(m_book_local_file_path, ch_length_code);
    }

    /**
     * Total word count of the V2 book, the upper bound for V2 cursors and the divisor for the V2
     * footer percent.
     */
    private int m_book_word_count_v2;
    /**
     * Reader for the V2 book created in loadBook; the V2 break and draw methods fetch section
     * words through it.
     */
    private V2_OpenBookUtil m_obu;

    // //========= V2 just for NON-Chapter.
    private Page v2_breakOnePageForward(int word_cursor_start) {
        // // Clamp the start index into the book's word range.
        if (word_cursor_start >= m_book_word_count_v2) {
            // Pages a V2 book forward: words arrive section by section from m_obu, each section is
            // laid out as its own paragraph followed by a blank line, and the loop stops at the
            // word that no longer fits. Clamp example: a start of 5000 in a 4000-word book becomes
            // 3999.
            word_cursor_start = m_book_word_count_v2 - 1;
        }
        // Catches negatives and an empty book: with 0 words the line above makes the start -1, and
        // this resets it to 0.
        if (word_cursor_start < 0 || word_cursor_start >= m_book_word_count_v2) {
            word_cursor_start = 0;
        }
        // Exclusive end cursor; it advances once per word placed on the page.
        int word_end_index = word_cursor_start;

        Page result_page = new Page();

        result_page.setContent_word_cursor_start(word_cursor_start);

        // Load 1st Section Words (for the sake of its height).
        List<String> section_0_words = m_obu.getSectionWords_with_word_offset_start(0);

        // The pitch is measured on the first section's words, up to 30 of them, for every page, so
        // each page gets the same spacing; v2_genPageImage measures the same way, so break and
        // draw agree.
        int contentLineHeight = calculateLineHeight(mContentPaint, section_0_words) + LINE_SPACING;

        int canvas_left_bound = PADDING_LEFT_RIGHT;
        int canvas_right_bound = mCanvasWidth - PADDING_LEFT_RIGHT;

        // Lowest allowed baseline; with a 1920 px canvas and 50 px padding it is 1820.
        int canvas_bound_bottom = mCanvasHeight - PADDING_TOP_BOTTOM
                - PADDING_TOP_BOTTOM;

        // start reference position to break words into pages.
        int text_left_x_pos = canvas_left_bound;
        // First baseline one pitch below the top padding: with a pitch of 75 it sits at 125.
        int text_bottom_y_pos = contentLineHeight + PADDING_TOP_BOTTOM;

        // Finished sections for this page, each a word list that v2_genPageImage will draw as a
        // separate paragraph.
        List<ArrayList<String>> pageSections = new ArrayList<ArrayList<String>>();
        // Remaining words of the section being consumed; once empty, the next section is fetched.
        List<String> available_section_word = new ArrayList<String>();
        ArrayList<String> sectionWords = new ArrayList<String>();
        while (word_end_index < m_book_word_count_v2) {
            // // Section Expire.
            if (available_section_word.size() == 0) {
                // A section just ran out: it is closed into pageSections and y moves down two
                // pitches, one to end the line and one blank line, matching the gap
                // v2_genPageImage leaves between sections.
                if (sectionWords.size() > 0) {
                    pageSections.add(sectionWords);
                    sectionWords = new ArrayList<String>();

                    // Break Line
                    text_bottom_y_pos = text_bottom_y_pos + contentLineHeight
                            + contentLineHeight;
                    text_left_x_pos = canvas_left_bound;

                    // Return this page and wait for next one.
                    if (text_bottom_y_pos > canvas_bound_bottom) {
                        // The paragraph gap pushed below the page, so the page ends here and
                        // word_end_index, the first word of the next section, starts the next
                        // page.
                        result_page = v2_storePageStuff(result_page,
                                pageSections, word_cursor_start, word_end_index);
                        return result_page;
                    }
                }
                // Next section's words from the current cursor on; the loop takes them from the
                // front, one per word index, so their order must follow book order.
                available_section_word = m_obu
                        .getSectionWords_with_word_offset_start(word_end_index);
            }

            // // Word Grab-n-Measure.
            String word = available_section_word.remove(0);
            // Width truncated to whole pixels; the gen method truncates the same way, so wrapping
            // comes out identical.
            int char_bound_width = (int) mContentPaint.measureText(word);

            // The word would cross the right margin, so it wraps; if a further line would pass the
            // bottom bound, the page closes without this word.
            if (text_left_x_pos + char_bound_width > canvas_right_bound) {
                text_left_x_pos = canvas_left_bound;
                if (text_bottom_y_pos + contentLineHeight > canvas_bound_bottom) {
                    pageSections.add(sectionWords);
                    result_page = v2_storePageStuff(result_page, pageSections,
                            word_cursor_start, word_end_index);
                    return result_page;
                }

                // Only reached when the new line still fits.
                text_bottom_y_pos += contentLineHeight;
            }

            // // Advance Pointer
            text_left_x_pos += char_bound_width;

            sectionWords.add(word);
            word_end_index++;
        }

        // The book ran out: the last partial section is kept and the end cursor equals the word
        // count.
        pageSections.add(sectionWords);
        result_page = v2_storePageStuff(result_page, pageSections,
                word_cursor_start, word_end_index);
        return result_page;
    }

    /**
     * Fills a V2 page; the footer percent uses integer division, so an end cursor of 2500 in a
     * 10000-word book shows "25%".
     */
    private Page v2_storePageStuff(Page page, List<ArrayList<String>> pageSections,
            int word_index_start, int word_index_end) {
        page.setPageSections(pageSections);
        page.setContent_word_cursor_start(word_index_start);
        page.setContent_word_cursor_end(word_index_end);
        page.set_footer_percent_text((word_index_end * 100 / m_book_word_count_v2) + "%");
        return page;
    }

    /**
     * Logs the page's start and end cursors at error level.
     */
    private void debugPage(Page page) {
        Log.e("=====", "==Break Page Result==");
        Log.e("=====", "word_index_start: " + page.getContent_word_cursor_start());
        Log.e("=====", "word_index_end: " + page.getContent_word_cursor_end());
        Log.e("=====", "==END==");
    }

    /**
     * Shows a V2 page starting at the given word without a slide: updatePageImage passes no
     * current image, so the new bitmap is drawn in place. mPageLineData is replaced at the same
     * time so selection matches what is shown.
     */
    public void v2_jumpToBookPosition(int book_word_start_index) {
        Page page = v2_breakOnePageForward(book_word_start_index);
        debugPage(page);
        mCurrentPage = page;
        checkNeedToShowBookmarkIcon(mCurrentPage, mCurrentBookUid);

        GenPageImageResult gen_result = v2_genPageImage(page);
        mPageLineData = gen_result.getLines();
        updatePageImage(gen_result.getImage());
    }

    // //============= END of V2 just for Non-Chapter.

    private void loadBook(String book_local_file_path, int ch_length_code) {
        // Stays 0 for a null path, which falls into the V2 branch below, as does any extension
        // other than xml.
        int book_format = 0;
        if (book_local_file_path != null) {
            book_format = checkBookFormat(book_local_file_path);
        }
        // Saved progress for this book; with no saved record the book starts at word 0, and a
        // negative index is clamped to 0.
        ReadingProgress rp = ReadingProgressUtil.getReadingProgress(
                this.getContext(), mCurrentBookUid);
        int progress_word_index = 0;
        if (rp != null) {
            progress_word_index = rp.getWord_index();
        }
        if (progress_word_index < 0) {
            progress_word_index = 0;
        }

        // Words per chapter handed to LoadBookTask: 1000, 2000 or 3000 for the listed codes, -1
        // for no chapters, and 1000 for any other code.
        int ch_word_num = 1000;

        switch (ch_length_code) {
        case ReaderActivity.CHAPTER_LENGTH_NONE:
            ch_word_num = -1;
            break;

        case ReaderActivity.CHAPTER_LENGTH_5:
            ch_word_num = 1000;
            break;

        case ReaderActivity.CHAPTER_LENGTH_10:
            ch_word_num = 2000;
            break;
        case ReaderActivity.CHAPTER_LENGTH_15:
            ch_word_num = 3000;
            break;
        }

        // V1 books load asynchronously: the progress indicator stays up until LoadBookTask calls
        // onLoadBookDone with the parsed words and chapters.
        if (book_format == JalnovelConstants.BOOK_FORMAT_V1) {
            mBookFormat = JalnovelConstants.BOOK_FORMAT_V1;
            // The stream is handed to LoadBookTask and not closed here.
            InputStream is = v1_loadFile(book_local_file_path);
            ((ReaderActivity) this.getContext()).showProgress(true);

            lbt = new LoadBookTask(this, is, progress_word_index, ch_word_num);
            lbt.execute("");
        }
        else {
            // V2 books open synchronously on the calling thread. Highlights are loaded first
            // because v2_genPageImage iterates the highlight list while drawing the first page.
            mBookFormat = JalnovelConstants.BOOK_FORMAT_V2;
            updateHighlightList();
            ((ReaderActivity) this.getContext()).showProgress(false);

            m_obu = new V2_OpenBookUtil(this.getContext(), mCurrentBookUid, book_local_file_path);
            m_book_word_count_v2 = m_obu.getTotalWordCount();
            // Passes the raw saved index; v2_breakOnePageForward clamps it into the book's range.
            if (rp != null) {
                v2_jumpToBookPosition(rp.getWord_index());
            }
            else {
                v2_jumpToBookPosition(0);
            }
        }

    }

    /**
     * Callback from LoadBookTask once parsing ends. Words and chapters are stored before the
     * highlights are loaded and the saved position is shown, because jumpToBookPosition and the
     * gen methods read both.
     */
    public void onLoadBookDone(LoadBookResultBean resultBean, int progress_word_index) {
        mBookContentWords = resultBean.getWordArray();
        mChapters = resultBean.getChapterArray();

        updateHighlightList();
        jumpToBookPosition(progress_word_index);
        ((ReaderActivity) this.getContext()).showProgress(false);
    }

    /**
     * Nothing is released here; the drawing runnables check Surface.isValid() before locking a
     * canvas.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // // do nothing here.
    }

    /**
     * Both parameters are ignored: getCurrentPageBookmarkList reads mCurrentPage, so callers must
     * assign the new page before calling this.
     */
    private void checkNeedToShowBookmarkIcon(Page page, String book_uid) {
        ArrayList<Bookmark> currentPageBookmarkList = getCurrentPageBookmarkList();
        if (currentPageBookmarkList.size() > 0) {
            ((ReaderActivity) this.getContext()).showBookmarkIcon(true); // show
                                                                         // bookmark
                                                                         // icon
        }
        else {
            ((ReaderActivity) this.getContext()).showBookmarkIcon(false); // hide
                                                                          // bookmark
                                                                          // icon
        }
    }

    /**
     * Enters selection mode: the flag is set first so the gen methods start painting
     * tempSelectionHighlight, the page-turn listeners are swapped for SelectionModeTouchListener,
     * and SelectTextRunnable is queued to place the markers on the touched line and repaint until
     * the mode ends.
     */
    public void turnOnHighlightMode() {
        FLAG_TEXT_SELECTION_MODE = true;

        ((ReaderActivity) (this.getContext())).showHighlightFunctionBar(true);
        ((ReaderActivity) (this.getContext())).enableBookmarkIconButton(false);

        this.setOnTouchListener(new SelectionModeTouchListener());
        this.setOnLongClickListener(null);

        MarkerPositionData mpd = findInitialSelectionBounds();
        SelectTextRunnable selectTextRunnable = new SelectTextRunnable(mSurfaceHolder, mpd);
        CanvasControllerThread.backgroundExecutor.execute(selectTextRunnable);
    }

    /**
     * Leaves selection mode. Clearing the flag stops SelectTextRunnable's loop and drops the
     * temporary highlight from later draws; the highlight list is reloaded so a just-saved
     * selection appears, and the redrawn page is shown without a slide.
     */
    public void turnOffHighlightMode() {
        FLAG_TEXT_SELECTION_MODE = false;

        // // Enable Tools on ReaderActivity
        ((ReaderActivity) (this.getContext())).showHighlightFunctionBar(false);
        ((ReaderActivity) (this.getContext())).enableBookmarkIconButton(true);

        // // Enable Action on SurfaceView
        this.setOnTouchListener(new OnMySurfaceViewTouchListener());
        this.setOnLongClickListener(new OnMySurfaceViewLongClickListener());

        updateHighlightList();
        refreshCurrentPageImage();
        updatePageImage(mCurrentImage);
    }

    /**
     * Maps two marker anchor points to a word range on the current page, returning inclusive book
     * indices and where the markers should snap, or null when no valid range results. Each point's
     * line is the first PageLine whose top and bottom strictly contain its y, so a point exactly
     * on a line edge matches no line.
     */
    private SelectTextResult getSelectedText(int start_x, int start_y, int end_x, int end_y) {

        SelectTextResult result = new SelectTextResult();
        // Find Line
        List<PageLine> lines = mPageLineData;
        PageLine startLine = null;
        int start_line_index = -1;
        PageLine endLine = null;
        int end_line_index = -1;

        // First line containing the start point; finding none leaves the index at -1.
        for (int i = 0; i < lines.size(); i++) {
            PageLine line = lines.get(i);
            if (start_y > line.getTop_y() && start_y < line.getBottom_y()) {
                startLine = line;
                start_line_index = i;
                break;
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            PageLine line = lines.get(i);
            if (end_y > line.getTop_y() && end_y < line.getBottom_y()) {
                endLine = line;
                end_line_index = i;
                break;
            }
        }

        // Null when either point is off every line or the start line lies below the end line.
        if (start_line_index < 0 || end_line_index < 0
                || start_line_index > end_line_index) {
            return null;
        }

        // /Location to Render them.
        int new_left_marker_x;
        int new_left_marker_y;
        int new_right_marker_x;
        int new_right_marker_y;

        // Same-line case. The start x matches word i when left[i] <= x < left[i+1]; the end x
        // matches when left[i] < x <= left[i+1], so an end exactly on a word's right edge selects
        // that word. Example lefts [50,80,110,140]: start 50 gives word 0 and end 140 gives word
        // 2.
        if (start_line_index == end_line_index) {
            // Situation "s-and-e-in-same-line" -->
            Log.e("Highlight", "situation: start and end is in same line.");
            PageLine line = endLine;
            List<String> lineWords = line.getLineWords();
            List<Integer> wordLeftPosArray = line.getWordLeftPosArray();

            int start_word_index = -1;
            for (int i = 0; i < wordLeftPosArray.size() - 1; i++) {
                if (start_x >= wordLeftPosArray.get(i)
                        && start_x < wordLeftPosArray.get(i + 1)) {
                    start_word_index = i;
                    break;
                }
            }

            int end_word_idnex = -1;
            for (int i = 0; i < wordLeftPosArray.size() - 1; i++) {
                if (end_x > wordLeftPosArray.get(i)
                        && end_x <= wordLeftPosArray.get(i + 1)) {
                    end_word_idnex = i;
                    break;
                }
            }

            // On one line the end word has to lie after the start word, so a range of a single
            // word returns null here.
            if (start_word_index < 0 || end_word_idnex < 0
                    || start_word_index >= end_word_idnex) {
                return null;
            }

            Log.e("Highlight", "line word #: " + lineWords.size());
            Log.e("Highlight", "start_string_idnex: " + start_word_index);
            Log.e("Highlight", "end_string_idnex: " + end_word_idnex);

            // Find word_cursor for them
            result.select_word_index_start = line.getLine_word_index_start()
                    + start_word_index;
            // Book indices are the line's first-word index plus the offset within the line; with a
            // line start of 300, words 0 to 2 become 300 to 302.
            result.select_word_index_end = line.getLine_word_index_start()
                    + end_word_idnex;

            // // Find location of markers
            new_left_marker_x = wordLeftPosArray.get(start_word_index);
            // The right marker snaps to the left x of the word after the end word, that is the end
            // word's right edge, which exists because each line stores one more x than it has
            // words.
            new_right_marker_x = wordLeftPosArray.get(end_word_idnex + 1);
            // Markers are centred vertically on the line: top 100 and bottom 175 give y 137.
            int line_y_pos = line.getTop_y()
                    + (line.getBottom_y() - line.getTop_y()) / 2;
            new_left_marker_y = line_y_pos;
            new_right_marker_y = line_y_pos;

            // Set the result
            result.new_left_marker_x = new_left_marker_x;
            result.new_left_marker_y = new_left_marker_y;
            result.new_right_marker_x = new_right_marker_x;
            result.new_right_marker_y = new_right_marker_y;

            return result;
        }
        else if (start_line_index + 1 == end_line_index) {
            // Situation "s-and-e-are-consecutive"
            Log.e("Highlight", "situation: start and end are consecutive.");
            // Adjacent-lines case: the start is searched only in the start line and the end only
            // in the end line, so no order check between the two words is needed.
            List<Integer> start_line_wordLeftPosArray = startLine
                    .getWordLeftPosArray();

            int start_word_index = -1;

            for (int i = 0; i < start_line_wordLeftPosArray.size() - 1; i++) {
                if (start_x >= start_line_wordLeftPosArray.get(i)
                        && start_x < start_line_wordLeftPosArray.get(i + 1)) {
                    start_word_index = i;
                    break;
                }
            }

            List<Integer> end_line_wordLeftPosArray = endLine
                    .getWordLeftPosArray();

            int end_word_idnex = -1;
            for (int i = 0; i < end_line_wordLeftPosArray.size() - 1; i++) {
                if (end_x > end_line_wordLeftPosArray.get(i)
                        && end_x <= end_line_wordLeftPosArray.get(i + 1)) {
                    end_word_idnex = i;
                    break;
                }
            }

            // A point past the last word or before the first leaves its index at -1, and the whole
            // selection is rejected.
            if (start_word_index < 0 || end_word_idnex < 0) {
                return null;
            }
            Log.e("Highlight", "start_string_idnex: " + start_word_index);
            Log.e("Highlight", "end_string_idnex: " + end_word_idnex);

            // Find word_cursor
            result.select_word_index_start = startLine.getLine_word_index_start()
                    + start_word_index;
            result.select_word_index_end = endLine.getLine_word_index_start()
                    + end_word_idnex;

            // // Find location of markers
            new_left_marker_x = start_line_wordLeftPosArray.get(start_word_index);
            new_right_marker_x = end_line_wordLeftPosArray.get(end_word_idnex + 1);

            int start_line_y_pos = startLine.getTop_y()
                    + (startLine.getBottom_y() - startLine.getTop_y()) / 2;
            int end_line_y_pos = endLine.getTop_y()
                    + (endLine.getBottom_y() - endLine.getTop_y()) / 2;
            new_left_marker_y = start_line_y_pos;
            new_right_marker_y = end_line_y_pos;

            // Set the result
            result.new_left_marker_x = new_left_marker_x;
            result.new_left_marker_y = new_left_marker_y;
            result.new_right_marker_x = new_right_marker_x;
            result.new_right_marker_y = new_right_marker_y;

            return result;
        }
        else {
            // Situation "s-and-e-are-apart" -->
            Log.e("Highlight", "situation: start and end is at least one line apart.");
            // Lines further apart are resolved exactly like the adjacent case; the lines between
            // them are covered by the index range alone.
            List<Integer> start_line_wordLeftPosArray = startLine
                    .getWordLeftPosArray();

            int start_word_index = -1;
            for (int i = 0; i < start_line_wordLeftPosArray.size() - 1; i++) {
                if (start_x >= start_line_wordLeftPosArray.get(i)
                        && start_x < start_line_wordLeftPosArray.get(i + 1)) {
                    start_word_index = i;
                    break;
                }
            }

            List<Integer> end_line_wordLeftPosArray = endLine.getWordLeftPosArray();

            int end_word_idnex = -1;
            for (int i = 0; i < end_line_wordLeftPosArray.size() - 1; i++) {
                if (end_x > end_line_wordLeftPosArray.get(i)
                        && end_x <= end_line_wordLeftPosArray.get(i + 1)) {
                    end_word_idnex = i;
                    break;
                }
            }

            if (start_word_index < 0 || end_word_idnex < 0) {
                return null;
            }

            Log.e("Highlight", "start_string_idnex: " + start_word_index);
            Log.e("Highlight", "end_string_idnex: " + end_word_idnex);

            // Return Word Cursor.
            result.select_word_index_start = startLine.getLine_word_index_start()
                    + start_word_index;
            result.select_word_index_end = endLine.getLine_word_index_start()
                    + end_word_idnex;

            // // Find location of markers.
            new_left_marker_x = start_line_wordLeftPosArray.get(start_word_index);
            new_right_marker_x = end_line_wordLeftPosArray.get(end_word_idnex + 1);
            int start_line_y_pos = startLine.getTop_y()
                    + (startLine.getBottom_y() - startLine.getTop_y()) / 2;
            int end_line_y_pos = endLine.getTop_y()
                    + (endLine.getBottom_y() - endLine.getTop_y()) / 2;
            new_left_marker_y = start_line_y_pos;
            new_right_marker_y = end_line_y_pos;

            // Set the result.
            result.new_left_marker_x = new_left_marker_x;
            result.new_left_marker_y = new_left_marker_y;
            result.new_right_marker_x = new_right_marker_x;
            result.new_right_marker_y = new_right_marker_y;

            return result;
        }

    }

    /**
     * Result of getSelectedText: inclusive book word indices plus the snapped marker anchor
     * points; -1 means unset.
     */
    private class SelectTextResult {
        int select_word_index_start = -1;
        int select_word_index_end = -1;
        int new_left_marker_x = -1;
        int new_left_marker_y = -1;
        int new_right_marker_x = -1;
        int new_right_marker_y = -1;
    }

    /**
     * A touch grabs the marker if it falls within the rect grown by sHighlightEnlarge on every
     * side: a rect (0,0,40,40) becomes (-150,-150,190,190), so a touch at (180,10) hits it.
     */
    private boolean checkMarkerTouch(Rect r, int x, int y) {
        boolean draging = false;
        Rect enlargeRect = new Rect(r.left - sHighlightEnlarge, r.top
                - sHighlightEnlarge, r.right + sHighlightEnlarge, r.bottom
                + sHighlightEnlarge);

        if (enlargeRect.contains(x, y)) {
            draging = true;
        }
        return draging;
    }

    // // ======================================================================
    // // Break Page forward for a Page contains mixed of Chapter Title and
    // Book-Content
    // // Break Page backward for a Page contains mixed of Chapter Title and
    // Book-Content
    // // ======================================================================

    private int calculateLineHeight(Paint paint, List<String> words) {
        // The pitch comes from the text bounds of the first 30 tokens joined together, so it
        // reflects the glyphs actually present in that sample and can differ from book to book.
        Rect bounds = new Rect();
        String textString = "";
        final int max_string_length = 30; // take up to 30 word/chars will be
        // enough.
        int count = 0;
        for (String s : words) {
            if (count >= max_string_length) {
                break;
            }
            else {
                textString += s;
            }

            count++;
        }
        paint.getTextBounds(textString, 0, textString.length(), bounds);
        return bounds.height();
    }

    /**
     * Completes a V1 page. The footer percent is the end cursor times 100 over the whole token
     * count, truncated: end 450 of 1000 tokens gives "45%".
     */
    private Page storePageStuff(Page page, String title_text_string,
            List<String> titleWords, List<String> pageWords, int chapter_index, int word_index_start,
            int word_index_end) {
        page.setTitleWords(titleWords);
        page.setPageWords(pageWords);
        page.setChapter_index(chapter_index);
        page.setContent_word_cursor_start(word_index_start);
        page.setContent_word_cursor_end(word_index_end);
        page.set_footer_chapter_title_text(title_text_string);
        page.set_footer_percent_text((word_index_end * 100 / mBookContentWords
                .size()) + "%");
        return page;
    }

    // // Break a page without any chapter handling.
    private Page breakOnePageForward_no_ch(List<String> bookContentWords,
            int word_cursor_start, int canvasWidth, int canvasHeight) {
        // // Clamp the start index into the book's word range.
        if (word_cursor_start >= bookContentWords.size()) {
            // Pages V1 text forward with no chapters. "\n" tokens end the line without width,
            // other tokens wrap at the right margin, and the page closes before the first token
            // whose line would pass the bottom bound. Clamp example: a start of 1200 in a
            // 1000-token list becomes 999.
            word_cursor_start = bookContentWords.size() - 1;
        }
        // Catches negatives and an empty list, where the line above produced -1.
        if (word_cursor_start < 0 || word_cursor_start >= bookContentWords.size()) {
            word_cursor_start = 0;
        }
        int word_end_index = word_cursor_start;
        String character;

        Page result_page = new Page();
        // -1 marks a page outside any chapter; getCurrentPageBookmarkList compares this value with
        // each bookmark's chapter index.
        result_page.setChapter_index(-1);
        result_page.setChapter_word_index_start(-1);
        result_page.setContent_word_cursor_start(word_cursor_start);

        // The same pitch genPageImage_no_ch uses, measured on the book's first tokens.
        int contentLineHeight = calculateLineHeight(mContentPaint, bookContentWords)
                + LINE_SPACING;

        int canvas_left_bound = PADDING_LEFT_RIGHT;
        int canvas_right_bound = canvasWidth - PADDING_LEFT_RIGHT;

        // Baselines must stay at or above this; with a 1920 px canvas it is 1820.
        int canvas_bound_bottom = canvasHeight - PADDING_TOP_BOTTOM
                - PADDING_TOP_BOTTOM;

        // start reference position to break words into pages.
        int text_left_x_pos = canvas_left_bound;
        // The first baseline is one pitch below the top padding.
        int text_bottom_y_pos = contentLineHeight + PADDING_TOP_BOTTOM;

        // Break Page Normally.
        if (bookContentWords.size() > 0) {
            // Each pass places one token; word_end_index is the exclusive end of the page.
            while (word_end_index < bookContentWords.size()) {
                character = bookContentWords.get(word_end_index);

                // Break Line when encountering enter (\n)
                if (character.equals("\n")) {
                    // A newline resets x. If the next line would not fit, the page ends before the
                    // newline, so the next page begins with it.
                    text_left_x_pos = canvas_left_bound;
                    if (text_bottom_y_pos + contentLineHeight > canvas_bound_bottom) {
                        ArrayList<String> pageWords = getSubList(bookContentWords,
                                word_cursor_start, word_end_index);
                        result_page = storePageStuff(result_page, "", null,
                                pageWords, -1, word_cursor_start, word_end_index);
                        return result_page;
                    }
                    // The newline itself counts as a placed token.
                    text_bottom_y_pos += contentLineHeight;
                    word_end_index++;
                    continue;
                }

                // // WordWrap logic
                int char_bound_width = (int) mContentPaint.measureText(character);

                // Wrap check before placing the word, the same test the draw pass makes, so the
                // drawn lines match these.
                if (text_left_x_pos + char_bound_width > canvas_right_bound) {
                    text_left_x_pos = canvas_left_bound;

                    if (text_bottom_y_pos + contentLineHeight > canvas_bound_bottom) {
                        ArrayList<String> pageWords = getSubList(bookContentWords,
                                word_cursor_start, word_end_index);
                        result_page = storePageStuff(result_page, "", null,
                                pageWords, -1, word_cursor_start, word_end_index);
                        return result_page;
                    }

                    text_bottom_y_pos += contentLineHeight;
                }

                text_left_x_pos += char_bound_width;

                word_end_index++;

            }

            // Reached the end of the book; the last page runs to the final token.
            ArrayList<String> pageWords = getSubList(bookContentWords,
                    word_cursor_start, word_end_index);
            result_page = storePageStuff(result_page, "", null, pageWords, -1,
                    word_cursor_start, word_end_index);
            return result_page;
        }

        // An empty token list returns a page with only its start cursor and chapter fields set.
        return result_page;
    }

    // // Break a page backward without any chapter handling.
    private Page breakOnePageBackward_no_ch(List<String> bookContentWords,
            int current_page_word_start_index, int canvasWidth, int canvasHeight) {
        // Finds the page that ends where the current page starts by laying tokens out backwards
        // from there until the page is full. Because lines are filled from their right end, the
        // range found can differ from what a forward break of the same start would give; the draw
        // pass lays it out forward.
        int page_word_start_cursor = current_page_word_start_index - 1;
        String character;

        Page result_page = new Page();
        result_page.setChapter_index(-1);
        result_page.setChapter_word_index_start(-1);
        // The end cursor is fixed to the current page's start; only the start is searched.
        result_page.setContent_word_cursor_end(current_page_word_start_index);

        int contentLineHeight = calculateLineHeight(mContentPaint, bookContentWords)
                + LINE_SPACING;

        int canvas_left_bound = PADDING_LEFT_RIGHT;
        int canvas_right_bound = canvasWidth - PADDING_LEFT_RIGHT;

        int canvas_bound_bottom = canvasHeight - PADDING_TOP_BOTTOM
                - PADDING_TOP_BOTTOM;

        // start reference position to break words into pages.
        int text_left_x_pos = canvas_left_bound;
        int text_bottom_y_pos = contentLineHeight + PADDING_TOP_BOTTOM;

        if (bookContentWords.size() > 0) {
            // Walks one token back per pass until the page is full or index 0 has been passed.
            while (page_word_start_cursor >= 0) {
                character = bookContentWords.get(page_word_start_cursor);
                if (character.equals("\n")) {
                    text_left_x_pos = canvas_left_bound;
                    if (text_bottom_y_pos + contentLineHeight > canvas_bound_bottom) {
                        // The token just read did not fit, so the start moves onto the token after
                        // it; the page is [start, current start).
                        page_word_start_cursor++;
                        ArrayList<String> pageWords = getSubList(bookContentWords,
                                page_word_start_cursor,
                                current_page_word_start_index);
                        result_page = storePageStuff(result_page, "", null,
                                pageWords, -1, page_word_start_cursor,
                                current_page_word_start_index);
                        return result_page;
                    }

                    text_bottom_y_pos += contentLineHeight;
                    page_word_start_cursor--;
                    continue;
                }

                // // WordWrap logic
                int char_bound_width = (int) mContentPaint.measureText(character);

                if (text_left_x_pos + char_bound_width > canvas_right_bound) {
                    text_left_x_pos = canvas_left_bound;

                    if (text_bottom_y_pos + contentLineHeight > canvas_bound_bottom) {
                        page_word_start_cursor++;
                        ArrayList<String> pageWords = getSubList(bookContentWords,
                                page_word_start_cursor,
                                current_page_word_start_index);
                        result_page = storePageStuff(result_page, "", null,
                                pageWords, -1, page_word_start_cursor,
                                current_page_word_start_index);
                        return result_page;
                    }

                    text_bottom_y_pos += contentLineHeight;
                }

                text_left_x_pos += char_bound_width;
                page_word_start_cursor--;

            }

            // // Reach the beginning of the book. Time to break NEXT-Pages!
            result_page = breakOnePageForward_no_ch(bookContentWords, 0, canvasWidth,
                    canvasHeight);
            // Running past index 0 means everything before the current page fits on one page, so
            // the first page re-broken forward from word 0 is what gets returned.
            return result_page;
        }
        else {
            // Null for an empty book; goToPrevPage assigns the result directly to mCurrentPage.
            return null;
        }
    }

    /**
     * Pages a V1 book forward inside one chapter. The chapter is the first whose [start, end)
     * range holds the cursor; if none does, currentChapter stays null and the chapter index lookup
     * throws. The page stops at the chapter's end, so pages never span two chapters, and a page
     * starting at the chapter's first word reserves room for the title.
     */
    private Page breakOnePageForward(List<String> bookContentWords,
            int word_cursor_start, int canvasWidth, int canvasHeight) {
        // // Clamp the start index into the book's word range.
        if (word_cursor_start >= bookContentWords.size()) {
            // Only the upper clamp happens before the chapter lookup; a negative start is reset to
            // 0 further down, after the chapter has been chosen.
            word_cursor_start = bookContentWords.size() - 1;
        }

        // Chapter Related.
        Chapter currentChapter = null;
        for (Chapter ch : mChapters) {
            if (word_cursor_start >= ch.getBook_word_cursor_start()
                    && word_cursor_start < ch.getBook_word_cursor_end()) {
                currentChapter = ch;
                break;
            }
        }

        int chapter_index = currentChapter.getChapterIndex();
        List<String> chapterTitleWords = new ArrayList<String>();
        // The title is split into tokens with the same helper as the content, so it wraps token by
        // token.
        chapterTitleWords = BookFileUtil.breakStringToWords(chapterTitleWords,
                currentChapter.getTitle());

        if (word_cursor_start < 0 || word_cursor_start >= bookContentWords.size()) {
            word_cursor_start = 0;
        }

        int word_end_index = word_cursor_start;
        String character;

        Page result_page = new Page();
        result_page.setChapter_index(chapter_index);
        result_page.setChapter_word_index_start(currentChapter
                .getBook_word_cursor_start());
        result_page.setContent_word_cursor_start(word_cursor_start);

        // Title pitch measured on the title's own tokens with the larger title paint.
        int titleLineHeight = calculateLineHeight(mTitlePaint, chapterTitleWords)
                + LINE_SPACING;
        int contentLineHeight = calculateLineHeight(mContentPaint, bookContentWords)
                + LINE_SPACING;

        int canvas_left_bound = PADDING_LEFT_RIGHT;
        int canvas_right_bound = canvasWidth - PADDING_LEFT_RIGHT;
        int canvas_bound_top = PADDING_TOP_BOTTOM;
        int canvas_bound_bottom = canvasHeight - PADDING_TOP_BOTTOM
                - PADDING_TOP_BOTTOM;

        // start reference position to break words into pages.
        int text_bottom_y_pos = canvas_bound_top;
        // Without a title the content starts from the top padding.
        int text_left_x_pos = canvas_left_bound;

        // Check if starting Break-Point is also start of Chapter.
        int ch_word_start_index = currentChapter.getBook_word_cursor_start();
        // Only a page that begins exactly at the chapter's first word carries the title, matching
        // the check in genPageImage.
        if (word_cursor_start == ch_word_start_index) {
            text_bottom_y_pos = titleLineHeight + PADDING_TOP_BOTTOM;

            // measure chapter title
            for (int i = 0; i < chapterTitleWords.size(); i++) {
                // Measures the title lines only to find how far down the content must start; the
                // title tokens are not stored in the page's word list.
                character = "" + chapterTitleWords.get(i);

                int char_bound_width = (int) mTitlePaint.measureText(character);

                if (text_left_x_pos + char_bound_width > canvas_right_bound) {
                    text_left_x_pos = canvas_left_bound;
                    text_bottom_y_pos += titleLineHeight;
                }

                text_left_x_pos += char_bound_width;
            }

            // Example: a title pitch of 95 and two title lines put the last title baseline at 240;
            // the margin takes y to 270, and the first content baseline then sits one content
            // pitch lower.
            text_bottom_y_pos += TITLE_TEXT_BOTTOM_MARGIN;
        }

        // Break Page Normally.
        if (bookContentWords.size() > 0) {
            text_left_x_pos = canvas_left_bound;
            text_bottom_y_pos += contentLineHeight;

            // Bounded by the chapter's end cursor rather than the book's size.
            while (word_end_index < currentChapter.getBook_word_cursor_end()) {
                character = bookContentWords.get(word_end_index);

                // Break Line when encountering enter (\n)
                if (character.equals("\n")) {
                    text_left_x_pos = canvas_left_bound;
                    // Same newline and wrap rules as breakOnePageForward_no_ch; the title and its
                    // tokens are attached to every page of the chapter but only drawn on the
                    // first.
                    if (text_bottom_y_pos + contentLineHeight > canvas_bound_bottom) {
                        ArrayList<String> pageWords = getSubList(bookContentWords,
                                word_cursor_start, word_end_index);
                        result_page = storePageStuff(result_page,
                                currentChapter.getTitle(), chapterTitleWords,
                                pageWords, chapter_index, word_cursor_start,
                                word_end_index);
                        return result_page;
                    }
                    text_bottom_y_pos += contentLineHeight;
                    word_end_index++;
                    continue;
                }

                // // WordWrap logic
                int char_bound_width = (int) mContentPaint.measureText(character);

                if (text_left_x_pos + char_bound_width > canvas_right_bound) {
                    text_left_x_pos = canvas_left_bound;

                    if (text_bottom_y_pos + contentLineHeight > canvas_bound_bottom) {
                        ArrayList<String> pageWords = getSubList(bookContentWords,
                                word_cursor_start, word_end_index);
                        result_page = storePageStuff(result_page,
                                currentChapter.getTitle(), chapterTitleWords,
                                pageWords, chapter_index, word_cursor_start,
                                word_end_index);
                        return result_page;
                    }

                    text_bottom_y_pos += contentLineHeight;
                }

                text_left_x_pos += char_bound_width;
                word_end_index++;
            }

            // Chapter finished: the page ends at the chapter's end cursor, and the next page falls
            // in the next chapter.
            ArrayList<String> pageWords = getSubList(bookContentWords,
                    word_cursor_start, word_end_index);
            result_page = storePageStuff(result_page, currentChapter.getTitle(),
                    chapterTitleWords, pageWords, chapter_index,
                    word_cursor_start, word_end_index);
            return result_page;
        }

        return result_page;
    }

    /**
     * Copies originalArray[s_index, e_index) by scanning the whole list, so indices outside the
     * list are simply skipped: s 3 and e 6 give items 3, 4 and 5.
     */
    private ArrayList<String> getSubList(List<String> originalArray, int s_index,
            int e_index) {
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < originalArray.size(); i++) {
            if (i >= s_index && i < e_index) {
                result.add(originalArray.get(i));
            }
        }

        return result;
    }

    /**
     * Finds the previous V1 page within chapters. The chapter is the one holding the word just
     * before the current page, so from a chapter's first page it steps into the previous chapter's
     * last page; as in the forward method, no match leaves currentChapter null and the next line
     * throws.
     */
    private Page breakOnePageBackward(List<String> bookContentWords,
            int current_page_word_start_index, int canvasWidth, int canvasHeight) {
        // // ASSUME LOGIC: go backward ONE-WORD, you will be in previous
        // Chapter, then break from there onward.
        Chapter currentChapter = null;
        for (Chapter ch : mChapters) {
            if (current_page_word_start_index - 1 >= ch
                    .getBook_word_cursor_start()
                    && current_page_word_start_index - 1 < ch
                            .getBook_word_cursor_end()) {
                currentChapter = ch;
                break;
            }
        }

        int chapter_index = currentChapter.getChapterIndex();

        List<String> chapterTitleWords = new ArrayList<String>();
        chapterTitleWords = BookFileUtil.breakStringToWords(chapterTitleWords,
                currentChapter.getTitle());

        // The backward scan starts at the word before the current page and never goes below the
        // chapter's first word.
        int page_word_start_cursor = current_page_word_start_index - 1;
        String character;

        Page result_page = new Page();
        result_page.setChapter_index(currentChapter.getChapterIndex());
        result_page.setChapter_word_index_start(currentChapter
                .getBook_word_cursor_start());
        // The end is fixed at the current page's start; the scan only searches for the start.
        result_page.setContent_word_cursor_end(current_page_word_start_index);

        int titleLineHeight = calculateLineHeight(mTitlePaint, chapterTitleWords)
                + LINE_SPACING;
        int contentLineHeight = calculateLineHeight(mContentPaint, bookContentWords)
                + LINE_SPACING;

        int canvas_left_bound = PADDING_LEFT_RIGHT;
        int canvas_right_bound = canvasWidth - PADDING_LEFT_RIGHT;
        int canvas_bound_bottom = canvasHeight - PADDING_TOP_BOTTOM
                - PADDING_TOP_BOTTOM;

        // start reference position to break words into pages.
        int text_left_x_pos;
        int text_bottom_y_pos;
        text_left_x_pos = canvas_left_bound;
        // Layout starts as if there were no title; the title only appears when the scan reaches
        // the chapter start and the page is re-broken forward.
        text_bottom_y_pos = contentLineHeight + PADDING_TOP_BOTTOM;
        int ch_word_cursor_start = currentChapter.getBook_word_cursor_start();

        if (bookContentWords.size() > 0) {
            // The chapter's first word is the lower bound of the backward walk.
            while (page_word_start_cursor >= ch_word_cursor_start) {
                character = bookContentWords.get(page_word_start_cursor);
                if (character.equals("\n")) {
                    text_left_x_pos = canvas_left_bound;
                    if (text_bottom_y_pos + contentLineHeight > canvas_bound_bottom) {
                        // The token just read would overflow, so the start steps forward onto the
                        // last token that fit.
                        page_word_start_cursor++;
                        ArrayList<String> pageWords = getSubList(bookContentWords,
                                page_word_start_cursor,
                                current_page_word_start_index);
                        result_page = storePageStuff(result_page,
                                currentChapter.getTitle(), chapterTitleWords,
                                pageWords, chapter_index,
                                page_word_start_cursor,
                                current_page_word_start_index);
                        return result_page;
                    }

                    text_bottom_y_pos += contentLineHeight;
                    page_word_start_cursor--;
                    continue;
                }

                // // WordWrap logic
                int char_bound_width = (int) mContentPaint.measureText(character);

                if (text_left_x_pos + char_bound_width > canvas_right_bound) {
                    text_left_x_pos = canvas_left_bound;

                    if (text_bottom_y_pos + contentLineHeight > canvas_bound_bottom) {
                        page_word_start_cursor++;
                        ArrayList<String> pageWords = getSubList(bookContentWords,
                                page_word_start_cursor,
                                current_page_word_start_index);
                        result_page = storePageStuff(result_page,
                                currentChapter.getTitle(), chapterTitleWords,
                                pageWords, chapter_index,
                                page_word_start_cursor,
                                current_page_word_start_index);
                        return result_page;
                    }

                    text_bottom_y_pos += contentLineHeight;
                }

                text_left_x_pos += char_bound_width;
                page_word_start_cursor--;

            }

            // // Reach the beginning of the CHAPTER. Time to break NEXT-Pages!
            result_page = breakOnePageForward(bookContentWords, ch_word_cursor_start,
                    canvasWidth, canvasHeight);
            // Reaching the chapter start re-breaks forward from it, so the page returned is the
            // chapter's first page, title included.
            return result_page;
        }
        else {
            return null;
        }
    }

    /**
     * V2 counterpart of the backward break: sections are fetched backwards from m_obu, words are
     * taken from the end of each and inserted at the front, and each finished section is inserted
     * at the front of pageSections, so the page is rebuilt in reading order.
     */
    private Page v2_breakOnePageBackward(int current_page_word_start_index) {
        int page_word_start_cursor = current_page_word_start_index - 1;

        Page result_page = new Page();
        // The end cursor is the current page's start; the start becomes cursor+1 at the moment the
        // page fills.
        result_page.setContent_word_cursor_end(current_page_word_start_index);

        // Load 1st Section Words (for the sake of its height).
        List<String> section_0_words = m_obu.getSectionWords_with_word_offset_start(0);

        int contentLineHeight = calculateLineHeight(mContentPaint, section_0_words) + LINE_SPACING;

        int canvas_left_bound = PADDING_LEFT_RIGHT;
        int canvas_right_bound = mCanvasWidth - PADDING_LEFT_RIGHT;

        int canvas_bound_bottom = mCanvasHeight - PADDING_TOP_BOTTOM
                - PADDING_TOP_BOTTOM;

        // start reference position to break words into pages.
        int text_left_x_pos = canvas_left_bound;
        int text_bottom_y_pos = contentLineHeight + PADDING_TOP_BOTTOM;

        List<ArrayList<String>> pageSections = new ArrayList<ArrayList<String>>();
        List<String> available_section_word = new ArrayList<String>();
        ArrayList<String> sectionWords = new ArrayList<String>();

        // One word per pass; page_word_start_cursor is the index of the word about to be placed.
        while (page_word_start_cursor >= 0) {
            // // Section Expire.
            if (available_section_word.size() == 0) {
                if (sectionWords.size() > 0) {
                    // Section exhausted while walking back: its words form a paragraph placed
                    // before the ones already collected, followed by the same two-pitch gap the
                    // forward break uses.
                    pageSections.add(0, sectionWords);
                    sectionWords = new ArrayList<String>();

                    // Break Line
                    text_bottom_y_pos = text_bottom_y_pos + contentLineHeight
                            + contentLineHeight;
                    text_left_x_pos = canvas_left_bound;

                    // Page is full.
                    if (text_bottom_y_pos > canvas_bound_bottom) {
                        // The start is one past the cursor because the cursor points at the next
                        // word not yet placed.
                        result_page = v2_storePageStuff(result_page,
                                pageSections, page_word_start_cursor + 1,
                                current_page_word_start_index);
                        return result_page;
                    }
                }
                // Words of the section holding the cursor, in reading order; taking them from the
                // end walks backwards through the book.
                available_section_word = m_obu.getSectionWords_backward(page_word_start_cursor);
            }

            // // Word Grab-n-Measure.
            String word = available_section_word.remove(available_section_word.size() - 1);
            int char_bound_width = (int) mContentPaint.measureText(word);

            if (text_left_x_pos + char_bound_width > canvas_right_bound) {
                text_left_x_pos = canvas_left_bound;
                // Page full: the word just removed is not placed, and the page starts at the word
                // after it.
                if (text_bottom_y_pos + contentLineHeight > canvas_bound_bottom) {
                    pageSections.add(0, sectionWords);
                    result_page = v2_storePageStuff(result_page, pageSections,
                            page_word_start_cursor + 1,
                            current_page_word_start_index);
                    return result_page;
                }

                text_bottom_y_pos += contentLineHeight;
            }

            text_left_x_pos += char_bound_width;

            // Prepended so the section keeps reading order.
            sectionWords.add(0, word);
            page_word_start_cursor--;
        }

        // // Reach the beginning of the BOOK. Time to break NEXT-Pages!
        result_page = v2_breakOnePageForward(0);
        // Reached word 0 with room to spare: the first page is re-broken forward and returned
        // instead.
        return result_page;
    }

    // // ======================================================================
    // // Util: Check Book Format:
    // // ======================================================================
    private String getFileExtension(String filePath) {
        // Text after the last dot; a dot at index 0 or no dot gives "". The match is
        // case-sensitive and a dot in a folder name counts, so "/a.b/book" gives "b/book".
        int i = filePath.lastIndexOf('.');
        String extension = "";
        if (i > 0) {
            extension = filePath.substring(i + 1);
        }

        return extension;
    }

    /**
     * Maps the extension to a format code: "zip" is V2, "xml" is V1, anything else 0.
     */
    private int checkBookFormat(String filePath) {
        String extension = getFileExtension(filePath);
        int result_format_code = 0;
        Log.i("File Extension", "-->" + extension);
        if (extension.equals("zip")) {
            result_format_code = JalnovelConstants.BOOK_FORMAT_V2;
        }

        else if (extension.equals("xml")) {
            result_format_code = JalnovelConstants.BOOK_FORMAT_V1;
        }
        return result_format_code;
    }

    // // ======================================================================
    // // Util: Load File
    // // ======================================================================
    private InputStream v1_loadFile(String filePath) {
        // Opens a V1 book as a stream: for "zip" it opens the archive with zip4j and returns the
        // stream of the entry named book.xml, for "xml" a buffered file stream. Failures are
        // logged and give null. The returned stream is not closed here; the receiver owns it.
        InputStream inputStream = null;
        String extension = getFileExtension(filePath);
        Log.i("File Extension", "-->" + extension);
        if (extension.equals("zip")) {

            try {

                ZipFile zipFile = new ZipFile(filePath);

                zipFile.setPassword("<zip-password>");

                @SuppressWarnings("unchecked")
                List<FileHeader> fileHeaderList = zipFile.getFileHeaders();

                // Entries are scanned in archive order and the first one named book.xml is
                // returned; other names fall through.
                for (int j = 0; j < fileHeaderList.size(); j++) {
                    FileHeader fileHeader = fileHeaderList.get(j);
                    if (fileHeader.getFileName().equals("book.xml")) {
                        inputStream = zipFile.getInputStream(fileHeader);
                        return inputStream;

                    }
                    else if (fileHeader.getFileName().equals("paragraph.txt")) {

                    }
                    else if (fileHeader.getFileName().equals("offset.txt")) {

                    }
                }

            } catch (ZipException e) {
                e.printStackTrace();
                Log.e("IOException", "Open Book File Error >_<");
            }
        }
        if (extension.equals("xml")) {
            File file = new File(filePath);
            try {
                inputStream = new BufferedInputStream(new FileInputStream(file));
                return inputStream;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("IOException", "Open Book File Error >_<");
            }
        }
        return null;
    }

    /**
     * Lets ReaderActivity report menu visibility; while true, the page-turn listener treats the
     * next finger-up as dismissing the menu.
     */
    public void setFlagMenuIsShowing(boolean isShowing) {
        FLAG_MENU_IS_SHOWING = isShowing;
    }

    /**
     * Private Class handling Touch events: onTouch(), longClick()
     */
    private class OnMySurfaceViewTouchListener implements OnTouchListener {
        /**
         * Horizontal travel in pixels before a move counts as a swipe.
         */
        int SWIPE_THRESHOLD = 50;
        long s_time = -1;
        /**
         * Set once a swipe has turned the page, so the rest of that gesture and its finger-up do
         * nothing more.
         */
        boolean isSwipe = false;
        int down_x = -1;
        int down_y = -1;

        /**
         * Handler bound to the looper of the thread that constructs the listener, used to post the
         * one-second long-press timer.
         */
        final Handler handler = new Handler();
        /**
         * Fires if the finger stays down for a second without a lift or a swipe cancelling it.
         */
        Runnable mLongPressed = new Runnable() {
            @Override
            public void run() {
                turnOnHighlightMode();
            }
        };

        /**
         * Every event is consumed. Taps are read on finger-up, swipes on the first move past the
         * threshold, and long presses by the delayed runnable.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The view passed in is this view; its width sets the tap zones.
            BookPageSurfaceView sv = (BookPageSurfaceView) v;
            switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // With the menu showing, a tap only hides it.
                if (FLAG_MENU_IS_SHOWING) {
                    FLAG_MENU_IS_SHOWING = false;
                    ReaderActivity ra = ((ReaderActivity) (BookPageSurfaceView.this.getContext()));
                    ra.showMenuBar(FLAG_MENU_IS_SHOWING);
                }
                else {
                    // //Cancel Long Click Thread
                    handler.removeCallbacks(mLongPressed);

                    if (!isSwipe) {
                        int x_pos = (int) event.getX();
                        // Tap zones are thirds of the width: with 1080 px, x below 360 goes back,
                        // above 720 goes forward, and between them opens the menu; exactly 360 or
                        // 720 does nothing.
                        if (x_pos < (sv.getWidth() / 3)) {
                            goToPrevPage();
                        }
                        else if (x_pos > (sv.getWidth() / 3) * 2) {
                            goToNextPage();
                        }
                        else if (x_pos > (sv.getWidth() / 3)
                                && (x_pos < (sv.getWidth() / 3) * 2)) {
                            ReaderActivity ra = ((ReaderActivity) (BookPageSurfaceView.this.getContext()));
                            FLAG_MENU_IS_SHOWING = true;
                            ra.showMenuBar(FLAG_MENU_IS_SHOWING);
                        }
                    }
                    else {
                        // End of a swipe gesture: the page was already turned during the move.
                        isSwipe = false;
                    }
                }

                break;
            case MotionEvent.ACTION_DOWN:
                // While the menu is up no timer is started and no down point is recorded.
                if (!FLAG_MENU_IS_SHOWING) {
                    s_time = System.currentTimeMillis();
                    // Long press after 1000 ms unless a finger-up or a swipe removes it first.
                    handler.postDelayed(mLongPressed, 1000);

                    down_x = (int) event.getX();
                    down_y = (int) event.getY();

                    // Stored on the view for findInitialSelectionBounds and the long-click toast.
                    mDownPosX = (int) event.getX();
                    mTouchPosX = (int) event.getX();
                    mDownPosY = (int) event.getY();
                    mTouchPosY = (int) event.getY();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (!FLAG_MENU_IS_SHOWING) {
                    int move_x = (int) event.getX();
                    int move_y = (int) event.getY();
                    long e_time = System.currentTimeMillis();

                    // Only horizontal travel is tested; vertical movement never turns a page.
                    int delta_x = move_x - down_x;
                    long elapsed_time = e_time - s_time;

                    // Turns at most one page per gesture: a finger moving from x 500 to 440 has
                    // delta -60, past the 50 px threshold, and goes to the next page; a rightward
                    // swipe goes back.
                    if (!isSwipe && (Math.abs(delta_x) > SWIPE_THRESHOLD)) {
                        handler.removeCallbacks(mLongPressed);
                        isSwipe = true;
                        if (delta_x > 0) {
                            goToPrevPage();
                        }
                        else {
                            goToNextPage();
                        }
                    }
                }

                break;
            }
            return true;
        }

    }

    /**
     * Long-click path into selection mode: shows the recorded down point in a toast, then turns
     * highlighting on.
     */
    private class OnMySurfaceViewLongClickListener implements
            android.view.View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            // // Show Popup(toast) onLongClick
            Toast.makeText(v.getContext(),
                    "Long Click!!\nDown X: " + mDownPosX + "\nDown Y: "
                            + mDownPosY, Toast.LENGTH_SHORT).show();
            turnOnHighlightMode();
            return true;
        }
    }

    /**
     * Picks the line a selection starts on: the line whose top and bottom strictly contain the
     * down y, or, if that misses or the line has no words, the next line below with words, then
     * the nearest above. The markers start at that line's left and right text bounds, so the
     * initial selection spans the whole line; null when no line on the page has words.
     */
    private MarkerPositionData findInitialSelectionBounds() {
        int initial_point_x = mDownPosX;
        int initial_point_y = mDownPosY;

        int line_offset = 0;
        int targetLineOffset = -1;
        PageLine targetLine = null;

        for (PageLine line : mPageLineData) {
            if (line.getTop_y() < initial_point_y) {
                if (line.getBottom_y() > initial_point_y) {
                    targetLine = line;
                    targetLineOffset = line_offset; // use this to expand more
                                                    // if target line is too
                                                    // small.
                    break;
                }
            }
            line_offset++;
        }
        Log.i("Word Select", "initial_point: ( " + initial_point_x + ", "
                + initial_point_y + " )");
        Log.i("Word Select",
                "line off-set: " + Integer.toString(line_offset));
        int left_bound = -1;
        int right_bound = -1;
        if (targetLine != null) {
            left_bound = getLineBoundLeft(targetLine);
            right_bound = getLineBoundRight(targetLine);
            Log.i("Word Select", "target-line left bound: " + left_bound);
            Log.i("Word Select", "target-line right bound: " + right_bound);
        }

        // A line with no words stores only its trailing x, so its left and right bounds are the
        // same entry.
        if (targetLine == null || (left_bound == right_bound)) {
            // If can't find target line, or if target line doesn't contain any
            // word, then get another one.
            boolean foundNewTargetLine = false;
            // Searches downward from the line after the hit; with no hit the offset is -1, so the
            // search covers every line from the first.
            for (int possible_line_index = targetLineOffset + 1; possible_line_index < mPageLineData
                    .size(); possible_line_index++) {
                PageLine possibleTargetLine = mPageLineData.get(possible_line_index);
                int l_bound = getLineBoundLeft(possibleTargetLine);
                int r_bound = getLineBoundRight(possibleTargetLine);
                if (r_bound > l_bound) {
                    targetLine = possibleTargetLine;
                    targetLineOffset = possible_line_index;
                    foundNewTargetLine = true;
                    break;
                }
            }

            // The upward search only has work to do from a line that was hit, walking toward the
            // top.
            if (!foundNewTargetLine) {
                // Keep searching upward.
                while (targetLineOffset > 0) {
                    targetLineOffset--;
                    PageLine possibleTargetLine = mPageLineData.get(targetLineOffset);
                    int l_bound = getLineBoundLeft(possibleTargetLine);
                    int r_bound = getLineBoundRight(possibleTargetLine);
                    if (r_bound > l_bound) {
                        targetLine = possibleTargetLine;
                        foundNewTargetLine = true;
                        break;
                    }
                }
            }

            if (!foundNewTargetLine) {
                // No line on the page has any words.
                return null;
            }
            left_bound = getLineBoundLeft(targetLine);
            right_bound = getLineBoundRight(targetLine);
        }

        // Example: a line with lefts [50,80,110,140], top 100 and bottom 175 gives markers at
        // (50,137) and (140,137).
        MarkerPositionData result = new MarkerPositionData();
        // Find marker left and right bound.
        result.left_marker_x = left_bound;
        result.left_marker_y = getLineCenterYPos(targetLine);
        result.right_marker_x = right_bound;
        result.right_marker_y = getLineCenterYPos(targetLine);

        return result;

    }

    private class MarkerPositionData {
        int left_marker_x = -1;
        int left_marker_y = -1;
        int right_marker_x = -1;
        int right_marker_y = -1;
    }

    /**
     * Integer midpoint: top 100 and bottom 175 give 137.
     */
    private int getLineCenterYPos(PageLine line) {
        int half_height = (line.getBottom_y() - line.getTop_y()) / 2;
        return line.getTop_y() + half_height;
    }

    // // Get the Far-most X-Position (in pixel),
    // // In other words: Find the Right-Most Column/Row occupied by Text.
    private int getLineBoundRight(PageLine line) {
        // The last stored x is the position after the last word, the right edge of the line's
        // text; -1 when the line has no x list.
        int right_bound = -1;
        if (line.getWordLeftPosArray() != null) {
            int size = line.getWordLeftPosArray().size();
            right_bound = line.getWordLeftPosArray().get(size - 1);
        }
        return right_bound;
    }

    /**
     * The first stored x, the left edge of the first word; -1 without an x list.
     */
    private int getLineBoundLeft(PageLine line) {
        int left_bound = -1;
        if (line.getWordLeftPosArray() != null) {
            left_bound = line.getWordLeftPosArray().get(0);
        }
        return left_bound;
    }

    /**
     * Places the left marker with its right edge on the point and centred on it vertically; a
     * 40x60 marker at (50,137) gets (10,107,50,167). SelectionModeTouchListener reads rect.right
     * back as the selection start, so the point round-trips.
     */
    private void setLeftMarkerBound(int select_point_x, int select_point_y) {
        left_marker_rect.set(select_point_x - left_marker.getWidth(),
                select_point_y - left_marker.getHeight() / 2,
                select_point_x,
                left_marker.getHeight() / 2 + select_point_y);
    }

    /**
     * Mirror of the left marker: its left edge sits on the point, and rect.left is read back as
     * the selection end.
     */
    private void setRightMarkerBound(int select_point_x, int select_point_y) {
        right_marker_rect.set(select_point_x,
                select_point_y - right_marker.getHeight() / 2,
                right_marker.getWidth() + select_point_x,
                right_marker.getHeight() / 2 + select_point_y);
    }

    /**
     * Touch handling during selection: a finger-down picks up a marker near the touch, and moves
     * then drag that marker's end of the selection in steps, snapping to word edges.
     */
    private class SelectionModeTouchListener implements OnTouchListener {
        private int drag_start_x;
        private int drag_start_y;
        /**
         * Finger travel in pixels on either axis needed before the selection is recomputed.
         */
        private final int DRAG_TRIGGER_THRESHOLD = 30;

        // // Touch Flag
        private boolean isDragMarkerRight = false;
        private boolean isDragMarkerLeft = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Both markers are tested; if both are within reach, the right one is dragged
                // because it is checked first during moves.
                drag_start_x = (int) event.getX();
                drag_start_y = (int) event.getY();
                // Check Drag Right Marker
                isDragMarkerRight = checkMarkerTouch(right_marker_rect,
                        drag_start_x,
                        drag_start_y);

                isDragMarkerLeft = checkMarkerTouch(left_marker_rect,
                        drag_start_x,
                        drag_start_y);

                if (isDragMarkerRight) {
                    Log.e("PRESS", "Press On Right Marker");
                }
                else if (isDragMarkerLeft) {
                    Log.e("PRESS", "Press On Left Marker");
                }
                break;

            case MotionEvent.ACTION_MOVE:
                mTouchPosX = (int) event.getX();
                mTouchPosY = (int) event.getY();

                // Distance from the point where the selection was last accepted, not from the
                // original finger-down.
                int delta_x = (int) event.getX() - drag_start_x;
                int delta_y = (int) event.getY() - drag_start_y;

                // The current selection ends are read back from the marker rects; only the dragged
                // end is replaced by the finger position.
                int select_start_x = left_marker_rect.right;
                int select_start_y = left_marker_rect.centerY();
                int select_end_x = right_marker_rect.left;
                int select_end_y = right_marker_rect.centerY();
                if (isDragMarkerRight) {
                    select_end_x = mTouchPosX;
                    select_end_y = mTouchPosY;

                }
                else if (isDragMarkerLeft) {
                    select_start_x = mTouchPosX;
                    select_start_y = mTouchPosY;
                }

                // Example: with the drag start at (300,500), a move to (320,540) passes the 30 px
                // threshold on y and the range is recomputed.
                if (Math.abs(delta_x) > DRAG_TRIGGER_THRESHOLD
                        || Math.abs(delta_y) > DRAG_TRIGGER_THRESHOLD) {
                    SelectTextResult selectResult = getSelectedText(
                            select_start_x,
                            select_start_y,
                            select_end_x,
                            select_end_y);
                    if (selectResult != null) {
                        // If the snapped markers equal the requested points, the range is
                        // unchanged and nothing is redrawn.
                        if (selectResult.new_left_marker_x == select_start_x
                                && selectResult.new_left_marker_y == select_start_y
                                && selectResult.new_right_marker_x == select_end_x
                                && selectResult.new_right_marker_y == select_end_y) {
                            // same selection so do nothing.
                        }
                        else {
                            // selection is changing, reset screen.
                            setLeftMarkerBound(selectResult.new_left_marker_x,
                                    selectResult.new_left_marker_y);
                            setRightMarkerBound(selectResult.new_right_marker_x,
                                    selectResult.new_right_marker_y);

                            // The selection indices and the temporary highlight are updated
                            // together so the redraw paints the new range.
                            m_select_word_index_start = selectResult.select_word_index_start;
                            m_select_word_index_end = selectResult.select_word_index_end;

                            tempSelectionHighlight.setWord_cursor_start(m_select_word_index_start);
                            tempSelectionHighlight.setWord_cursor_end(m_select_word_index_end);

                            // Redraws the page into mCurrentImage; SelectTextRunnable's loop shows
                            // it on its next frame.
                            refreshCurrentPageImage();
                            // Re-anchors the threshold at the accepted point, so the next
                            // recompute needs another 30 px of travel.
                            drag_start_x = (int) event.getX();
                            drag_start_y = (int) event.getY();
                        }
                    }
                }

                break;
            // Releases any grabbed marker; the selection stays as it is.
            case MotionEvent.ACTION_UP:
                isDragMarkerRight = false;
                isDragMarkerLeft = false;
                break;
            }

            return true;
        }
    }

    /**
     * Runs on the background executor for the whole selection session: it places the markers,
     * snaps the initial selection, then repaints the page and both markers on every pass until
     * FLAG_TEXT_SELECTION_MODE is cleared.
     */
    private class SelectTextRunnable implements Runnable {
        Paint selectPointPaint;
        SurfaceHolder rHolder;
        MarkerPositionData initialMPD;

        private long sumAnimationDrawDuration = 1000L; // in milliseconds
        private int drawAnimationCount = 10;

        public SelectTextRunnable(SurfaceHolder holder, MarkerPositionData initialMPD) {
            rHolder = holder;
            this.initialMPD = initialMPD;

            selectPointPaint = new Paint();
            selectPointPaint.setColor(Color.BLUE);
            selectPointPaint.setStrokeWidth(5);
        }

        @Override
        public void run() {
            // Any exception ends the session's drawing without being reported.
            try {
                drawStuff();
            } catch (Exception e) {
            }
        }

        private void drawStuff() {
            int viewWidth = BookPageSurfaceView.this.getWidth();
            int viewHeight = BookPageSurfaceView.this.getHeight();
            // The rects are first created with the marker sizes, then moved onto the chosen line.
            left_marker_rect = new Rect(0, 0,
                    left_marker.getWidth(), left_marker.getHeight());
            right_marker_rect = new Rect(viewWidth - right_marker.getWidth(), 0,
                    viewWidth, right_marker.getHeight());

            // // Initial marker position
            setLeftMarkerBound(initialMPD.left_marker_x, initialMPD.left_marker_y);
            // The markers start at the line bounds from findInitialSelectionBounds before
            // snapping.
            setRightMarkerBound(initialMPD.right_marker_x, initialMPD.right_marker_y);

            // // Get Select-Text from initial selection
            SelectTextResult selectResult = getSelectedText(
                    initialMPD.left_marker_x,
                    initialMPD.left_marker_y,
                    initialMPD.right_marker_x,
                    initialMPD.right_marker_y);
            // //Setting Temp Selection Bound
            if (selectResult != null) {
                // With a line whose lefts are [50,80,110,140], the bounds 50 and 140 snap to words
                // 0 to 2, selecting the whole line; a one-word line gives null and leaves no new
                // temporary selection.
                setLeftMarkerBound(selectResult.new_left_marker_x,
                        selectResult.new_left_marker_y);
                setRightMarkerBound(selectResult.new_right_marker_x,
                        selectResult.new_right_marker_y);
                m_select_word_index_start = selectResult.select_word_index_start;
                m_select_word_index_end = selectResult.select_word_index_end;
                tempSelectionHighlight.setWord_cursor_start(m_select_word_index_start);
                tempSelectionHighlight.setWord_cursor_end(m_select_word_index_end);
                refreshCurrentPageImage();
            }

            // //Draw
            while (FLAG_TEXT_SELECTION_MODE) {
                // Frames are drawn back to back with no wait, each painting the current page
                // bitmap and both markers; frames are skipped while the surface is invalid.
                if (rHolder.getSurface().isValid()) {
                    Canvas canvas = rHolder.lockCanvas(null);

                    canvas.drawBitmap(mCurrentImage, 0, 0, null);
                    canvas.drawBitmap(left_marker, left_marker_rect.left,
                            left_marker_rect.top, null);

                    canvas.drawBitmap(right_marker, right_marker_rect.left,
                            right_marker_rect.top, null);

                    rHolder.unlockCanvasAndPost(canvas);
                }
            }

        }

        private long getAvgAnimationDrawDuration() {
            return sumAnimationDrawDuration / drawAnimationCount;
        }

    }

    // // this is the Runnable-Implementation
    private class ShowPageRunnable implements Runnable {

        SurfaceHolder rHolder;
        Bitmap pageImage;
        boolean animationDone = false;

        private long sumAnimationDrawDuration = 1000L; // in milliseconds
        private int drawAnimationCount = 10;

        public ShowPageRunnable(SurfaceHolder holder, Bitmap bm) {
            pageImage = bm;
            rHolder = holder;
        }

        @Override
        public void run() {
            try {
                drawStuff();
            } catch (Exception e) {
            }

        }

        private void drawStuff() {

            int viewWidth = BookPageSurfaceView.this.getWidth();
            int viewHeight = BookPageSurfaceView.this.getHeight();

            int currentPos = viewWidth;
            int targetPos = 0;
            int animateY = 0;

            while (!animationDone) {
                if (rHolder.getSurface().isValid()) {

                    Canvas canvas = rHolder.lockCanvas(null);
                    int delta = (currentPos - targetPos);
                    long avgDraw = getAvgAnimationDrawDuration();
                    int stepBase = (int) (7500 / avgDraw);
                    int step = delta > stepBase * 2 ? stepBase : (delta + 3) / 4;

                    if (currentPos - step <= 0) {
                        currentPos = 0;
                        animationDone = true;
                    }
                    else {
                        currentPos -= step;
                    }
                    canvas.drawARGB(255, 150, 150, 180);
                    canvas.drawBitmap(pageImage, currentPos, animateY, null);

                    rHolder.unlockCanvasAndPost(canvas);
                }
            }
        }

        private long getAvgAnimationDrawDuration() {
            return sumAnimationDrawDuration / drawAnimationCount;
        }
    }

    /**
     * Reloads the highlight list from the database for the current book; called before the first
     * draws and when selection mode ends.
     */
    private void updateHighlightList() {
        HighlightDBManipulator dbm = new HighlightDBManipulator(this.getContext());
        mCurrentChapterHighlightList = dbm.select(mCurrentBookUid);
    }

    /**
     * Saves the current selection as a highlight. The id and the added time are both the time
     * string from MarkerUtil. V1 builds the preview itself from the selected tokens; V2 asks
     * m_obu. Nothing is redrawn here; turnOffHighlightMode reloads the list afterwards.
     */
    public void storeCurrentSelectedAsHighlight() {
        String time_string = MarkerUtil.genTimeString();
        String uid = time_string;
        String added_time = uid;
        String book_uid = mCurrentBookUid;
        int mCurrentChapterIndex = this.mCurrentChapterIndex;
        int word_index_start = m_select_word_index_start;
        int word_index_end = m_select_word_index_end;
        String previewText = "";

        if (mBookFormat == JalnovelConstants.BOOK_FORMAT_V1) {
            // Inclusive of the end index, skipping newline tokens: a selection 300 to 302 joins
            // three tokens.
            for (int i = word_index_start; i < word_index_end + 1; i++) {
                String s = this.mBookContentWords.get(i);
                if (!s.equals("\n")) {
                    previewText += s;
                }
            }

            // Example: a 60-character preview becomes its first 49 characters; one of 49 or fewer
            // is kept whole.
            if (previewText.length() >= 50) {
                previewText = previewText.substring(0, 49);
            }
        }
        else {
            previewText = m_obu.getHighlightPreviewText(
                    word_index_start, word_index_end);
        }

        HighlightDBManipulator dbm = new HighlightDBManipulator(this.getContext());
        dbm.insert(uid, book_uid, word_index_start, word_index_end, added_time,
                previewText);
    }

    /**
     * Delegates to m_obu, so it only works once a V2 book has been loaded.
     */
    public String getBookmarkPreviewText(int word_index_start,
            int word_index_end) {
        return m_obu.getHighlightPreviewText(
                word_index_start, word_index_end);
    }

    /**
     * Redraws the current page into mCurrentImage without posting it to the surface and without
     * replacing mPageLineData; the caller or the selection loop puts it on screen. It is also
     * called from SelectTextRunnable on the background executor.
     */
    private void refreshCurrentPageImage() {
        Page page = mCurrentPage;
        checkNeedToShowBookmarkIcon(mCurrentPage, mCurrentBookUid);
        GenPageImageResult gen_result;
        if (mBookFormat == JalnovelConstants.BOOK_FORMAT_V1) {
            gen_result = do_GenPageImage(page, mCanvasWidth, mCanvasHeight);
        }
        else {
            gen_result = v2_genPageImage(page);
        }
        mCurrentImage = gen_result.getImage();

    }

    /**
     * Draws a V1 page with the chapter or the no-chapter layout depending on whether mChapters is
     * set, which matches the breaker that produced the page.
     */
    private GenPageImageResult do_GenPageImage(
            Page page, int canvas_width, int canvas_height) {
        GenPageImageResult gen_result;
        if (mChapters != null) {
            gen_result = this.genPageImage(page.getTitleWords(),
                    page.getPageWords(), page.getChapter_word_index_start(),
                    page.getContent_word_cursor_start(),
                    page.getContent_word_cursor_end(), page.get_footer_chapter_title_text(),
                    page.get_footer_percent_text(),
                    canvas_width, canvas_height);
        }
        else { // non-chapter
            gen_result = this.genPageImage_no_ch(page.getPageWords(),
                    page.getContent_word_cursor_start(),
                    page.getContent_word_cursor_end(),
                    page.get_footer_percent_text(),
                    canvas_width, canvas_height);
        }
        return gen_result;
    }

    /**
     * V1 counterpart of v2_jumpToBookPosition: breaks a page starting at the given word and shows
     * it in place, without a slide.
     */
    public void jumpToBookPosition(int book_word_start_index) {
        Page page;
        if (mChapters != null) {
            page = breakOnePageForward(mBookContentWords, book_word_start_index,
                    mCanvasWidth, mCanvasHeight);
        }
        else { // Without Chapter
            page = breakOnePageForward_no_ch(mBookContentWords, book_word_start_index,
                    mCanvasWidth, mCanvasHeight);
        }
        debugPage(page);
        mCurrentPage = page;
        checkNeedToShowBookmarkIcon(mCurrentPage, mCurrentBookUid);
        // mPageLineData is replaced alongside the bitmap so selection lines up with what is shown.
        GenPageImageResult gen_result = do_GenPageImage(page, mCanvasWidth, mCanvasHeight);
        mPageLineData = gen_result.getLines();
        updatePageImage(gen_result.getImage());
    }

    /**
     * Applies a theme: the paints are rebuilt and the current page is redrawn over the same word
     * range, since colour does not change layout. The choice is not saved here.
     */
    public void changeColorTheme(int choice) {
        m_color_theme_choice = choice;
        mTitlePaint = genTitlePaint();
        mContentPaint = genContentPaint();
        mHighlightPaint = genHighlightPaint();

        GenPageImageResult gen_result;
        Page page = mCurrentPage;
        if (mBookFormat == JalnovelConstants.BOOK_FORMAT_V1) {
            gen_result = do_GenPageImage(page, mCanvasWidth, mCanvasHeight);
        }
        else {
            gen_result = v2_genPageImage(page);
        }
        mPageLineData = gen_result.getLines();
        updatePageImage(gen_result.getImage());
    }

    /**
     * Applies a text-size choice from 1 to 6; any other value keeps the current sizes but still
     * re-pages. The page is re-broken from its first word, so that word stays at the top while the
     * page end moves. The choice is not saved here.
     */
    public void changeTextSize(int size) {
        switch (size) {
        case 1:
            m_title_text_size = TEXT_TITLE_SIZE_1;
            m_content_text_size = TEXT_CONTENT_SIZE_1;
            break;
        case 2:
            m_title_text_size = TEXT_TITLE_SIZE_2;
            m_content_text_size = TEXT_CONTENT_SIZE_2;
            break;
        case 3:
            m_title_text_size = TEXT_TITLE_SIZE_3;
            m_content_text_size = TEXT_CONTENT_SIZE_3;
            break;
        case 4:
            m_title_text_size = TEXT_TITLE_SIZE_4;
            m_content_text_size = TEXT_CONTENT_SIZE_4;
            break;
        case 5:
            m_title_text_size = TEXT_TITLE_SIZE_5;
            m_content_text_size = TEXT_CONTENT_SIZE_5;
            break;
        case 6:
            m_title_text_size = TEXT_TITLE_SIZE_6;
            m_content_text_size = TEXT_CONTENT_SIZE_6;
            break;
        }
        mTitlePaint = genTitlePaint();
        mContentPaint = genContentPaint();
        mHighlightPaint = genHighlightPaint();

        // //Jump to Book-index
        int word_cursor_start = mCurrentPage.getContent_word_cursor_start();

        Page page;
        GenPageImageResult gen_result;
        if (mBookFormat == JalnovelConstants.BOOK_FORMAT_V1) {
            if (mChapters != null) {
                page = breakOnePageForward(mBookContentWords, word_cursor_start,
                        mCanvasWidth, mCanvasHeight);
            }
            else { // Without Chapter
                page = breakOnePageForward_no_ch(mBookContentWords, word_cursor_start,
                        mCanvasWidth, mCanvasHeight);
            }
            gen_result = do_GenPageImage(page, mCanvasWidth, mCanvasHeight);
        }
        else { // V2-Book
            page = v2_breakOnePageForward(word_cursor_start);
            gen_result = v2_genPageImage(page);
        }

        // The re-broken page and its line data replace the old ones before it is shown.
        mCurrentPage = page;

        mPageLineData = gen_result.getLines();
        updatePageImage(gen_result.getImage());
    }

    /**
     * Turns forward: the next page starts at the current page's exclusive end cursor. Returns -1
     * without drawing when that cursor is already at the book's end, 1 otherwise.
     */
    public int goToNextPage() {
        int word_cursor_start = mCurrentPage.getContent_word_cursor_end();

        if (mBookFormat == JalnovelConstants.BOOK_FORMAT_V1) {
            // V1 compares against the token count, V2 against the V2 word count.
            if (word_cursor_start >= mBookContentWords.size()) {
                return -1;
            }
        }
        else {
            if (word_cursor_start >= m_book_word_count_v2) {
                return -1;
            }
        }

        if (mBookFormat == JalnovelConstants.BOOK_FORMAT_V1) {
            Page page;
            if (mChapters != null) {
                page = breakOnePageForward(mBookContentWords, word_cursor_start,
                        mCanvasWidth, mCanvasHeight);
            }
            else { // Without Chapter
                page = breakOnePageForward_no_ch(mBookContentWords, word_cursor_start,
                        mCanvasWidth, mCanvasHeight);
            }
            // mCurrentPage is set before the bookmark check, which reads it.
            mCurrentPage = page;
            checkNeedToShowBookmarkIcon(mCurrentPage, mCurrentBookUid);
            GenPageImageResult gen_result = do_GenPageImage(page, mCanvasWidth, mCanvasHeight);
            mPageLineData = gen_result.getLines();
            // The new page slides in from the right, pushing the old one left.
            slideToNextPage(gen_result.getImage()); // show Animation
        }

        if (mBookFormat == JalnovelConstants.BOOK_FORMAT_V2) {
            Page page = v2_breakOnePageForward(word_cursor_start);
            mCurrentPage = page;
            checkNeedToShowBookmarkIcon(mCurrentPage, mCurrentBookUid);
            GenPageImageResult gen_result = v2_genPageImage(page);
            mPageLineData = gen_result.getLines();
            slideToNextPage(gen_result.getImage());
        }

        return 1;
    }

    /**
     * Turns back: the previous page is found by breaking backward from the current start. Returns
     * -1 at word 0, 1 otherwise.
     */
    public int goToPrevPage() {
        int current_page_word_start_index = mCurrentPage.getContent_word_cursor_start();

        // Word 0 is the book's start in both formats, so the first page cannot go back.
        if (current_page_word_start_index <= 0) {
            return -1;
        }

        if (mBookFormat == JalnovelConstants.BOOK_FORMAT_V1) {
            Page page;
            if (mChapters != null) {
                page = breakOnePageBackward(mBookContentWords,
                        current_page_word_start_index,
                        mCanvasWidth, mCanvasHeight);
            }
            else { // Without Chapter
                page = breakOnePageBackward_no_ch(mBookContentWords,
                        current_page_word_start_index,
                        mCanvasWidth, mCanvasHeight);
            }
            mCurrentPage = page;
            checkNeedToShowBookmarkIcon(mCurrentPage, mCurrentBookUid);
            GenPageImageResult gen_result = do_GenPageImage(page, mCanvasWidth, mCanvasHeight);
            mPageLineData = gen_result.getLines();
            // The new page slides in from the left.
            slideToPrevPage(gen_result.getImage()); // show Animation
        }

        if (mBookFormat == JalnovelConstants.BOOK_FORMAT_V2) {
            Page page = v2_breakOnePageBackward(current_page_word_start_index);
            mCurrentPage = page;
            checkNeedToShowBookmarkIcon(mCurrentPage, mCurrentBookUid);
            GenPageImageResult gen_result = v2_genPageImage(page);
            mPageLineData = gen_result.getLines();
            slideToPrevPage(gen_result.getImage());
        }

        return 1;
    }

    /**
     * Bitmap of a drawn page together with the lines recorded while drawing it, so callers can
     * store both at once.
     */
    private class GenPageImageResult {
        private Bitmap image = null;
        private List<PageLine> lines = null;

        public Bitmap getImage() {
            return image;
        }

        public void setImage(Bitmap image) {
            this.image = image;
        }

        public List<PageLine> getLines() {
            return lines;
        }

        public void setLines(List<PageLine> lines) {
            this.lines = lines;
        }
    }

    // // Handler
    private void slideToPrevPage(Bitmap targetImage) {
        // Queues the right-moving slide from the current to the new bitmap, then makes the new
        // bitmap current at once, before the animation has run.
        this.mTargetImage = targetImage;
        FlipPageToRightRunnable fptrr = new FlipPageToRightRunnable(
                mSurfaceHolder, mCurrentImage, mTargetImage);
        CanvasControllerThread.backgroundExecutor.execute(fptrr);
        mCurrentImage = mTargetImage;
    }

    /**
     * Shows a bitmap without a slide: passing null as the current image makes the runnable draw
     * the target at x=0.
     */
    private void updatePageImage(Bitmap targetImage) {
        this.mTargetImage = targetImage;
        FlipPageToLeftRunnable fptl = new FlipPageToLeftRunnable(
                mSurfaceHolder, null, mTargetImage);
        CanvasControllerThread.backgroundExecutor.execute(fptl);
        mCurrentImage = mTargetImage;

    }

    /**
     * Same as slideToPrevPage but with the left-moving slide.
     */
    private void slideToNextPage(Bitmap targetImage) {
        this.mTargetImage = targetImage;
        FlipPageToLeftRunnable fptl = new FlipPageToLeftRunnable(
                mSurfaceHolder, mCurrentImage, mTargetImage);
        CanvasControllerThread.backgroundExecutor.execute(fptl);
        mCurrentImage = mTargetImage;
    }

    /**
     * This is the Runnable-Implementation
     */
    private class FlipPageToLeftRunnable implements Runnable {

        /**
         * Loop flag, cleared on the frame where the position reaches 0.
         */
        boolean updateCanvas = true;
        Bitmap currentImage;
        Bitmap targetImage;
        SurfaceHolder rHolder;

        /**
         * Fixed values giving an average of 100 ms per frame, so the full-speed step is 7500/100 =
         * 75 px.
         */
        private long sumAnimationDrawDuration = 1000L; // in milliseconds
        private int drawAnimationCount = 10;

        public FlipPageToLeftRunnable(SurfaceHolder holder, Bitmap currentImage,
                Bitmap targetImage) {
            this.currentImage = currentImage;
            this.targetImage = targetImage;
            rHolder = holder;
        }

        @Override
        public void run() {
            try {
                drawStuff();
            } catch (Exception e) {
            }

        }

        /**
         * Slides both bitmaps left: the new one's left edge goes from the view width to 0 while
         * the old one stays just to its left.
         */
        private void drawStuff() {
            // Draw both pages onto the Canvas,
            // Then, shift them all to LEFT.
            int viewWidth = BookPageSurfaceView.this.getWidth();
            int viewHeight = BookPageSurfaceView.this.getHeight();

            int currentPos = viewWidth;
            int targetPos = 0;
            int animateY = 0;
            while (updateCanvas) {
                if (rHolder.getSurface().isValid()) {

                    Canvas canvas = rHolder.lockCanvas(null);

                    int delta = currentPos - targetPos;
                    long avgDraw = getAvgAnimationDrawDuration();
                    int stepBase = (int) (7500 / avgDraw);
                    // The step is 75 px while more than 150 px remain, then a quarter of the
                    // remainder rounded up: 150 gives 38, 112 gives 28, and 1 gives 1, so the step
                    // never drops to 0 and the loop ends.
                    int step = delta > stepBase * 2 ? stepBase : (delta + 3) / 4;

                    // The last frame snaps to 0, so the new page ends exactly in place.
                    if (currentPos - step <= 0) {
                        currentPos = 0;
                        updateCanvas = false;
                    }
                    else {
                        currentPos -= step;
                    }
                    // Without a current image the target is drawn at 0 on every frame and the loop
                    // only counts down.
                    if (currentImage == null) {
                        canvas.drawBitmap(targetImage, 0, animateY, null);
                    }
                    else {
                        // The old page's right edge stays against the new page's left edge.
                        canvas.drawBitmap(currentImage, currentPos -
                                currentImage.getWidth(), animateY, null);
                        canvas.drawBitmap(targetImage, currentPos, animateY, null);
                    }

                    rHolder.unlockCanvasAndPost(canvas);
                }
            }
        }

        private long getAvgAnimationDrawDuration() {
            return sumAnimationDrawDuration / drawAnimationCount;
        }
    }

    /**
     * This is the Runnable-Implementation
     */
    private class FlipPageToRightRunnable implements Runnable {

        /**
         * Loop flag, cleared on the frame where the position reaches the view width.
         */
        boolean updateCanvas = true;
        Bitmap currentImage;
        Bitmap targetImage;
        SurfaceHolder rHolder;

        private long sumAnimationDrawDuration = 1000L; // in milliseconds
        private int drawAnimationCount = 10;

        public FlipPageToRightRunnable(SurfaceHolder holder, Bitmap currentImage,
                Bitmap targetImage) {
            this.currentImage = currentImage;
            this.targetImage = targetImage;
            rHolder = holder;
        }

        @Override
        public void run() {
            try {
                drawStuff();
            } catch (Exception e) {
            }

        }

        /**
         * Mirror of the left slide: the old page's left edge moves from 0 to the view width and
         * the new page follows against its left edge.
         */
        private void drawStuff() {
            // Draw both pages onto the Canvas,
            // Then, shift them all to RIGHT.
            int viewWidth = BookPageSurfaceView.this.getWidth();
            int viewHeight = BookPageSurfaceView.this.getHeight();

            int currentPos = 0;
            int targetPos = viewWidth;
            int animateY = 0;

            while (updateCanvas) {
                if (rHolder.getSurface().isValid()) {
                    Canvas canvas = rHolder.lockCanvas(null);

                    // Distance to the target as a positive number; the same step rule as the left
                    // slide applies.
                    int delta = currentPos - targetPos;
                    if (delta < 0) {
                        delta = -delta;
                    }
                    long avgDraw = getAvgAnimationDrawDuration();
                    int stepBase = (int) (7500 / avgDraw);
                    int step = delta > stepBase * 2 ? stepBase : (delta + 3) / 4;

                    // The final frame pins the position to the view width, leaving the new page at
                    // x=0.
                    if (currentPos + step >= targetPos) {
                        currentPos = targetPos;
                        updateCanvas = false;
                    }
                    else {
                        currentPos += step;
                    }
                    if (currentImage == null) {
                        canvas.drawBitmap(targetImage, 0, animateY, null);
                    }
                    else {
                        canvas.drawBitmap(currentImage, currentPos, animateY, null);
                        canvas.drawBitmap(targetImage, currentPos -
                                targetImage.getWidth(), animateY, null);
                    }

                    rHolder.unlockCanvasAndPost(canvas);
                }
            }
        }

        private long getAvgAnimationDrawDuration() {
            return sumAnimationDrawDuration / drawAnimationCount;
        }
    }

    /**
     * Draws a V1 page without chapters: fills the theme background, works out which word indices
     * are highlighted, then draws the words with the same newline and wrap rules as
     * breakOnePageForward_no_ch while recording each line for selection. The footer shows the
     * percent at the bottom right; an empty page gets only the background.
     */
    private GenPageImageResult genPageImage_no_ch(List<String> pageContentWords, int page_word_start_index,
            int page_word_end_index, String percent_text, int canvasWidth, int canvasHeight) {

        GenPageImageResult result = new GenPageImageResult();

        // RGB_565 bitmap the size of the layout canvas; a new one is allocated for every draw.
        Bitmap myBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(myBitmap);
        if (m_color_theme_choice == 0) {
            canvas.drawARGB(255, 255, 255, 255); // default white-background.
        }
        else if (m_color_theme_choice == 1) {
            canvas.drawARGB(255, 0, 0, 0); // night black-background
        }
        else if (m_color_theme_choice == 2) {
            canvas.drawARGB(255, EYE_CARE_BACKGROUND, EYE_CARE_BACKGROUND, EYE_CARE_BACKGROUND); // eye
                                                                                                  // care
                                                                                                  // background
        }
        // Measured on the book's first words, as breakOnePageForward_no_ch does, so the page is
        // drawn as it was cut.
        int contentLineHeight = calculateLineHeight(mContentPaint, mBookContentWords)
                + LINE_SPACING;

        // Setup Canvas Boundary
        int canvas_bound_left = PADDING_LEFT_RIGHT;
        int canvas_bound_right = canvasWidth - PADDING_LEFT_RIGHT;

        // // Determine Highlight-Words-Index
        // // AKA: For-Loop page_word_start_index to page_word_end_index to find
        // if it matches a Highlight start and end
        SparseBooleanArray highlightWordMap = new SparseBooleanArray();
        // Saved highlights plus, in selection mode, the temporary one; all are marked in the same
        // map.
        List<Highlight> highlightToBeShown = new ArrayList<Highlight>();

        for (Highlight hl : mCurrentChapterHighlightList) {
            highlightToBeShown.add(hl);
        }

        // Check if I'm showing Temp-Selection
        if (FLAG_TEXT_SELECTION_MODE) {
            highlightToBeShown.add(tempSelectionHighlight);
        }

        // Highlight ranges are inclusive; the page is [start, end). Example page [100,200):
        // 150-170 marks 150..170, 180-250 marks 180..200, 50-120 marks 100..120, 50-300 marks
        // 100..200, and one ending at or before 100 or starting at or after 200 only logs.
        for (Highlight hl : highlightToBeShown) {
            int hl_word_index_start = hl.getWord_cursor_start();
            int hl_word_index_end = hl.getWord_cursor_end();
            // Check if 100% match.
            if ((hl_word_index_start >= page_word_start_index)
                    && (hl_word_index_end < page_word_end_index)) {
                for (int i = hl_word_index_start; i < hl_word_index_end + 1; i++) {
                    highlightWordMap.put(i, true);
                }
            }

            else if (hl_word_index_start >= page_word_start_index
                    && hl_word_index_start < page_word_end_index
                    && hl_word_index_end >= page_word_end_index) {
                for (int i = hl_word_index_start; i < page_word_end_index + 1; i++) {
                    highlightWordMap.put(i, true);
                }
            }

            else if (hl_word_index_start < page_word_start_index
                    && hl_word_index_end > page_word_start_index
                    && hl_word_index_end < page_word_end_index) {
                for (int i = page_word_start_index; i < hl_word_index_end + 1; i++) {
                    highlightWordMap.put(i, true);
                }
            }

            else if (hl_word_index_start < page_word_start_index
                    && hl_word_index_end >= page_word_end_index) {
                for (int i = page_word_start_index; i < page_word_end_index + 1; i++) {
                    highlightWordMap.put(i, true);
                }
            }

            else {
                Log.i("Highlight", "ERROR: unknown highlight position...");
            }
        }

        // Absolute book index of the token being drawn; it advances for newlines too, so it stays
        // in step with the page's token list.
        int first_word_index = page_word_start_index; // used to put into
                                                      // PageLine subject...
        Paint redLinePaint = new Paint();
        redLinePaint.setColor(Color.RED);
        redLinePaint.setStrokeWidth(0);
        Rect highlightBackgroundRect = new Rect();

        // // For drawing
        List<PageLine> pageLineList = new ArrayList<PageLine>();

        // start reference position to draw words.
        if (pageContentWords.size() > 0) {
            // The same first baseline as the breaker.
            int text_bottom_y_pos = contentLineHeight + PADDING_TOP_BOTTOM;
            int text_left_x_pos = canvas_bound_left;
            // For drawing
            PageLine line = new PageLine();
            // A line's box spans one pitch up from its baseline; getSelectedText tests touch y
            // against it.
            line.setTop_y(text_bottom_y_pos - contentLineHeight);
            line.setBottom_y(text_bottom_y_pos);
            line.setLine_word_index_start(first_word_index);

            // Left x of every word on the line, plus one trailing x added when the line closes, so
            // n words give n+1 entries.
            ArrayList<Integer> wordLeftPosArray = new ArrayList<Integer>();
            List<String> lineWords = new ArrayList<String>();
            String character;
            int i;
            for (i = 0; i < pageContentWords.size(); i++) {
                character = pageContentWords.get(i);
                // Break Line when encountering enter (\n)
                if (character.equals("\n")) {
                    // A newline closes the line with its trailing x; the line after it starts at
                    // the following token's index.
                    wordLeftPosArray.add(text_left_x_pos);
                    line.setWordLeftPosArray(wordLeftPosArray);
                    line.setLineWords(lineWords); // For Copy

                    // Store line into pageLineList
                    pageLineList.add(line);

                    // Break Line drawing
                    text_left_x_pos = canvas_bound_left;
                    text_bottom_y_pos += contentLineHeight;

                    // For drawing
                    line = new PageLine();
                    line.setTop_y(text_bottom_y_pos - contentLineHeight);
                    line.setBottom_y(text_bottom_y_pos);
                    line.setLine_word_index_start(first_word_index + 1);
                    wordLeftPosArray = new ArrayList<Integer>();
                    lineWords = new ArrayList<String>();
                }

                else {
                    // get character width
                    int char_bound_width = (int) mContentPaint.measureText(character);

                    // Wrapped line: the word being drawn moves down, so the new line starts at
                    // that word's index.
                    if (text_left_x_pos + char_bound_width > canvas_bound_right) {
                        wordLeftPosArray.add(text_left_x_pos);
                        line.setWordLeftPosArray(wordLeftPosArray);
                        line.setLineWords(lineWords); // For Copy

                        // Store line into pageLineList
                        pageLineList.add(line);

                        // Break Line drawing
                        text_left_x_pos = canvas_bound_left;
                        text_bottom_y_pos += contentLineHeight;

                        // For drawing
                        line = new PageLine();
                        line.setTop_y(text_bottom_y_pos - contentLineHeight);
                        line.setBottom_y(text_bottom_y_pos);
                        line.setLine_word_index_start(first_word_index);
                        wordLeftPosArray = new ArrayList<Integer>();
                        lineWords = new ArrayList<String>();
                    }

                    // store position for later-on use by Highlight
                    wordLeftPosArray.add(text_left_x_pos);
                    // The word is stored next to its left x for selection and copy.
                    lineWords.add(character); // For Copy

                    // // Draw Highlight BackgroundRect
                    if (highlightWordMap.get(first_word_index)) {
                        // The highlight box runs from the line top to the baseline, moved down 10
                        // px, and is drawn before the text so the text stays on top.
                        int shift_down = 10;
                        int highlight_rect_top = text_bottom_y_pos - contentLineHeight + shift_down;
                        int highlight_rect_left = text_left_x_pos;
                        int highlight_rect_right = text_left_x_pos + char_bound_width;
                        int highlight_rect_bottom = text_bottom_y_pos + shift_down;

                        highlightBackgroundRect.set(highlight_rect_left, highlight_rect_top, highlight_rect_right,
                                highlight_rect_bottom);
                        canvas.drawRect(highlightBackgroundRect, mHighlightPaint);
                    }
                    float text_x = (float) text_left_x_pos;
                    float text_y = (float) text_bottom_y_pos;
                    canvas.drawText(character, text_x, text_y, mContentPaint);
                    text_left_x_pos += char_bound_width;
                }
                first_word_index++;
            }

            // Store last standing char.
            wordLeftPosArray.add(text_left_x_pos);
            // The last line, possibly empty, is recorded too.
            line.setWordLeftPosArray(wordLeftPosArray);
            line.setLineWords(lineWords); // For Copy

            // Store line into pageLineList
            pageLineList.add(line);

            // //FOOTER
            Rect bounds = new Rect();
            // The footer sits right-aligned in the bottom padding: with a 1920 px canvas and text
            // 14 px high the baseline is at 1920 - (50-14)/2 = 1902.
            mFooterTextPaint.getTextBounds(percent_text, 0, percent_text.length(), bounds);
            int textHeight = bounds.height();
            int textWidth = bounds.width();

            int x_pos = canvasWidth - PADDING_LEFT_RIGHT - textWidth;
            int y_pos = canvasHeight - (PADDING_TOP_BOTTOM - textHeight) / 2;

            canvas.drawText(percent_text, x_pos, y_pos, mFooterTextPaint);
        }

        result.setImage(myBitmap);
        result.setLines(pageLineList);
        return result;
    }

    private GenPageImageResult v2_genPageImage(Page page) {

        // Draws a V2 page: each section is a paragraph, lines wrap at the right margin, and each
        // section ends with its line closed and a blank line before the next, mirroring
        // v2_breakOnePageForward. The footer shows the percent.
        List<ArrayList<String>> pageSections = page.getPageSections();
        int page_word_start_index = page.getContent_word_cursor_start();
        int page_word_end_index = page.getContent_word_cursor_end();
        String percent_text = page.get_footer_percent_text();

        GenPageImageResult result = new GenPageImageResult();

        // Sized from mCanvasWidth and mCanvasHeight, not the view's current size.
        Bitmap myBitmap = Bitmap.createBitmap(mCanvasWidth, mCanvasHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(myBitmap);
        if (m_color_theme_choice == 0) {
            canvas.drawARGB(255, 255, 255, 255); // default white-background.
        }
        else if (m_color_theme_choice == 1) {
            canvas.drawARGB(255, 0, 0, 0); // night black-background
        }
        else if (m_color_theme_choice == 2) {
            canvas.drawARGB(255, EYE_CARE_BACKGROUND, EYE_CARE_BACKGROUND, EYE_CARE_BACKGROUND); // eye
                                                                                                  // care
                                                                                                  // background
        }

        // //Load first section for its height.
        List<String> section_0_words = m_obu.getSectionWords_with_word_offset_start(0);
        // The same pitch as the V2 breakers, from the first section's words.
        int contentLineHeight = calculateLineHeight(mContentPaint, section_0_words) + LINE_SPACING;

        // Setup Canvas Boundary
        int canvas_bound_left = PADDING_LEFT_RIGHT;
        int canvas_bound_right = mCanvasWidth - PADDING_LEFT_RIGHT;

        // // Determine Highlight-Words-Index
        // // AKA: For-Loop page_word_start_index to page_word_end_index to find
        // if it matches a Highlight start and end
        SparseBooleanArray highlightWordMap = new SparseBooleanArray();
        List<Highlight> highlightToBeShown = new ArrayList<Highlight>();

        for (Highlight hl : mCurrentChapterHighlightList) {
            highlightToBeShown.add(hl);
        }

        // Check if I'm showing Temp-Selection
        if (FLAG_TEXT_SELECTION_MODE) {
            highlightToBeShown.add(tempSelectionHighlight);
        }

        // Highlight ranges are mapped onto this page's indices the same way as in
        // genPageImage_no_ch.
        for (Highlight hl : highlightToBeShown) {
            int hl_word_index_start = hl.getWord_cursor_start();
            int hl_word_index_end = hl.getWord_cursor_end();
            // Check if 100% match.
            if ((hl_word_index_start >= page_word_start_index)
                    && (hl_word_index_end < page_word_end_index)) {
                for (int i = hl_word_index_start; i < hl_word_index_end + 1; i++) {
                    highlightWordMap.put(i, true);
                }
            }

            else if (hl_word_index_start >= page_word_start_index
                    && hl_word_index_start < page_word_end_index
                    && hl_word_index_end >= page_word_end_index) {
                for (int i = hl_word_index_start; i < page_word_end_index + 1; i++) {
                    highlightWordMap.put(i, true);
                }
            }

            else if (hl_word_index_start < page_word_start_index
                    && hl_word_index_end > page_word_start_index
                    && hl_word_index_end < page_word_end_index) {
                for (int i = page_word_start_index; i < hl_word_index_end + 1; i++) {
                    highlightWordMap.put(i, true);
                }
            }

            else if (hl_word_index_start < page_word_start_index
                    && hl_word_index_end >= page_word_end_index) {
                for (int i = page_word_start_index; i < page_word_end_index + 1; i++) {
                    highlightWordMap.put(i, true);
                }
            }

            else {
                Log.i("Highlight", "ERROR: unknown highlight position...");
            }
        }

        int first_word_index = page_word_start_index; // used to put into
                                                      // PageLine subject...
        Paint redLinePaint = new Paint();
        redLinePaint.setColor(Color.RED);
        redLinePaint.setStrokeWidth(0);
        Rect highlightBackgroundRect = new Rect();

        // // For drawing
        List<PageLine> pageLineList = new ArrayList<PageLine>();

        // start reference position to draw words.
        if (pageSections.size() > 0) {
            // The same first baseline as v2_breakOnePageForward.
            int text_bottom_y_pos = contentLineHeight + PADDING_TOP_BOTTOM;
            int text_left_x_pos = canvas_bound_left;
            // For drawing
            PageLine line = new PageLine();
            line.setTop_y(text_bottom_y_pos - contentLineHeight);
            line.setBottom_y(text_bottom_y_pos);
            line.setLine_word_index_start(first_word_index);

            ArrayList<Integer> wordLeftPosArray = new ArrayList<Integer>();
            List<String> lineWords = new ArrayList<String>();

            int i;
            int j;
            String character;
            for (i = 0; i < pageSections.size(); i++) {
                ArrayList<String> sectionWords = pageSections.get(i);
                // Sections carry no newline tokens; breaks come only from wrapping and section
                // ends.
                for (j = 0; j < sectionWords.size(); j++) {
                    character = sectionWords.get(j);

                    // get character width
                    int char_bound_width = (int) mContentPaint.measureText(character);

                    if (text_left_x_pos + char_bound_width > canvas_bound_right) {
                        wordLeftPosArray.add(text_left_x_pos);
                        line.setWordLeftPosArray(wordLeftPosArray);
                        line.setLineWords(lineWords); // For Copy

                        // Store line into pageLineList
                        pageLineList.add(line);

                        // Break Line drawing
                        text_left_x_pos = canvas_bound_left;
                        text_bottom_y_pos += contentLineHeight;

                        // For drawing
                        line = new PageLine();
                        line.setTop_y(text_bottom_y_pos - contentLineHeight);
                        line.setBottom_y(text_bottom_y_pos);
                        line.setLine_word_index_start(first_word_index);
                        wordLeftPosArray = new ArrayList<Integer>();
                        lineWords = new ArrayList<String>();
                    }

                    // // Draw Highlight BackgroundRect
                    if (highlightWordMap.get(first_word_index)) {
                        // The highlight box is drawn before the word so the text stays on top; the
                        // word's x is recorded after drawing, with the same result as the V1
                        // order.
                        int shift_down = 10;
                        int highlight_rect_top = text_bottom_y_pos - contentLineHeight + shift_down;
                        int highlight_rect_left = text_left_x_pos;
                        int highlight_rect_right = text_left_x_pos + char_bound_width;
                        int highlight_rect_bottom = text_bottom_y_pos + shift_down;

                        highlightBackgroundRect.set(highlight_rect_left, highlight_rect_top, highlight_rect_right,
                                highlight_rect_bottom);
                        canvas.drawRect(highlightBackgroundRect, mHighlightPaint);
                    }
                    float text_x = (float) text_left_x_pos;
                    float text_y = (float) text_bottom_y_pos;
                    canvas.drawText(character, text_x, text_y, mContentPaint);
                    // Store position
                    wordLeftPosArray.add(text_left_x_pos);
                    lineWords.add(character); // For Copy
                    text_left_x_pos += char_bound_width;
                    first_word_index++;
                }
                // // Put into Page-Line array (so that Select-Text could
                // reference later on)
                // Store last standing char.
                wordLeftPosArray.add(text_left_x_pos);
                // Each section closes its current line and leaves one blank pitch before the next,
                // as the breaker assumed.
                line.setWordLeftPosArray(wordLeftPosArray);
                line.setLineWords(lineWords); // For Copy
                // Store line into pageLineList
                pageLineList.add(line);
                // Break Line
                text_left_x_pos = canvas_bound_left;
                text_bottom_y_pos = text_bottom_y_pos + contentLineHeight + contentLineHeight;

                // // Re-instantiate PageLine
                line = new PageLine();
                // After the last section this leaves a line with no words, recorded below with
                // only its trailing x; findInitialSelectionBounds skips such lines since their
                // left and right bounds are equal.
                line.setTop_y(text_bottom_y_pos - contentLineHeight);
                line.setBottom_y(text_bottom_y_pos);
                line.setLine_word_index_start(first_word_index);
                wordLeftPosArray = new ArrayList<Integer>();
                lineWords = new ArrayList<String>();
            }

            // Store last standing char.
            wordLeftPosArray.add(text_left_x_pos);
            line.setWordLeftPosArray(wordLeftPosArray);
            line.setLineWords(lineWords); // For Copy
            // Store line into pageLineList
            pageLineList.add(line);

            // //FOOTER
            Rect bounds = new Rect();
            mFooterTextPaint.getTextBounds(percent_text, 0, percent_text.length(), bounds);
            int textHeight = bounds.height();
            int textWidth = bounds.width();

            int x_pos = mCanvasWidth - PADDING_LEFT_RIGHT - textWidth;
            // Footer position computed as in genPageImage_no_ch.
            int y_pos = mCanvasHeight - (PADDING_TOP_BOTTOM - textHeight) / 2;

            canvas.drawText(percent_text, x_pos, y_pos, mFooterTextPaint);
        }

        result.setImage(myBitmap);
        result.setLines(pageLineList);
        return result;
    }

    /**
     * Draws a V1 chapter page: the chapter title first when the page starts at the chapter's first
     * word, then the content with the same rules as breakOnePageForward, then a footer with the
     * chapter title at the bottom left and the percent at the bottom right. Only content lines are
     * recorded in the result, so the title cannot be selected.
     */
    private GenPageImageResult genPageImage(List<String> titleWords, List<String> pageContentWords,
            int ch_word_index_start, int page_word_start_index, int page_word_end_index,
            String chapeter_title_text, String percent_text, int canvasWidth, int canvasHeight) {
        GenPageImageResult result = new GenPageImageResult();
        Bitmap myBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(myBitmap);
        if (m_color_theme_choice == 0) {
            canvas.drawARGB(255, 255, 255, 255); // default white-background.
        }
        else if (m_color_theme_choice == 1) {
            canvas.drawARGB(255, 0, 0, 0); // night black-background
        }
        else if (m_color_theme_choice == 2) {
            canvas.drawARGB(255, EYE_CARE_BACKGROUND, EYE_CARE_BACKGROUND, EYE_CARE_BACKGROUND); // eye
                                                                                                  // care
                                                                                                  // background
        }
        // The same heights as breakOnePageForward, so the page is drawn as it was cut.
        int titleLineHeight = calculateLineHeight(mTitlePaint, titleWords)
                + LINE_SPACING;
        // The content pitch is measured on the whole book's first tokens rather than this page's,
        // matching the breaker.
        int contentLineHeight = calculateLineHeight(mContentPaint, mBookContentWords)
                + LINE_SPACING;

        // Setup Canvas Boundary
        int canvas_bound_left = PADDING_LEFT_RIGHT;
        int canvas_bound_right = canvasWidth - PADDING_LEFT_RIGHT;
        int canvas_bound_top = PADDING_TOP_BOTTOM;

        // start reference position to draw words.
        int text_bottom_y_pos = canvas_bound_top;
        int text_left_x_pos = canvas_bound_left;
        String character;

        // Check if starting Break-Point is also start of Chapter.
        if (page_word_start_index == ch_word_index_start) {
            // The title block starts one title pitch below the top padding, as in the breaker.
            text_bottom_y_pos = titleLineHeight + PADDING_TOP_BOTTOM;

            // draw chapter title
            for (int i = 0; i < titleWords.size(); i++) {
                character = titleWords.get(i);

                int char_bound_width = (int) mTitlePaint.measureText(character);

                // On wrap the word is drawn at the left margin on the next line, and x becomes the
                // margin plus its width.
                if (text_left_x_pos + char_bound_width > canvas_bound_right) {
                    text_left_x_pos = canvas_bound_left;
                    text_bottom_y_pos += titleLineHeight;
                    // // Draw one character and store position
                    canvas.drawText(character, text_left_x_pos, text_bottom_y_pos, mTitlePaint);
                    text_left_x_pos = char_bound_width + PADDING_LEFT_RIGHT;
                }
                else {
                    // // Draw one character and store position
                    canvas.drawText(character, text_left_x_pos, text_bottom_y_pos, mTitlePaint);
                    text_left_x_pos += char_bound_width;
                }

            }

            // Margin below the title, matching the breaker so the content starts at the same y.
            text_bottom_y_pos += TITLE_TEXT_BOTTOM_MARGIN;
        }

        // // Determine Highlight-Words-Index
        // // AKA: For-Loop page_word_start_index to page_word_end_index to find
        // if it matches a Highlight start and end
        SparseBooleanArray highlightWordMap = new SparseBooleanArray();
        List<Highlight> highlightToBeShown = new ArrayList<Highlight>();

        for (Highlight hl : mCurrentChapterHighlightList) {
            highlightToBeShown.add(hl);
        }

        // Check if I'm showing Temp-Selection
        if (FLAG_TEXT_SELECTION_MODE) {
            highlightToBeShown.add(tempSelectionHighlight);
        }

        // Highlight ranges are mapped onto this page's indices the same way as in
        // genPageImage_no_ch.
        for (Highlight hl : highlightToBeShown) {
            int hl_word_index_start = hl.getWord_cursor_start();
            int hl_word_index_end = hl.getWord_cursor_end();
            // Check if 100% match.
            if ((hl_word_index_start >= page_word_start_index)
                    && (hl_word_index_end < page_word_end_index)) {
                for (int i = hl_word_index_start; i < hl_word_index_end + 1; i++) {
                    highlightWordMap.put(i, true);
                }
            }

            else if (hl_word_index_start >= page_word_start_index
                    && hl_word_index_start < page_word_end_index
                    && hl_word_index_end >= page_word_end_index) {
                for (int i = hl_word_index_start; i < page_word_end_index + 1; i++) {
                    highlightWordMap.put(i, true);
                }
            }

            else if (hl_word_index_start < page_word_start_index
                    && hl_word_index_end > page_word_start_index
                    && hl_word_index_end < page_word_end_index) {
                for (int i = page_word_start_index; i < hl_word_index_end + 1; i++) {
                    highlightWordMap.put(i, true);
                }
            }

            else if (hl_word_index_start < page_word_start_index
                    && hl_word_index_end >= page_word_end_index) {
                for (int i = page_word_start_index; i < page_word_end_index + 1; i++) {
                    highlightWordMap.put(i, true);
                }
            }

            else {
                Log.i("Highlight", "ERROR: unknown highlight position...");
            }
        }

        int first_word_index = page_word_start_index; // used to put into
                                                      // PageLine subject...
        Paint redLinePaint = new Paint();
        redLinePaint.setColor(Color.RED);
        redLinePaint.setStrokeWidth(0);
        Rect highlightBackgroundRect = new Rect();

        // // For drawing
        List<PageLine> pageLineList = new ArrayList<PageLine>();

        // start reference position to draw words.
        if (pageContentWords.size() > 0) {
            // Content starts one content pitch below the title block, or below the top padding
            // when there is no title.
            text_bottom_y_pos += contentLineHeight;
            text_left_x_pos = canvas_bound_left;
            // For drawing
            PageLine line = new PageLine();
            line.setTop_y(text_bottom_y_pos - contentLineHeight);
            line.setBottom_y(text_bottom_y_pos);
            line.setLine_word_index_start(first_word_index);

            ArrayList<Integer> wordLeftPosArray = new ArrayList<Integer>();
            List<String> lineWords = new ArrayList<String>();
            for (int i = 0; i < pageContentWords.size(); i++) {
                character = pageContentWords.get(i);
                // Break Line when encountering enter (\n)
                if (character.equals("\n")) {
                    wordLeftPosArray.add(text_left_x_pos);
                    line.setWordLeftPosArray(wordLeftPosArray);
                    line.setLineWords(lineWords); // For Copy

                    // Store line into pageLineList
                    pageLineList.add(line);

                    // Break Line drawing
                    text_left_x_pos = canvas_bound_left;
                    text_bottom_y_pos += contentLineHeight;

                    // For drawing
                    line = new PageLine();
                    line.setTop_y(text_bottom_y_pos - contentLineHeight);
                    line.setBottom_y(text_bottom_y_pos);
                    // The line after a newline starts at the next token's index.
                    line.setLine_word_index_start(first_word_index + 1);
                    wordLeftPosArray = new ArrayList<Integer>();
                    lineWords = new ArrayList<String>();
                }

                else {
                    // get character width
                    int char_bound_width = (int) mContentPaint.measureText(character);

                    if (text_left_x_pos + char_bound_width > canvas_bound_right) {
                        wordLeftPosArray.add(text_left_x_pos);
                        line.setWordLeftPosArray(wordLeftPosArray);
                        line.setLineWords(lineWords); // For Copy

                        // Store line into pageLineList
                        pageLineList.add(line);

                        // Break Line drawing
                        text_left_x_pos = canvas_bound_left;
                        text_bottom_y_pos += contentLineHeight;

                        // For drawing
                        line = new PageLine();
                        line.setTop_y(text_bottom_y_pos - contentLineHeight);
                        line.setBottom_y(text_bottom_y_pos);
                        line.setLine_word_index_start(first_word_index);
                        wordLeftPosArray = new ArrayList<Integer>();
                        lineWords = new ArrayList<String>();
                    }

                    // store position for later-on use by Highlight
                    wordLeftPosArray.add(text_left_x_pos);
                    lineWords.add(character); // For Copy

                    // // Draw Highlight BackgroundRect
                    if (highlightWordMap.get(first_word_index)) {
                        int shift_down = 10;
                        int highlight_rect_top = text_bottom_y_pos - contentLineHeight + shift_down;
                        int highlight_rect_left = text_left_x_pos;
                        int highlight_rect_right = text_left_x_pos + char_bound_width;
                        int highlight_rect_bottom = text_bottom_y_pos + shift_down;

                        highlightBackgroundRect.set(highlight_rect_left, highlight_rect_top, highlight_rect_right,
                                highlight_rect_bottom);
                        canvas.drawRect(highlightBackgroundRect, mHighlightPaint);
                    }
                    float text_x = (float) text_left_x_pos;
                    float text_y = (float) text_bottom_y_pos;
                    canvas.drawText(character, text_x, text_y, mContentPaint);
                    text_left_x_pos += char_bound_width;
                }
                first_word_index++;
            }

            // Store last standing char.
            wordLeftPosArray.add(text_left_x_pos);
            line.setWordLeftPosArray(wordLeftPosArray);
            line.setLineWords(lineWords); // For Copy

            // Store line into pageLineList
            pageLineList.add(line);

            // //FOOTER
            Rect bounds = new Rect();
            mFooterTextPaint.getTextBounds(percent_text, 0, percent_text.length(), bounds);
            int textHeight = bounds.height();
            int textWidth = bounds.width();

            int x_pos = canvasWidth - PADDING_LEFT_RIGHT - textWidth;
            int y_pos = canvasHeight - (PADDING_TOP_BOTTOM - textHeight) / 2;

            canvas.drawText(percent_text, x_pos, y_pos, mFooterTextPaint);

            // The footer's chapter title is left-aligned and uses the same baseline formula as the
            // percent text.
            Rect bounds1 = new Rect();
            mFooterTextPaint.getTextBounds(chapeter_title_text, 0, chapeter_title_text.length(),
                    bounds1);
            textHeight = bounds1.height();
            textWidth = bounds1.width();

            x_pos = PADDING_LEFT_RIGHT;
            y_pos = canvasHeight - (PADDING_TOP_BOTTOM - textHeight) / 2;

            canvas.drawText(chapeter_title_text, x_pos, y_pos, mFooterTextPaint);
        }

        result.setImage(myBitmap);
        result.setLines(pageLineList);
        return result;
    }

    public Page getCurrentPage() {
        return mCurrentPage;
    }

    public int getBookFormat() {
        return mBookFormat;
    }

    /**
     * Queries the bookmark table for this book on every call and keeps bookmarks whose chapter
     * index equals the current page's and whose char index lies in the page's [start, end).
     */
    public ArrayList<Bookmark> getCurrentPageBookmarkList() {
        BookmarkDBManipulator dbm = new BookmarkDBManipulator(this.getContext());
        List<Bookmark> bookmarks = dbm.select(mCurrentBookUid);
        ArrayList<Bookmark> currentPageBookmarkList = new ArrayList<Bookmark>();
        int charpter_index = mCurrentPage.getChapter_index();
        int page_char_index_start = mCurrentPage.getContent_word_cursor_start();
        int page_char_index_end = mCurrentPage.getContent_word_cursor_end();
        for (Bookmark bm : bookmarks) {
            int bm_chapter_index = bm.getChapterIndex();
            int bm_char_index = bm.getChar_index();
            if (charpter_index == bm_chapter_index
                    && (bm_char_index >= page_char_index_start)
                    && (bm_char_index < page_char_index_end)) {
                currentPageBookmarkList.add(bm);
            }
        }

        return currentPageBookmarkList;
    }

    /**
     * One-shot hand-off between threads: get blocks until set has stored a value, then returns it,
     * and set wakes one waiting thread. Exceptions while waiting, interrupts included, are ignored
     * and the wait goes on.
     */
    public static class Sync<T> {
        private T result = null;
        private boolean completed = false;

        public synchronized void set(T res) {
            this.result = res;
            completed = true;
            this.notify();
        }

        /**
         * Loops on the flag, so a wakeup before set goes back to waiting; once set, every later
         * call returns the same value at once.
         */
        public synchronized T get() {
            while (completed == false) {
                try {
                    this.wait();
                } catch (Exception e) {
                }
            }

            return result;
        }
    }
}
