/*
 * Shows a web page whose URL and action-bar title come from the launching intent, covered by a
 * loading box that names the site's domain until the page finishes loading. The loading box's
 * button and every menu item close the screen.
 */
package com.jalnovel.puppy.android.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovel.goggle.R;

public class WebViewActivity extends ActionBarActivity
{
	private String m_url = "";
	private String m_title = "";
	private WebView mWebView;
	private WebViewActivity mActivity;
	private RelativeLayout mLoadingBox;
	private TextView mURL_TV;
	private Button mGoBackButton;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mActivity = this;
		
		// 取資料
		Bundle bundle = getIntent().getExtras();
		// Without extras, the title and URL both stay empty strings.
		if (bundle != null)
		{
			m_title = bundle.getString("title");
			m_url = bundle.getString("url");
		}
		getSupportActionBar().setTitle(m_title);
		
		setContentView(R.layout.activity_web_view);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// 顯示讀取畫面
		showLoadingScreen(m_url);
		
		mWebView = (WebView) findViewById(R.id.the_web_view);
		
		// enable javascript support
		mWebView.getSettings().setJavaScriptEnabled(true); 
		
		
		// 設定讀取成功後, 隱藏讀取畫面
		
		mWebView.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageFinished(WebView view, String url)
				{
					mLoadingBox.setVisibility(View.GONE);
				}
			}
		);
		
		// JavaScript is enabled and the client hides the loading box once the page has finished,
		// so the box covers the view until then.
		mWebView.loadUrl(m_url);
		
	}

	/**
	 * Must run after setContentView because it looks up the loading views; the box it shows stays
	 * visible until onPageFinished hides it.
	 */
	private void showLoadingScreen(String url)
	{
		mLoadingBox = (RelativeLayout) findViewById(R.id.loading_box);
		mURL_TV = (TextView) findViewById(R.id.url_tv);
		mURL_TV.setText(getUrlDomainName(url));

		mGoBackButton = (Button) findViewById(R.id.go_back_button);
		mGoBackButton.setOnClickListener(new GoBackOnClickListener());

	}

	private class GoBackOnClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			mActivity.finish();
		}

	}

	private String getUrlDomainName(String url)
	{
		String domainName = new String(url);

		int index = domainName.indexOf("://");
		if (index != -1)
		{
			domainName = domainName.substring(index + 3);
		}

		index = domainName.indexOf('/');
		if (index != -1)
		{
			domainName = domainName.substring(0, index);
		}

		return domainName.replaceFirst("^www.*?\\.", "");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		mActivity.finish();
		return true;
	}


}
