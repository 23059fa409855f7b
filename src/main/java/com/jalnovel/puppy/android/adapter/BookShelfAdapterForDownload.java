/*
 * List adapter for choosing books to download; each row shows a title, a downloaded marker, a
 * draft or private badge and a checkbox. Checkbox states live in a Boolean list that matches the
 * book list by position, and mCheckedNum caches how many are true; every path that swaps that list
 * recounts it. Each checkbox change updates the list and the count, then passes the position and
 * count to the optional OnDownloadCheckListener. reset replaces the books, check states and
 * download records together, then refreshes the view.
 */
package com.jalnovel.puppy.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.model.DownloadedBookListNode;
import com.jalnovel.puppy.android.model.MyBookListBean;
import com.jalnovel.puppy.android.util.DownloadedBookListDBManipulator;
import com.jalnovel.puppy.android.util.EbookStatusUtil;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

public class BookShelfAdapterForDownload extends BaseAdapter{

	private Context mContext;
	private List<MyBookListBean> mData = new ArrayList<MyBookListBean>();
	private OnDownloadCheckListener mOnDownloadCheckListener;				
	private String my_email = "";
	/**
	 * Number of true entries in mDownloadCheckList, kept in step by calculateCheckedNum and the
	 * checkbox listener.
	 */
	private int mCheckedNum;
	private List<Boolean> mDownloadCheckList;
	private List<DownloadedBookListNode> downloaded_list;
	
	
	public BookShelfAdapterForDownload(Context context, List<MyBookListBean> books, List<Boolean> checkList) {
		super();
		this.mContext = context;
		mData = books;
		my_email = SharedPrefUtil.getSetting_string(mContext, "shared_pref_user_name", "");
		
		/*
		 * 把已下载的书籍的本地文件地址查出来
		 */
		DownloadedBookListDBManipulator dbm = DownloadedBookListDBManipulator.getDBManipulator(mContext);
		downloaded_list = dbm.selectAll();
		
		// checkList needs at least as many entries as there are books, since getView reads it by
		// row position.
		this.mDownloadCheckList = checkList;	
		calculateCheckedNum();
		
	}
	
	/**
	 * Recounts but does not call notifyDataSetChanged, so visible checkboxes keep their old state
	 * until the next redraw.
	 */
	public void setCheckList(List<Boolean> checkList){
		this.mDownloadCheckList = checkList;	
		calculateCheckedNum();
	}
	
	public void setOnDownloadCheckListener(OnDownloadCheckListener listener){
		this.mOnDownloadCheckListener = listener;
	}
	
