/*
 * Base list adapter for the bookshelf. It keeps the full book list and a filtered display list,
 * and subclasses draw each row from the display list in getView. The constructor filters by the
 * initial key, reads the stored user name and loads the downloaded-book records once, so rows can
 * mark which books have local files. filterAndRefresh swaps the display list and tells the
 * activity whether anything matched. The inner listeners read a BookStatBean from the clicked
 * view's tag, so subclasses must set that tag on the edit and delete buttons while binding.
 */
package com.jalnovel.puppy.android.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.BookShelfAcitivty;
import com.jalnovel.puppy.android.activity.UploadBookActivity;
import com.jalnovel.puppy.android.model.DownloadedBookListNode;
import com.jalnovel.puppy.android.model.MyBookListBean;
import com.jalnovel.puppy.android.util.DownloadedBookListDBManipulator;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BookShelfAdapter extends BaseAdapter{
	
	protected List<MyBookListBean> mBookList_original;
	protected List<MyBookListBean> mBookList_display;
	protected LayoutInflater inflater = null;
	protected OnBookButtonsClickListener oebbcl;
	protected BookShelfAcitivty mActivity;
	protected String my_email = "";
	
	
	protected List<DownloadedBookListNode> downloaded_list;
	
		
	public BookShelfAdapter(BookShelfAcitivty activity, List<MyBookListBean> books, String filterKey){
		
		// This must be assigned before filterList runs, because an empty key makes filterList
		// return this field.
		this.mBookList_original = books;
		this.mBookList_display = filterList(books, filterKey);	    
		mActivity = activity;
		oebbcl = new OnBookButtonsClickListener();    
		
		my_email = SharedPrefUtil.getSetting_string(mActivity, "shared_pref_user_name", "");
		
		/*
		 * 把已下载的书籍的本地文件地址查出来 Begins
		 */
		DownloadedBookListDBManipulator dbm = DownloadedBookListDBManipulator.getDBManipulator(activity);
		downloaded_list = dbm.selectAll();
		/*
		 * 把已下载的书籍的本地文件地址查出来 Ends
		 */
		
		inflater = LayoutInflater.from(mActivity);
	}	
	
	/**
	 * Builds a new list of new beans, copying the eight listed fields one by one; any field not
	 * set here keeps the MyBookListBean default in the copy.
	 */
	public List<MyBookListBean> cloneList(List<MyBookListBean> originalList){
		List<MyBookListBean> result = new ArrayList<MyBookListBean>();
		for(MyBookListBean node: originalList){
			MyBookListBean newNode = new MyBookListBean();
			newNode.setAuthor(node.getAuthor());
			newNode.setBook_id(node.getBook_id());
			newNode.setBook_owner_id(node.getBook_owner_id());
			newNode.setCover_file_name(node.getCover_file_name());
			newNode.setEventTime(node.getEventTime());
			newNode.setPrivacy(node.getPrivacy());
			newNode.setStatus(node.getStatus());
			newNode.setTitle(node.getTitle());
			
			result.add(newNode);
		}
		return result;
	}
	
	
	public List<MyBookListBean>  filterList(List<MyBookListBean> original_list, String key){
		List<MyBookListBean> result;
		// An empty key returns the original list object itself, not a copy. Otherwise the match is
		// a case-sensitive substring test on the title: key "cat" keeps "Concatenate" because
		// indexOf finds it at index 3, but drops "Cat Tales".
		if(key.length() == 0){
			
			result = mBookList_original;
		
		}else{
			result = new ArrayList<MyBookListBean>();
			for(MyBookListBean node: original_list){
				if(node.getTitle().indexOf(key) != -1){				
					result.add(node);				
				}
			}//end of for loop
			
		}
			
		return result;
	}
	
	/**
	 * The display list is replaced before notifyDataSetChanged, so getCount and getView already
	 * see the filtered rows when the list redraws.
	 */
	public void filterAndRefresh(String keyword){
		
		mBookList_display =  filterList(mBookList_original, keyword);
		if(mBookList_display.size() == 0){
			
			mActivity.showSearchNotFound();
			
		}else{
			
			mActivity.showSearchFound();
		}		
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces both lists but does not notify the view. The display beans are field-by-field
	 * copies, so they are distinct objects from the original ones.
	 */
	public void setBookList(List<MyBookListBean> books){
		this.mBookList_original = books;
		this.mBookList_display = cloneList(books);
	}	

	@Override
	public int getCount() {
		
		return mBookList_display.size();
	}

	@Override
	public Object getItem(int position) {
		
		return mBookList_display.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// Every row reports the same id.
		return -1;
	}
	
	public abstract View getView(int position, View convertView, ViewGroup parent);
	
	
	protected class OnBookButtonsClickListener implements View.OnClickListener{			
		
		@Override
		public void onClick(View v) {
			
			// Only the edit button is handled; its tag is the BookStatBean set while binding the
			// row.
			if(v.getId() == R.id.edit_book_button){
			
				BookStatBean bsb = (BookStatBean)v.getTag();
				Intent intent = new Intent(mActivity, UploadBookActivity.class);
				intent.putExtra("edit_book_id", bsb.book_id);			
				intent.putExtra("book_is_draft", bsb.is_draft);
				
				mActivity.startActivity(intent);
				
			}
								
		}//end onClick
	}
	
	
	protected class BookStatBean{
		
		String book_id;
		boolean is_draft;		
	}
	
	protected class RemoveBookButtonsClickListener_I_Am_Author implements View.OnClickListener{			
		
		@Override
		public void onClick(View v) {
			BookStatBean bsb = (BookStatBean)v.getTag();
			// true reports the removal as by the book's author; the bought-book listener below
			// passes false.
			mActivity.onRemoveBookButtonClick(bsb.book_id, true);
		}//end onClick
	}
	
	protected class RemoveBookButtonsClickListener_I_Bought_This_Book implements View.OnClickListener{			
		
		@Override
		public void onClick(View v) {
			BookStatBean bsb = (BookStatBean)v.getTag();
			mActivity.onRemoveBookButtonClick(bsb.book_id, false);
		}//end onClick
	}
	
	
	
	/**
	 * Linear scan of the records loaded in the constructor; returns the first matching path, or
	 * null when the book has no download record.
	 */
	protected String getContentFilePath(String book_id){
		
		for(DownloadedBookListNode node: downloaded_list){
			if(node.getBook_id().equals(book_id)){
				
				return node.getBook_file_path();
			}
		}
		
		return null;
	}
	
	protected static class ViewHolder{
		
		TextView title;
		View downloaded_box;
		View blue_box;
		View disabled;
		ImageView blue_box_icon_iv;
		TextView blue_box_text_tv;
		Button edit_button;
		Button delete_button;
		ImageView cover;
	}	
}
