/*
 * Tall bookshelf row with a cover image. It binds the same title, downloaded marker, badge and
 * edit/delete buttons as the compact row, plus a cover. The cover is read from a local file named
 * by book id in the cover folder. When that file cannot be decoded, a DownloadCoverRequestTask is
 * started with a cover URL built from the API base URL.
 */
package com.jalnovel.puppy.android.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.BookShelfAcitivty;
import com.jalnovel.puppy.android.model.MyBookListBean;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.task.DownloadCoverRequestTask;
import com.jalnovel.puppy.android.util.DeviceStorageUtil;
import com.jalnovel.puppy.android.util.EbookStatusUtil;

import java.util.List;

public class BookShelfAdapter_tall extends BookShelfAdapter{
			
	public BookShelfAdapter_tall(BookShelfAcitivty activity, List<MyBookListBean> books, String filterKey) {
		
		super(activity, books, filterKey);
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final MyBookListBean book = mBookList_display.get(position);
		ViewHolder holder = null;
		
		if(convertView == null){
			
			convertView = inflater.inflate(R.layout.cell_my_books_tall, null);
			
			holder = new ViewHolder();						
			holder.title = (TextView) convertView.findViewById(R.id.book_title);
			
			holder.downloaded_box = convertView.findViewById(R.id.downloaded_box);
			holder.blue_box = convertView.findViewById(R.id.blue_box);
			holder.blue_box_icon_iv = (ImageView) convertView.findViewById(R.id.blue_box_icon_iv);
			holder.blue_box_text_tv = (TextView) convertView.findViewById(R.id.blue_box_text_tv);							
			holder.cover= (ImageView)convertView.findViewById(R.id.book_cover);
			holder.disabled = convertView.findViewById(R.id.book_disabled_box);
			
			holder.edit_button = (Button) convertView.findViewById(R.id.edit_book_button);	    
		    // Attached once per inflated row; the listener finds the current book through the tag
		    // set on each bind.
		    holder.edit_button.setOnClickListener(oebbcl);
			    	    			    
		    holder.delete_button = (Button) convertView.findViewById(R.id.delete_book_button);
			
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
			
			holder.blue_box.setVisibility(View.VISIBLE);
			holder.blue_box_icon_iv.setImageResource(R.drawable.icon_draft);
			holder.blue_box_text_tv.setText("草稿");
			
		}else if(privacy.equals("private") && owner_email.equals(my_email)){
			
			holder.blue_box.setVisibility(View.VISIBLE);
			holder.blue_box_icon_iv.setImageResource(R.drawable.icon_lock);
			holder.blue_box_text_tv.setText("私人");
			
		}else{
			
			// INVISIBLE, unlike the compact row's GONE, keeps the badge's space in the layout.
			holder.blue_box.setVisibility(View.INVISIBLE);
		}
			    	        
		if(holder.cover != null){
			
			// The default cover is set first so a recycled row does not keep the previous book's
			// image while the new one loads or downloads.
			holder.cover.setImageResource(R.drawable.default_book_cover);
			String cover_folder_path = DeviceStorageUtil.getCoverFolderPath();
			String cover_file_name = book.getBook_id();
			// Example: book id "b42" maps to the cover folder path plus "/b42"; the bean's cover
			// file name field plays no part in this path.
			String cover_file_path = cover_folder_path + "/" +cover_file_name;
			
			Bitmap bmp = BitmapFactory.decodeFile(cover_file_path);
		
			// decodeFile returns null when the file is missing or cannot be decoded. Either case
			// starts a fetch, and the task receives this adapter, the target image view, the
			// folder and the file name.
			if(bmp == null){
				
				String cover_url = Jalnovel_API_URL.getInstance().get_BASE_URL()
								+book.getCover_url();
				DownloadCoverRequestTask dcrt = new DownloadCoverRequestTask(BookShelfAdapter_tall.this, holder.cover, cover_folder_path, cover_file_name, cover_url);
				// A task starts on every bind that finds no file, so scrolling past the same
				// uncached book can start it again.
				dcrt.execute("");
				
			}else{
				
				holder.cover.setImageBitmap(bmp);				
			}
		}
		
		// A fresh tag on each bind makes edit and delete clicks on a reused row act on the book
		// shown now.
		BookStatBean bsb = new BookStatBean();
		bsb.book_id = book.getBook_id();
		bsb.is_draft = is_draft;
		
		holder.edit_button.setTag(bsb);		
		holder.delete_button.setTag(bsb);
		
		// Edit shows only when the type is not "other" and the owner is the stored user name.
		// Delete always shows, and its listener is chosen by ownership and replaced on each bind.
		String book_type = book.getBook_type();
    	//books of type "other" can't be edited
    	if(book_type.equals("other")){
    	
    		holder.edit_button.setVisibility(View.INVISIBLE);
    	}else{
    		//if is my book
    		if(book.getBook_owner_id().equals(my_email)){
    			
    			holder.edit_button.setVisibility(View.VISIBLE);
    			
    		}else{//if isn't my book
    			
    			holder.edit_button.setVisibility(View.INVISIBLE);
    		}
    	}

    	//是我上传的   	
    	if(book.getBook_owner_id().equals(my_email)){    		
    		
    		holder.delete_button.setVisibility(View.VISIBLE);
    		holder.delete_button.setOnClickListener(new RemoveBookButtonsClickListener_I_Am_Author());
    		
    	}else{//不是我上传的，是已经购买的其他人上传的
    		
    		holder.delete_button.setVisibility(View.VISIBLE);
    		holder.delete_button.setOnClickListener(new RemoveBookButtonsClickListener_I_Bought_This_Book());
    	}
			    	
		
		// Checked last, so a platform-removed book hides both buttons over the earlier visibility
		// choices.
		if(EbookStatusUtil.isRemovedByPlatform(book.getStatus())){
					
			holder.disabled.setVisibility(View.VISIBLE);
			holder.edit_button.setVisibility(View.INVISIBLE);
			holder.delete_button.setVisibility(View.INVISIBLE);
					
		}else{
			holder.disabled.setVisibility(View.INVISIBLE);			
		}	    	
	    return convertView;			    			    		
	}
	
}
