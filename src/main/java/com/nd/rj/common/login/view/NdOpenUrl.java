/*
 * Shows the page whose address arrives in the WEB extra inside a WebView with JavaScript enabled.
 * The progress bar is hidden once loading reaches 80 percent. Links load inside the same view, the
 * back key first walks the page history, and the up button closes the screen.
 */
package com.nd.rj.common.login.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.nd.rj.common.R;

/** 
 * 在内置网页中打开传入的地址
 */
public class NdOpenUrl extends Activity implements ActionBarSherlock.OnOptionsItemSelectedListener{
    
	private WebView mWebView;
	private ProgressBar mProgress;	
	private ActionBarSherlock mSherlock = ActionBarSherlock.wrap(this);
	private ActionBar mActionBar;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mActionBar = mSherlock.getActionBar();
    	mActionBar.setDisplayHomeAsUpEnabled(true);
    	setTitle("云记事");
    	mSherlock.setContentView(R.layout.nd_open_url);
    	mProgress = (ProgressBar)this.findViewById(R.id.progressbar);
        mWebView = (WebView) findViewById(R.id.webView);
      //支持javascript
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLightTouchEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        
        mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// For example, progress 50 shows the bar and 80 or more hides it.
				if(progress>=80){
					mProgress.setVisibility(View.GONE);
				}else{
					mProgress.setVisibility(View.VISIBLE);
				}
			}
        });
        
        mWebView.setWebViewClient(new HelloWebViewClient ());  
        // Expects the WEB string extra to be present in the intent.
        String url = this.getIntent().getExtras().getString("WEB");
        mWebView.loadUrl(url);
    }
	/* Web View Client
	*/
	private class HelloWebViewClient extends WebViewClient {  
	   @Override  
	   public boolean shouldOverrideUrlLoading(WebView view, String url) {  
		   // Every link is loaded by this view and true is returned, so navigation stays inside
		   // the screen.
		   view.loadUrl(url); 
	       return true;  
	   }

	   @Override
	   public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	   	   handler.cancel(); // 证书校验失败时不加载页面
       }
	}
	
	/*
	 * 做回退处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Goes back through page history; on the first page the key falls through to the default
	    // handling, which closes the screen.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
	    	mWebView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the platform MenuItem type and passes other items to the Sherlock wrapper.
		switch (item.getItemId()) {
		case android.R.id.home: {
			this.finish();
			return true;
		}
		default:
			return mSherlock.dispatchOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Handles Sherlock's own MenuItem type; any item other than up is left unhandled.
		switch (item.getItemId()) {
		case android.R.id.home: {
			this.finish();
			return true;
		}
		default:
			return false;
		}
	}
}