	public void reset(List<MyBookListBean> books, List<Boolean> checkList){
		this.mData = books;
		this.mDownloadCheckList = checkList;
		
		/*
		 * 把已下载的书籍的本地文件地址查出来
		 */
		DownloadedBookListDBManipulator dbm = DownloadedBookListDBManipulator.getDBManipulator(mContext);
		// Download records are reloaded here, so books fetched since construction now show the
		// downloaded marker.
		downloaded_list = dbm.selectAll();
		
		calculateCheckedNum();
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		

		final MyBookListBean book = mData.get(position);	
		ViewHolder holder = null;
		
		if(convertView == null){
			
			LayoutInflater layoutInflater = LayoutInflater.from(mContext);
			// Inflated once per new row; later calls reuse the views cached in the holder.
			convertView = layoutInflater.inflate(R.layout.cell_my_books_download, null);
			
			holder = new ViewHolder();						
			holder.title = (TextView) convertView.findViewById(R.id.book_title);
			
			holder.downloaded_box = convertView.findViewById(R.id.downloaded_box);
			holder.blue_box = convertView.findViewById(R.id.blue_box);
			holder.blue_box_icon_iv = (ImageView) convertView.findViewById(R.id.blue_box_icon_iv);
			holder.blue_box_text_tv = (TextView) convertView.findViewById(R.id.blue_box_text_tv);							
			holder.downloadCheckBox = (CheckBox)convertView.findViewById(R.id.checkbox_download);
			holder.disabled = convertView.findViewById(R.id.book_disabled_box);
					
			convertView.setTag(holder);
		}else{
			
			holder = (ViewHolder) convertView.getTag();
		}
			    	
		int book_status = book.getStatus();
		String privacy = book.getPrivacy();
		String owner_email = book.getBook_owner_id();			
		boolean is_draft = EbookStatusUtil.isDraft(book_status);

			
		/*
		 * Fill out the Views		 
		 */
		if(holder.title != null){
			
			holder.title.setText(book.getTitle());
		}

		if(holder.downloaded_box != null){
			
			String localContentFilePath = getContentFilePath(book.getBook_id());
							
			if(localContentFilePath == null){
				
				holder.downloaded_box.setVisibility(View.GONE);
				
			}else{
				
				holder.downloaded_box.setVisibility(View.VISIBLE);
			}
		}
		
		if(is_draft){
			
			// Draft wins over private, so a private draft shows only the draft badge. The private
			// badge needs privacy "private" and an owner id equal to the stored user name.
			holder.blue_box.setVisibility(View.VISIBLE);
			holder.blue_box_icon_iv.setImageResource(R.drawable.icon_draft);
			holder.blue_box_text_tv.setText("草稿");
			
		}else if(privacy.equals("private") && owner_email.equals(my_email)){
			
			holder.blue_box.setVisibility(View.VISIBLE);
			holder.blue_box_icon_iv.setImageResource(R.drawable.icon_lock);
			holder.blue_box_text_tv.setText("私人");
			
		}else{
					
			holder.blue_box.setVisibility(View.GONE);
		}
			    	
		
		if(EbookStatusUtil.isRemovedByPlatform(book.getStatus())){
					
			holder.disabled.setVisibility(View.VISIBLE);
			// A book removed by the platform cannot be checked by the user, but its stored state
			// is still applied below.
			holder.downloadCheckBox.setEnabled(false);
					
		}else{
			holder.disabled.setVisibility(View.INVISIBLE);
			holder.downloadCheckBox.setEnabled(true);
		}
	    	
		
	    // The listener is replaced before setChecked because a recycled checkbox still carries the
	    // listener of its previous position. Example: a row checked for position 2 is reused for
	    // position 7, whose stored value is false. setChecked(false) fires the new listener for 7,
	    // the stored value already matches, and the count stays the same. The old listener would
	    // have cleared position 2 and lowered the count.
	    holder.downloadCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// The count moves only when the new state differs from the stored one, so repeated
				// callbacks with the same value do not drift it.
				if(mDownloadCheckList.get(position) != isChecked){
					if(isChecked){
						mCheckedNum ++;
					}else{
						mCheckedNum --;
					}
				}
				mDownloadCheckList.set(position, isChecked);
				if(mOnDownloadCheckListener != null){
					mOnDownloadCheckListener.onChecked(buttonView, isChecked, position, mCheckedNum);
				}
				
			}
		});
	    holder.downloadCheckBox.setChecked(mDownloadCheckList.get(position));
		return convertView;
			
	}

	public interface OnDownloadCheckListener{
		void onChecked(CompoundButton checkbox, boolean isChecked, int position, int checkedNum);
	}
	
	
	private String getContentFilePath(String book_id){
		
		for(DownloadedBookListNode node: downloaded_list){
			if(node.getBook_id().equals(book_id)){
				
				return node.getBook_file_path();
			}
		}
		
		return null;
	}
	
	/**
	 * Full recount over the check list, called whenever that list is replaced.
	 */
	private void calculateCheckedNum(){
		int num = 0 ;
		for(boolean isChecked: mDownloadCheckList){
			if(isChecked) num ++;
		}
		this.mCheckedNum = num;
	}
	
	
	
	
	private class ViewHolder{
		
		public TextView title;
		public View downloaded_box;
		public View blue_box;
		public TextView blue_box_text_tv;
		public ImageView blue_box_icon_iv;
		public CheckBox downloadCheckBox;
		public View disabled;
	}		

}
