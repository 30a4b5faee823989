/*
 * Wraps the Facebook Android SDK for Unity. init builds the static Facebook object and its async
 * runner and restores a saved session, so it must run before the other methods. Login and both
 * wall posts run their SDK calls on the UI thread through a background thread that only posts a
 * Runnable. Session state flows to SessionStore: saved on login, cleared on a cancelled login and
 * on logout, after which Unity's "Controller" object receives LogoutFinished.
 */
package com.ixlerel.Library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class LCFacebook
{
	/**
	 * Static and shared by every instance; null until init runs.
	 */
	private static Activity activity = null;
	private static Context context = null;
	public static Facebook facebook = null;
	public static AsyncFacebookRunner mAsyncRunner = null;
	
	public void init(String APP_ID)
	{
		activity = UnityPlayer.currentActivity;
		context = UnityPlayer.currentActivity.getApplicationContext();
		
		facebook = new Facebook(APP_ID);
		mAsyncRunner = new AsyncFacebookRunner(facebook);
		
		SessionStore.restore(facebook, context);
		
	}
	/**
	 * Reads the token from SessionStore, not from the live Facebook object.
	 */
	public String getAccesToken()
	{
		return SessionStore.getAccessToken(context);
	}
	public boolean isLoggedIn()
	{
		// Reflects the in-memory session, which init may have restored from storage.
		return facebook.isSessionValid();
	}
	public void Login()
	{
		Log.i("UNITY", "Login");
		// Permissions requested when authorize opens the login flow.
		final String PERMISSIONS[] = {"read_stream", "offline_access", "email", "user_photos", "publish_stream"};

		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
		
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// authorize runs on the UI thread; errors are only logged, so Unity gets
						// no result back from this method.
						facebook.authorize(activity, PERMISSIONS, new Facebook.DialogListener()
						{
						
							public void onFacebookError(FacebookError error)
							{
								Log.d("FacebookError", error.getMessage());
							}
						
							public void onError(DialogError error)
							{
								Log.d("FacebookError", error.getMessage());
							}
						
							public void onComplete(Bundle values)
							{
								SessionStore.save(facebook, context);
							}
						
							public void onCancel()
							{
								// A cancelled login clears the stored session and records "NO"
								// under fb_token in the default shared preferences.
								SessionStore.clear(context);
								Log.d("FacebookError", "Cancle!!");
								SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
								SharedPreferences.Editor editor = setting.edit();
								editor.putString("fb_token", "NO");
								editor.commit();	
							}
							
							public void onResume()
							{
							    Session session = Session.getActiveSession();
							    if (session.isOpened())
							    {
							    	Toast.makeText(activity, session.getAccessToken(), Toast.LENGTH_LONG);
							    }
							}
						});
						
					}	
				});//runOnUiThread
			}
		});
		thread.start();
		
	}
	public void logout()
	{
		// Uses a fresh runner rather than mAsyncRunner. Only onComplete reacts, so a failed logout
		// keeps the stored session and sends nothing to Unity.
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
		asyncRunner.logout(context, new AsyncFacebookRunner.RequestListener()
		{
			public void onMalformedURLException(MalformedURLException e,
					Object state)
			{

			}
			public void onIOException(IOException e, Object state)
			{

			}
			public void onFileNotFoundException(FileNotFoundException e,
					Object state)
			{

			}
			public void onFacebookError(FacebookError e, Object state)
			{

			}
			public void onComplete(String response, Object state)
			{
				Log.i("UNITY", "LogoutSuccess");
				SessionStore.clear(context);
				UnityPlayer.UnitySendMessage("Controller", "LogoutFinished", null);
				
			}			
					
		});		
	}
	public void postMessageOnWallDialog(final String message, final String picture, final String link, final String name, final String caption, 
			final String description)
	{
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						Bundle parameters = new Bundle();
						parameters.putString("message", message);
						parameters.putString("picture", picture);
						parameters.putString("link", link);
						parameters.putString("name", name);
						parameters.putString("caption", caption);
						parameters.putString("description", description);
						
						// Opens the stream.publish feed dialog with the six fields; the null
						// listener means its outcome is not reported.
						facebook.dialog(activity, "stream.publish", parameters, null);
					}	
				});//runOnUiThread
			}
		});
		thread.start();
	}
	public void postImageOnWall(final String caption)
	{
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{	
							// Expects screenshot.png in the app's external files directory; a
							// missing file throws and is caught below.
							File extDir = activity.getExternalFilesDir(null);
							
							File file = new File ( extDir + "/screenshot.png");
							Uri uri = Uri.fromFile(file);
							
							Log.i("Developer", "================================================" + file.getPath());
							Log.i("Developer", "================================================" + uri.getPath());
							Log.i("Developer", "================================================" + uri.toString());
							FileInputStream bmpIn = new FileInputStream(file);

							Bitmap bi = BitmapFactory.decodeStream(bmpIn);
							bmpIn.close();
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// Re-encodes the decoded bitmap as PNG to get raw bytes, and the
							// quality argument has no effect for PNG. If the file could not be
							// decoded, bi is null and the resulting exception is caught below.
							bi.compress(Bitmap.CompressFormat.PNG, 100, baos);
							byte[] byteArray = baos.toByteArray();

							
							Bundle params = new Bundle();
							Log.i("Developer", "================================================5");
							params.putString("caption",	caption);
							Log.i("Developer", "================================================6");
							params.putByteArray("photo", byteArray);
							Log.i("Developer", "================================================7");

							// Uploads the bytes to me/photos with the caption. The request runs
							// asynchronously and every callback is empty, so success or failure is
							// not reported.
							mAsyncRunner.request("me/photos", params, "POST", new AsyncFacebookRunner.RequestListener(){
								public void onMalformedURLException(MalformedURLException e, Object state) {}
								public void onIOException(IOException e, Object state) {}
								public void onFileNotFoundException( FileNotFoundException e, Object state){}
								public void onFacebookError(FacebookError e, Object state) {}
								public void onComplete(String response, Object state) {}
							}, null);
							Log.i("Developer", "================================================8");
						}
						catch(Exception e)
						{
							// Any exception from reading, decoding or starting the request is only
							// logged.
							Log.i("Developer", "================================================");
							Log.i("Developer", e.toString());
						}
					}	
				});//runOnUiThread
			}
		});
		thread.start();		
	}		
}
