/*
 * Feeds cutting entries to a list, with a header row at position 0 and loading rows marked by the
 * cutting id "loading_row". The constructor inserts a null header entry into the caller's list.
 * Regular rows reuse a tagged ViewHolder and show the title, a source and domain subtitle, the
 * creation date, and the cutter name with the cutting count. One shared listener serves every save
 * button. It reads the access token from shared preferences, then asks the hosting MainActivity
 * either to show the login screen or to send a collect request for the cutting id stored in the
 * button's tag.
 */
package com.jalnovel.puppy.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.MainActivity;
import com.jalnovel.puppy.android.fragment.HomepageFragment;
import com.jalnovel.puppy.android.model.CuttingBean;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CuttingListAdapter extends BaseAdapter {
	private List< CuttingBean > m_cutting_list;
	private int m_total_count;
	/**
	 * Static and shared by every instance; each constructor replaces it with an inflater from the
	 * fragment's activity.
	 */
	private static LayoutInflater inflater=null;
	private OnBuyButtonClickListener onBuyButtonClickListener;
	
	private HomepageFragment mFragment;

	private static class ViewHolder{
		TextView title;
		TextView sub_title_1_tv;
		Button save_button;
		TextView date_tv;
		TextView cut_owner_tv;
		ImageView cutter_icon;
	}

	public CuttingListAdapter(HomepageFragment frag, List< CuttingBean > cutting_list, int total_count){
		m_cutting_list = cutting_list;
		// Writes the header sentinel into the caller's own list, so that list must allow add, and
		// getCount includes the header. Building a second adapter over the same list inserts a
		// second null.
		m_cutting_list.add(0, null);
		m_total_count = total_count;

		inflater = LayoutInflater.from(frag.getActivity());
		
		mFragment = frag;
		
		onBuyButtonClickListener = new OnBuyButtonClickListener();
	}

	@Override
	public int getCount() {
		return m_cutting_list.size();
	}

	@Override
	public Object getItem(int position) {
		return m_cutting_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CuttingBean cutting_bean = m_cutting_list.get(position);
		
		// Header and loading rows are inflated fresh on every call and never get a tag. The header
		// is also disabled and has its click listener cleared.
		if( cutting_bean == null ) {
			// header
			convertView = inflater.inflate(R.layout.cell_cutting_header, null);
			convertView.setEnabled(false);
			convertView.setOnClickListener(null);
		} else if( cutting_bean.getCutting_id().equals("loading_row") ) {
			// loading row
			convertView = inflater.inflate(R.layout.cell_loading, null);
		} else {
			// regular cell
			ViewHolder holder;
				
				// The tag check matters because a recycled header or loading row has no tag, so it
				// is inflated again as a regular cell instead of being cast to a ViewHolder.
				if( convertView == null || convertView.getTag() == null ){
					convertView = inflater.inflate(R.layout.cell_cutting, null);
					
					holder = new ViewHolder();
					holder.title = (TextView)convertView.findViewById(R.id.title_tv);
					holder.sub_title_1_tv = (TextView) convertView.findViewById(R.id.sub_title_1);
					holder.save_button = (Button)convertView.findViewById(R.id.save_button);
					holder.date_tv = (TextView)convertView.findViewById(R.id.date_tv);
					holder.cut_owner_tv = (TextView) convertView.findViewById(R.id.cut_owner_tv);
					holder.cutter_icon = (ImageView) convertView.findViewById(R.id.cut_owner_iv);
					
					convertView.setTag(holder);
					
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				/* 標題 */
				if(null != holder.title)
					holder.title.setText(cutting_bean.getTitle());
				
				/* 來源 - 網域 */
				if(null != holder.sub_title_1_tv) {
					// The URL must not be null, because getUrlDomainName copies it with new
					// String(url).
					String subTitleString = genSubTitleOne(cutting_bean.getUrl(), cutting_bean.getSource());
					holder.sub_title_1_tv.setText(subTitleString);
				}
				
				/* 頂部日期 */
				if(null != holder.date_tv) {
					// Treated as epoch milliseconds, since it goes straight into a Date.
					long time = cutting_bean.getCreate_time();
					holder.date_tv.setText(genDateString(time));
				}
				
				/* 底部摘錄者 | cutting 數 */
				if(null != holder.cut_owner_tv) {
					String cut_owner_string = "";
					String cutter_name = cutting_bean.getCutter_name();
					// The cutter name must be non-null. For name "X" and count 5, the text is "X |
					// Cutting數: 5"; for an empty name it is "Cutting數: 5" and the icon is hidden.
					// The icon is assumed present whenever the owner text view is.
					if(cutter_name.equals("")) {
						holder.cutter_icon.setVisibility(View.GONE);
					} else {
						holder.cutter_icon.setVisibility(View.VISIBLE);
						cut_owner_string += cutter_name + " | ";
					}
					cut_owner_string += "Cutting數: " + cutting_bean.getCutting_count();
					holder.cut_owner_tv.setText(cut_owner_string);
				}
				
				
				if( holder.save_button != null ) {
					holder.save_button.setClickable(true);
					// The tag carries the cutting id, which onClick reads back as the id to
					// collect.
					holder.save_button.setTag(cutting_bean.getCutting_id());
					holder.save_button.setOnClickListener(onBuyButtonClickListener);
				}
		}
		return convertView;

	}
	
	private String genSubTitleOne(String url, String sourceName) {
		String domainNameString;
		domainNameString = getUrlDomainName(url);
		String subTitleString;
		if(null == sourceName || sourceName.length() == 0) {
			subTitleString = domainNameString;
		} else {
			subTitleString = sourceName + " - " + domainNameString;
		}
		return subTitleString;
	}

	
	/**
	 * Formats as year-month-day hour:minute in the device's default time zone, zero-padding each
	 * field to two digits. Calendar months start at 0, hence the +1, so month index 2 prints "03".
	 */
	private String genDateString(long timestamp) {
		Date date = new Date(timestamp);
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		String month_string = Integer.toString(c.get(Calendar.MONTH)+1);
		if( month_string.length() < 2 ) {
			month_string = "0" + month_string;
		}
		
		String date_string = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
		if( date_string.length() < 2 ) {
			date_string = "0" + date_string;
		}
		
		String hour_string = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
		if( hour_string.length() < 2 ) {
			hour_string = "0" + hour_string;
		}
		
		String minute_string = Integer.toString(c.get(Calendar.MINUTE));
		if( minute_string.length() < 2 ) {
			minute_string = "0" + minute_string;
		}
		
		String time_string = c.get(Calendar.YEAR) + "-" + month_string + "-" + date_string + " " 
									+ hour_string + ":" + minute_string;
		return time_string;
	}
	
	
	private String getUrlDomainName(String url) {
	    String domainName = new String(url);

	    int index = domainName.indexOf("://");

	    if (index != -1) {
	        // keep everything after the "://"
	        domainName = domainName.substring(index + 3);
	    }

	    index = domainName.indexOf('/');

	    if (index != -1) {
	        // keep everything before the '/'
	        domainName = domainName.substring(0, index);
	    }

	    // check for and remove a preceding 'www'
	    // followed by any sequence of characters (non-greedy)
	    // followed by a '.'
	    // from the beginning of the string
	    return domainName.replaceFirst("^www.*?\\.", ""); 
	}
	
	/**
	 * Shared by all save buttons; the tag of the clicked view identifies the cutting.
	 */
	private class OnBuyButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A missing preference yields the "" default, which is treated as not logged in.
			String u_accessToken = SharedPrefUtil.getSetting_string(mFragment.getActivity(), "shared_pref_access_token", "");
			String bookId = (String) v.getTag();
			if( u_accessToken.equals("") ) {
				// Not logged in, should jump to log-in screen
				MainActivity ma = (MainActivity) mFragment.getActivity();
				// The cast assumes the fragment is hosted by MainActivity; any other host throws
				// ClassCastException.
				ma.show_login_screen_for_collect_cutting(bookId);
			} else {
				// Send request
				MainActivity ma = (MainActivity) mFragment.getActivity();
				ma.sendCollectCuttingRequest(bookId);
			}
		}
		
	}
}
