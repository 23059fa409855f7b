/*
 * Shows one of two lists for a book and, when an entry is picked, saves that entry's position as
 * the reading progress and closes. If the intent carries a chapter_list extra, the chapters are
 * listed as a table of contents. Otherwise the book's highlights and bookmarks are loaded from
 * their databases by book_uid, merged and sorted newest first, and shown with a long-press menu to
 * jump to or delete an entry. Picking or jumping stores a character position through
 * ReadingProgressUtil, and each delete reloads the whole list from the databases.
 */
package com.jalnovel.puppy.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.adapter.BookmarkListAdapter;
import com.jalnovel.puppy.android.adapter.ChapterListAdapter;
import com.jalnovel.puppy.android.model.Bookmark;
import com.jalnovel.puppy.android.model.ChapterMarker;
import com.jalnovel.puppy.android.model.Highlight;
import com.jalnovel.puppy.android.model.Marker;
import com.jalnovel.puppy.android.util.BookmarkDBManipulator;
import com.jalnovel.puppy.android.util.HighlightDBManipulator;
import com.jalnovel.puppy.android.util.ReadingProgressUtil;

import java.util.ArrayList;
import java.util.List;

public class BookmarkListActivity extends Activity {

  private BookmarkListActivity      mActivity;
  /**
   * Set only in marker mode, from the book_uid extra; both database queries use it on every
   * refresh.
   */
  private String                    mBookUID;

  private ListView                  mList;
  private TextView                  mTitleText;
  private TextView                  mNoDataTV;
  private ImageButton               mButtonBack;
  private Context                   mContext;

  @SuppressWarnings ("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_bookmark_list);

    mActivity = this;
    mContext  = this;

    connectLayoutWithObjects();

    // The presence of this extra picks the mode: null means marker mode, anything else means
    // table-of-contents mode.
    ArrayList<ChapterMarker> cMarkers = getIntent().getParcelableArrayListExtra("chapter_list");
    if( cMarkers == null ){
      mTitleText.setText("折頁書籤/重點");

      // The long-press menu is registered only in marker mode, so chapter entries never reach
      // onContextItemSelected.
      registerForContextMenu(mList);

      // fetch book_uid
      mBookUID = getIntent().getExtras().getString("book_uid");
      refreshAndPopulateListView();

    } else {
      mTitleText.setText("目錄");

      populateListWithChapterList(cMarkers);
    }

  }  // end function onCreate()

  private void populateListWithChapterList(List<ChapterMarker> chapterMarkers){

    // Null and empty both show the no-data label in place of the list.
    if( chapterMarkers==null || chapterMarkers.size()==0 ){
      mNoDataTV.setVisibility( View.VISIBLE );
      mList.setVisibility( View.INVISIBLE );
    } else {
      mNoDataTV.setVisibility( View.INVISIBLE );
      mList.setVisibility( View.VISIBLE );

      mList.setAdapter(new ChapterListAdapter(mContext, chapterMarkers));
    }

  }  // end function populateListWithChapterList()

  private void refreshAndPopulateListView(){

    List<Highlight> h_list = fetchHighlights();
    List<Bookmark>  b_list = fetchBookmarks();
    List<Marker> m_list = combineLists(h_list, b_list);

    // An empty result skips sorting and leaves the previous adapter set behind the hidden list.
    if( m_list.size() == 0 ){

      mNoDataTV.setVisibility( View.VISIBLE );
      mList.setVisibility( View.INVISIBLE );

    } else {

      m_list = sortListByAddedTime( m_list );
      populateListView( m_list );

      mNoDataTV.setVisibility( View.INVISIBLE );
      mList.setVisibility( View.VISIBLE );
    }

  }  // end function refreshAndPopulateListView()

  /**
   * Highlights go first and bookmarks after; this order is replaced by sortListByAddedTime
   * whenever the list is not empty.
   */
  private List<Marker> combineLists(List<Highlight> list1, List<Bookmark>list2){
    List<Marker> result_list = new ArrayList<Marker>();
    for(Marker mk : list1){
      result_list.add(mk);
    }
    for(Marker mk : list2){
      result_list.add(mk);
    }
    return result_list;
  }

  private List<Bookmark> fetchBookmarks(){
    
    BookmarkDBManipulator dbm       = new BookmarkDBManipulator(mContext);
    List<Bookmark>        bookmarks = dbm.select(mBookUID);
    return bookmarks;
    
  }  // end function fetchBookmarks()

  private List<Highlight> fetchHighlights(){
    
    HighlightDBManipulator dbm         = new HighlightDBManipulator(mContext);
    List<Highlight>        highlights  = dbm.select(mBookUID);
    return highlights;
    
  }  // end function fetchHighlights()
  
