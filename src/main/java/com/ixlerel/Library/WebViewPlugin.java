package com.ixlerel.Library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

/**
 * Web view plug-in that Unity sets as MainActivity.webViewPlugin and gives its web view as chrome
 * client: a page's file input opens the picker with request code 1, and the file the player picked
 * (null when cancelled) goes back to the page.
 */
public class WebViewPlugin extends WebChromeClient
{
	private ValueCallback<Uri[]> mFilePathCallback;

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
	{
		// Held until onActivityResult answers. Returning true tells WebView that the chooser is
		// handled and the callback will be called.
		mFilePathCallback = filePathCallback;
		UnityPlayer.currentActivity.startActivityForResult(fileChooserParams.createIntent(), 1);
		return true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// With no chooser pending, the result is ignored. requestCode is not checked here.
		if (mFilePathCallback == null)
			return;
		Uri picked = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
		mFilePathCallback.onReceiveValue(picked == null ? null : new Uri[] { picked });
		// Cleared after answering, so a later result cannot answer the same page twice.
		mFilePathCallback = null;
	}
}
