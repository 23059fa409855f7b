/*
 * Product rows are built in one of two layouts fixed at construction. Type 0 is a tall cell with a
 * cover and an ownership button; any other value is a short cell with a price. Ownership comes
 * from a snapshot of the owned-book table, read in the constructor and re-read by
 * refreshBuyButtons. Loading rows are products with id "loading_row", which clearLoadingRow
 * removes. Covers come from a v2 URL, a v1 owner and file-name URL, or a default drawable, loaded
 * through ImageLoader.
 */
package com.jalnovel.puppy.android.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;
import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.model.MyBookListBean;
import com.jalnovel.puppy.android.model.ProductBean;
import com.jalnovel.puppy.android.util.ImageUrlUtil;
import com.jalnovel.puppy.android.util.MyBookListDBManipulator;

import java.util.ArrayList;
import java.util.List;

public class ProductListAdapter extends BaseAdapter {
	/**
	 * One loader per adapter, public so other code can reach it.
	 */
	public ImageLoader imageLoader;
	
	private static class ViewHolder{
		TextView title;
		TextView sub_title_1_tv;
		TextView sub_title_2_tv;
		ImageView cover;
		Button button;
		TextView price;
	}
		
	private List< ProductBean > mListItems;
	private Activity mActivity;
	private List< MyBookListBean > mMyBookList;
	
	/**
	 * Static and shared by every instance; each constructor replaces it.
	 */
	private static LayoutInflater inflater=null;
	/**
	 * Every row of one adapter uses the same type, so a recycled holder always matches the layout
	 * being filled.
	 */
	private int m_cell_type = 0;
	
	public ProductListAdapter(Activity activity, List< ProductBean > bookList, int cell_type){
		mListItems = bookList;
		mActivity = activity;
		m_cell_type = cell_type;
		imageLoader = new ImageLoader(activity);
		inflater = LayoutInflater.from(activity);
		// Runs before any getView so the owned list is non-null when buttons are filled.
		refreshBuyButtons();
	}
	
	/**
	 * Reloads every owned-book row and triggers a redraw, so ownership labels update after the
	 * table changes.
	 */
	public void refreshBuyButtons() {
		MyBookListDBManipulator mbdbm = MyBookListDBManipulator.getDBManipulator(mActivity);
		mMyBookList = mbdbm.selectAll();
		notifyDataSetChanged();
	}
	
	
	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public Object getItem(int index) {
	
		return mListItems.get(index);
	}
	
	@Override
	public long getItemId(int position) {
		return -1;
	}
	
	/**
	 * Builds a new list instead of editing the caller's. It does not call notifyDataSetChanged, so
	 * visible rows change only after that call.
	 */
	public void clearLoadingRow() {
		List< ProductBean > newList = new ArrayList<ProductBean>();
		for( ProductBean pb : mListItems ) {
			if( !pb.getProductId().equals("loading_row") )
				newList.add(pb);
		}
		mListItems = newList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProductBean book = mListItems.get(position);

		// Loading rows get a fresh untagged view, so the tag check below re-inflates them when
		// recycled.
		if( book.getProductId().equals("loading_row") ) {
			// loading row
			convertView = inflater.inflate(R.layout.cell_loading, null);
		} else {
			// regular cell
			ViewHolder holder;
			
			if( convertView == null || convertView.getTag() == null ){
				if( m_cell_type == 0 ) {
					convertView = inflater.inflate(R.layout.cell_product_tall, null);
					
					holder = new ViewHolder();
					holder.cover = (ImageView)convertView.findViewById(R.id.cover_image);
					holder.title = (TextView)convertView.findViewById(R.id.book_title);
					holder.sub_title_1_tv = (TextView) convertView.findViewById(R.id.sub_title_1);
					holder.sub_title_2_tv = (TextView) convertView.findViewById(R.id.sub_title_2);
					holder.button = (Button)convertView.findViewById(R.id.button1);
					// A null field marks a view the layout lacks; the blocks below skip null
					// fields.
					holder.price = null;
					
					convertView.setTag(holder);
				} else {
					convertView = inflater.inflate(R.layout.cell_product_short, null);
					
					holder = new ViewHolder();
					holder.cover = null;
					holder.title = (TextView)convertView.findViewById(R.id.book_title);
					holder.sub_title_1_tv = (TextView) convertView.findViewById(R.id.sub_title_1);
					holder.sub_title_2_tv = (TextView) convertView.findViewById(R.id.sub_title_2);
					holder.button = null;
					holder.price = (TextView) convertView.findViewById(R.id.price_tv);
					
					convertView.setTag(holder);
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			/* 顯示標題 */
			if(null != holder.title)
				holder.title.setText(book.getBookName());
			
			/* 顯示作者 */
			if(null != holder.sub_title_1_tv) {
				String author = book.getAuthor();
				// The author must be non-null. INVISIBLE rather than GONE keeps the line's space,
				// so row heights stay equal.
				if(author.length() > 0) {
					holder.sub_title_1_tv.setVisibility(View.VISIBLE);
					holder.sub_title_1_tv.setText("作者: " + author);
				} else {
					holder.sub_title_1_tv.setVisibility(View.INVISIBLE);
				}
			}
			
			/* 顯示出版社 */
			if(null != holder.sub_title_2_tv) {
				String publisher = book.getPublisher();
				if(publisher.length() > 0) {
					holder.sub_title_2_tv.setVisibility(View.VISIBLE);
					holder.sub_title_2_tv.setText("出版社: " + publisher);
				} else {
					holder.sub_title_2_tv.setVisibility(View.INVISIBLE);
				}
			}
			
			if(null != holder.cover) {
				String book_url_v2 = book.getCover_url();
				String url;
				// A non-empty v2 URL wins. Otherwise a file name that is empty or the literal text
				// "null" gets the default cover, and any other name is combined with the owner's
				// UID into a v1 URL.
				if( book_url_v2.equals("") ) {
					String image_name = book.getCover_file_name();
					if(image_name.equals("null") || image_name.length() == 0) {
						holder.cover.setImageResource(R.drawable.default_book_cover);
					} else {
						url = ImageUrlUtil.getImageUrl(book.getOwnerUID(), image_name);
						Log.d("BookCover", "use v1: " + url);
						imageLoader.DisplayImage(url, holder.cover);
					}
				} else {
					url = ImageUrlUtil.getImageUrl_v2(book_url_v2);
					Log.d("BookCover", "use v2: " + url);
					imageLoader.DisplayImage(url, holder.cover);
				}
			}
			if( holder.button != null ) {
				
				boolean has_book = false;
				// Linear scan per row that keeps looping after a match; any matching book id marks
				// the product as owned.
				for(MyBookListBean mb : mMyBookList) {
					if( mb.getBook_id().equals(book.getProductId()) ) {
						has_book = true;
					}
				}
				if( has_book ) {
					holder.button.setText("已經擁有");
				} else {
					holder.button.setText("免費下載");
				}
				// The button works as a status label here and takes no clicks itself.
				holder.button.setClickable(false);
			}
			
			if( holder.price != null ) {
				// A price of 0 shows the free-download text; 150 shows "NT$150".
				if( book.getPrice() == 0 ) {
					holder.price.setText("免費下載");
				} else {
					holder.price.setText("NT$" + book.getPrice());
				}
			}
			
		}
		return convertView;

	}
	
}