  /**
   * Selection sort in place, newest first, returning the same list. Each added time needs at least
   * 15 characters, with digits at positions 0 to 7 and 9 to 14. The first eight are compared as a
   * number and, on a tie, positions 9 to 14; position 8 is skipped. For example, with equal day
   * parts, times 93000 and 101500 put the 101500 entry first.
   */
  private List<Marker> sortListByAddedTime(List<Marker> markers){

    int lenD = markers.size();
    for(int i=0;i<lenD;i++){
      int j=i;
      for(int k=i;k<lenD;k++){
        
        int day_j     = Integer.valueOf( markers.get(j).getAdded_time().substring(0,8) );
        int hhmmss_j  = Integer.valueOf( markers.get(j).getAdded_time().substring(9,15));
        int day_k     = Integer.valueOf( markers.get(k).getAdded_time().substring(0,8) );
        int hhmmss_k  = Integer.valueOf( markers.get(k).getAdded_time().substring(9,15));
        
        // j moves only to a strictly later entry, so among equal times the first one scanned is
        // the one swapped into position i.
        if( day_j < day_k ){
          j = k;
        } else if( day_j == day_k ){
          if( hhmmss_j < hhmmss_k ){
            j = k;
          }
        }        
        
      }

      // switch
      Marker tmp = markers.get(i);
      // Swaps the latest remaining entry into position i; when j equals i, the swap changes
      // nothing.
      markers.set(i, markers.get(j));
      markers.set(j, tmp);
    }
    
    return markers;
  }  // end function sortListByAddedTime()

  private void populateListView(List<Marker> list){
    mList.setAdapter(new BookmarkListAdapter(mContext, list));
  }  // end function populateListView()
  
  private void connectLayoutWithObjects(){
    
    mButtonBack = (ImageButton) findViewById(R.id.back_button);
    mList       = (ListView)    findViewById(R.id.bookmark_list_view);
    mTitleText  = (TextView)    findViewById(R.id.title_bar_text);
    mNoDataTV   = (TextView)    findViewById(R.id.no_data_label_tv);
    
    // setup trigger
    mButtonBack.setOnClickListener( new OnBackButtonClickListener() );
    mList.setOnItemClickListener( new OnMarkerListItemClickListener() );
    
  }  // end function connectLayoutWithObjects()
  
  private class OnBackButtonClickListener implements OnClickListener {
    
    @Override
    public void onClick(View v) {
      mActivity.finish();
    }
    
  }  // end class OnBackButtonClickListener

  private class OnMarkerListItemClickListener implements OnItemClickListener {
    
    @Override
    public void onItemClick(AdapterView< ? > adapterView, View arg1, int position, long arg3) {

      // The item is passed untyped; goBackAndJumpToLocation checks its type.
      Object item = adapterView.getItemAtPosition( position );
      goBackAndJumpToLocation(item);

    }  // end function onItemClick()
    
  }  // end class OnMarkerListItemClickListener

  /**
   * Each type supplies a different position: a bookmark's character index, a highlight's starting
   * word cursor, or a chapter's word cursor. Any other item stores nothing, but the activity still
   * finishes.
   */
  private void goBackAndJumpToLocation(Object item){

    if( item instanceof Bookmark ){
      Bookmark bm = (Bookmark) item;
      String book_uid     = bm.getBookUID();
      int    word_cursor  = bm.getChar_index();
      ReadingProgressUtil.storeReadingProgress(mContext, book_uid, word_cursor);
    
    } else if( item instanceof Highlight ){
      Highlight h = (Highlight) item;
      String book_uid     = h.getBookUID();
      int    word_cursor  = h.getWord_cursor_start();
      ReadingProgressUtil.storeReadingProgress(mContext, book_uid, word_cursor);
    
    } else if( item instanceof ChapterMarker ){
      ChapterMarker chm = (ChapterMarker) item;
      String book_uid     = chm.getBookUID();
      int    word_cursor  = chm.get_word_cursor();
      ReadingProgressUtil.storeReadingProgress(mContext, book_uid, word_cursor);
    
    }
        
    mActivity.finish();

  }  // end function goBackAndJumpToLocation()

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    // Menu ids 101 and 102 are the ones handled in onContextItemSelected.
    if(v.getId() == R.id.bookmark_list_view){
      menu.setHeaderTitle("選項");
      menu.add(0, 101, 0,"跳至折頁書籤/重點");
      menu.add(0, 102, 0,"刪除");
    }
  }//end function onCreateContextMenu()

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    boolean result = false;

    AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
    // Cast to Marker because the rows in marker mode come from the combined highlight and bookmark
    // list.
    Marker marker = (Marker) mList.getItemAtPosition(info.position);

    switch(item.getItemId()) {
      case 101:
        goBackAndJumpToLocation(marker);
        result = true;
        break;
      case 102:
        // Delete works by the entry's own uid, not the book's, and rebuilds the list afterwards;
        // any other marker type is ignored, but the item still counts as handled.
        if( marker instanceof Bookmark ){
          Bookmark bm = (Bookmark) marker;
          String uid = bm.getBookmarkUID();
          deleteBookmarkAndRefreshList(uid);
        } else if( marker instanceof Highlight ){
          Highlight hl = (Highlight) marker;
          String uid = hl.getHighlightUID();
          deleteHighlightAndRefreshList(uid);
        }
        result = true;
        break;
    }

    // Unknown item ids return false, so the menu event is reported as not handled.
    return result;

  }  // end function

  /**
   * The refresh re-queries both databases, so the list and the no-data label reflect only the
   * remaining entries.
   */
  private void deleteBookmarkAndRefreshList(String bookmark_uid){
    BookmarkDBManipulator dbm = new BookmarkDBManipulator(mContext);
    dbm.delete(bookmark_uid);
    refreshAndPopulateListView();
  }

  private void deleteHighlightAndRefreshList(String highlight_uid){
    HighlightDBManipulator dbm = new HighlightDBManipulator(mContext);
    dbm.delete(highlight_uid);
    refreshAndPopulateListView();
  }

}  // end class BookmarkListActivity
