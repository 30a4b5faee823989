/*
 * Hosts the Unity player, keeps the NotificationManager in a static field so the static
 * DeleteNotification can cancel notifications by id, passes activity results to the billing helper
 * shared through InAppBillingManager, and ignores the back button.
 */
package com.ixlerel.bumpingbear;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.ixlerel.Library.InAppBillingManager;
import com.ixlerel.util.IabHelper;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity
{
	public static PackageManager packageManager;
    /**
     * Static, set in onCreate, and read by OnResume and DeleteNotification.
     */
    public static NotificationManager notiManager;
    public static Notification bearNotification;
    public static Notification msgNotification;
    
    IabHelper mHelper;
	
    @Override
    protected void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Log.d("Developer", "OverrideActivity");
    }
    
    /**
     * Not calling super keeps the back button from finishing the activity.
     */
    @Override
    public void onBackPressed ()
    {
    	
    }
    
    /**
     * Named OnResume, not onResume, so the lifecycle never calls it; when invoked, it cancels
     * untagged notifications with ids 0 and 1.
     */
    public void OnResume ()
    {
    	Log.i("Developer", "OnResume");
    	
    	notiManager.cancel(0);
    	notiManager.cancel(1);
    }
    
    /**
     * Needs onCreate to have run first, since notiManager is only set there.
     */
    public static void DeleteNotification ( int id )
    {
    	Log.i("Developer", "DeleteNotification-MainActivity");
    	notiManager.cancel(id);
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.i("Developer", "onActivityResult");
		// Goes to the helper held by InAppBillingManager.sInstance, not to this activity's mHelper
		// field.
		InAppBillingManager.sInstance.mHelper.handleActivityResult(requestCode, resultCode, data);
	}
    
    @Override
	public void onDestroy() {
		super.onDestroy();

		if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }
}
