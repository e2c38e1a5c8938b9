/*
 * Service that holds pending tip messages and shows each one, when it falls due, as both a
 * notification and a system-alert dialog. onStartCommand saves the "tipInfo" extra to the PetShop
 * preferences and restarts a 10-second timer. On each tick, mTasks rewrites that stored string to
 * count the delays down, and it posts itself again while any entries remain. Tapping the
 * notification or OK broadcasts ACTION_BRING_TO_FRONT to BringToFrontReceiver.
 */
package com.QUAMERO.PetLove.mi.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.view.WindowManager;

import com.QUAMERO.PetLove.mi.R;

public class ServicePetShop extends Service {

	private Handler objHandler;
	private NotificationManager notificationManager;
	
	/**
	 * Text of the tip being shown. onStartCommand and each due entry in mTasks overwrite it.
	 */
	private String tipStr;
	private String tipTitle;

	public ServicePetShop() {
		super();
		// Created in the constructor, so mTasks runs on the thread that constructs the service.
		objHandler = new Handler();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		tipTitle=getString(R.string.pet_shop);
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("---> Service onStartCommand()");

		// The intent is null when the system restarts the sticky service, and the stored tips are
		// then left as they are.
		if(intent!=null){
			tipStr = intent.getStringExtra("tipInfo");
			SharedPreferences mySharedPreferences = getSharedPreferences("PetShop", 0);
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putString("tipInfo", tipStr);
			editor.commit();
		}else{
			System.out.println("---> Service onStartCommand() intent = null");
		}
		// Removing the callback first keeps a single pending run, however often the service is
		// started.
		objHandler.removeCallbacks(mTasks);
		objHandler.postDelayed(mTasks, 10*1000);		
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		// Cancels the pending tick so that mTasks does not run after the service is destroyed.
		objHandler.removeCallbacks(mTasks);
		super.onDestroy();
	}

	// every 10 seconds counts down the stored "delay#text" tips and shows the first one that is due
	private Runnable mTasks=new Runnable() {

		public void run()
		{
			SharedPreferences sharedPreferences = getSharedPreferences("PetShop", 0);
			String tipInfo = sharedPreferences.getString("tipInfo", "");
			
			if(tipInfo==null || tipInfo.length()<1) return;

			try {
				// Entries are "seconds#text" joined by "|". On one tick, "25#A|5#B|40#C" becomes
				// "15#A|40#C": A drops to 15, B reaches -5 and is shown, and C comes after a shown
				// entry, so it is copied unchanged. At most one tip is shown per tick.
				String[] tipArray = tipInfo.split("\\|");
				if(tipArray.length<=0) return;
				
				String newTipInfo = null;
				String[] tempArray;
				int delayTime;
				boolean isShowAlready = false;
	
				for(int i=0; i<tipArray.length; i++){					
					if(isShowAlready){
						if(newTipInfo==null){
							newTipInfo = tipArray[i];
						}else{
							newTipInfo += "|" + tipArray[i];
						}
					}else{
						tempArray = tipArray[i].split("#");
						// Before a tip is shown, entries without "#" are dropped from the stored
						// string.
						if (tempArray.length > 1) {
							// A non-numeric delay throws here. The catch below then leaves the
							// stored string unchanged and posts no further tick.
							delayTime = Integer.parseInt(tempArray[0])-10;
							if(delayTime > 0){
								if(newTipInfo==null){
									newTipInfo = delayTime+"#"+tempArray[1];
								}else{
									newTipInfo += "|"+delayTime+"#"+tempArray[1];
								}
							}else{
								isShowAlready = true;
								tipStr = tempArray[1];
								showNotification();
								showTipDialog();
							}
						}
					}
				}
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// When no entries remain, newTipInfo is null, so null is stored and no further
				// tick is posted.
				editor.putString("tipInfo", newTipInfo);
				editor.commit();
				
				if (newTipInfo != null) {
					objHandler.postDelayed(mTasks, 10 * 1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};

	private void showNotification() {
		Resources mRes = this.getResources();
		int iconId = mRes.getIdentifier("ic_launcher", "drawable", this.getPackageName());
		Notification notification = new Notification(iconId, tipStr, System.currentTimeMillis());
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(BringToFrontReceiver.ACTION_BRING_TO_FRONT);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, tipTitle, tipStr, contentIntent);
		// Using R.string.pet_shop as the id replaces the previous tip's notification rather than
		// adding another one.
		notificationManager.notify(R.string.pet_shop, notification);
	}
	
	public void showTipDialog(){
		AlertDialog.Builder builder= new AlertDialog.Builder(getApplicationContext());

		Resources mRes = this.getResources();
		int iconId = mRes.getIdentifier("ic_launcher", "drawable", this.getPackageName());
		builder.setIcon(iconId);
		builder.setTitle(tipTitle);	
		builder.setMessage(tipStr);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
	   		public void onClick(DialogInterface dialog, int which)
	   		{
	   			Intent intent = new Intent(BringToFrontReceiver.ACTION_BRING_TO_FRONT);
		  		sendBroadcast(intent);
	   		}        					
		}); 

		builder.setNegativeButton("Cancel", null);
		
		Dialog dialog = builder.create();
		// The system-alert window type lets a dialog built on the application context appear from
		// a service that has no activity window.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();	
	}
}
