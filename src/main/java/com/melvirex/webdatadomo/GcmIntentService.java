package com.melvirex.webdatadomo;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melvirex.webdatadomo.Activities.SplashScreen_Activity;

@SuppressLint("Wakelock")
public class GcmIntentService extends IntentService {

    // Sets an ID for the notification, so it can be updated
	private static final int NOTIFICATION_ID = 1;
	private static final String API_NUMBER = "678866466478";

    public GcmIntentService() {
    	
        // The service name passed to IntentService is this same sender id, so it also names the
        // worker thread.
        super(API_NUMBER);
        
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	// retrieve all informations of this intent
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // get what kind of message we have 
        String messageType = gcm.getMessageType(intent);

        // check that this message is for this application, what type of message it is and check that we are in settings for notifications
        if (!extras.isEmpty() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notif_enabled", false) && API_NUMBER.equals(extras.getString("from")) && messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
        	
        		// create the notification
                createNotification(extras.getString("message"));
        		
        }
        
        //Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
        
    }
    
    @SuppressWarnings("deprecation")
	private void createNotification(String msg) {
    	
    	// A message without a "message" extra produces no notification, but the wake lock is still
    	// released by the caller.
    	if (msg != null) {
    		
    		NotificationCompat.Builder mBuilder = null ;
    		PendingIntent contentIntent = null;
    		
    		// retrieve the application package name
    		String appPackageName = (getPackageManager().getLaunchIntentForPackage(msg) != null) ? msg : null;
    		
    		// if need update, provide intent to launch play store to update, else if the package is installed, provide intent to launch it, else provide intent to launch the splash screen
    		if ("update".equals(msg)) {
    			
    			msg = "Une mise à jour est disponible.";
        		contentIntent = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melvirex.webdatadomo")), PendingIntent.FLAG_UPDATE_CURRENT);
        		
    		}
    		else {
        		if (appPackageName != null) {
                    contentIntent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(appPackageName), PendingIntent.FLAG_UPDATE_CURRENT);
        		}
        		else {
                    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashScreen_Activity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        		}
    		}
    		// Every notification reuses NOTIFICATION_ID 1, so a new message replaces the previous
    		// one instead of stacking.
    		mBuilder = new NotificationCompat.Builder(this)
	    	            .setDefaults(Notification.DEFAULT_ALL)
	    	            .setSmallIcon(R.drawable.ic_launcher)
	    	            .setContentTitle("WebDataDomo")
	    	            .setContentText(msg)
	    	            .setTicker(msg)
	    	            .setAutoCancel(true);
	    	        mBuilder.setContentIntent(contentIntent);
	    	        
	    	    // create an instance of the powerManager
	    		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
	    		// check if screen is on or off
	    		if (!(powerManager.isScreenOn())) { // if off
	    			// create a WakeLock tag MyLock of type FULL_WAKE_LOCK with a timeout of 10s
	    			WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
	    			// wake up
	    			wakeLock.acquire(10 * 1000); // 10s
	    		}	    
	    		// show the notification				        
	    	    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    	    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	    	    
    	}
    	
    }
    
}
