/*
 * Connects a Unity game to Android sharing. One CallAndroid_U overload sends a video file to the
 * first share target whose package contains a given substring. The other reports which of eight
 * known apps have launcher activities to the Unity object "PluginManager". VideoUpdate asks the
 * media scanner to index a file path. All methods are static and keep no state between calls.
 */
package com.kakao.template.loginfree;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AndroidPlugin {
	public static void CallAndroid_U(Activity activity, String nameApp, String fileName)
	{
		share(activity,nameApp,fileName);
	}
	
	public static void CallAndroid_U(Activity activity)
	{
		// Each of the eight slots is a 0/1 flag for one app, and its index fixes that app's
		// position in the message sent to Unity.
		int[] snsNum= new int[8];
		for(int i=0;i<8;i++)
			snsNum[i]=0;
		PackageManager pm = activity.getApplicationContext().getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);  
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
         //Item 받아오는 곳  
        final List pkgAppsList = pm.queryIntentActivities( mainIntent, 0);
        for(Object object : pkgAppsList){
            ResolveInfo info = (ResolveInfo) object;
            // Both the package name and the activity class name are lowercased and tested; the
            // else-if chain sets at most one flag per activity, and the two slots that follow use
            // exact equals instead of contains.
            if (info.activityInfo.packageName.toLowerCase().contains("naver.line") || info.activityInfo.name.toLowerCase().contains("naver.line"))
             snsNum[0]=1;     
            else if (info.activityInfo.packageName.toLowerCase().contains("kakao.talk") || info.activityInfo.name.toLowerCase().contains("kakao.talk"))
              snsNum[1]=1;     
            //페이스북  
            else if (info.activityInfo.packageName.toLowerCase().contains("facebook.katana") || info.activityInfo.name.toLowerCase().contains("facebook.katana"))
             snsNum[2]=1;      
            //Instagram   
            else if (info.activityInfo.packageName.toLowerCase().contains("instagram.android") || info.activityInfo.name.toLowerCase().contains("instagram.android"))
             snsNum[3]=1;
            //위챗  
            else if (info.activityInfo.packageName.toLowerCase().contains("tencent.mm") || info.activityInfo.name.toLowerCase().contains("tencent.mm"))
             snsNum[4]=1;  
            //QQ   
            else if (info.activityInfo.packageName.toLowerCase().equals("com.tencent.mobileqq") || info.activityInfo.name.toLowerCase().equals("com.tencent.mobileqq"))
             snsNum[5]=1;   
            //QQ international   
            else if (info.activityInfo.packageName.toLowerCase().equals("com.tencent.mobileqqi") || info.activityInfo.name.toLowerCase().equals("com.tencent.mobileqqi"))
             snsNum[6]=1;
            //BBM  
            else if (info.activityInfo.packageName.toLowerCase().contains("bbm") || info.activityInfo.name.toLowerCase().contains("bbm"))
             snsNum[7]=1;
          };         
          //to C#  
          String snsS="";
		// With only the second and third apps present, the message is 0&1&1&0&0&0&0&0&, including
		// the trailing separator.
		for(int i=0;i<8;i++)
			snsS +=snsNum[i]+"&";
		UnityPlayer.UnitySendMessage("PluginManager", "SetShare",snsS);
	}
	
	public static void share(Activity activity, String nameApp, String fileName){  
		try{
			final List<Intent> targetedShareIntents = new ArrayList<Intent>();
			int passNumQq=0;
			int passNumMm=0;
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("video/*");
			List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(share, 0);       
			// When no target matches, the list stays empty, remove(0) throws, and the empty catch
			// swallows it, so no chooser appears.
			if (!resInfo.isEmpty()){
				for (ResolveInfo info : resInfo) {
					Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
	    			targetedShare.setType("video/*"); 
	    			if (info.activityInfo.packageName.toLowerCase().contains(nameApp)){
	    				if(nameApp=="tencent.mobileqq")
	    				{
	    					passNumQq++;
	    					if(passNumQq!=1)
	    						continue;
	    				}
	    				if(nameApp=="tencent.mobileqqi")
	    				{
	    					passNumQq++;
	    					if(passNumQq!=1)
	    						continue;
	    				}
	    				else if(nameApp=="tencent.mm")
	    				{
	    					passNumMm++;
	    					if(passNumMm!=1)
	    						continue;
	    				}
	    				File f= null;
	    				  f = new File(fileName);
                          Uri uri = Uri.fromFile(f);
	    				  targetedShare.putExtra(Intent.EXTRA_STREAM, uri);	    				
	    				
	    				
	    				
	    				targetedShare.setPackage(info.activityInfo.packageName);   
		                targetedShareIntents.add(targetedShare);
		                // Stopping at the first match leaves a single targeted intent; it becomes
		                // the chooser's main intent, and the array of extra initial intents is
		                // empty.
		                break;
	    			}
            }    
			//create appChooser
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
			// add the targeted rest of apps to EXTRA_INITIAL_INTENTS
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
			activity.startActivity(chooserIntent);
			}    
			
		}
		catch(Exception e)
		{
		}
	}
	
	public static void VideoUpdate(Activity activity, String path)
	{
		Uri uri=Uri.parse("file://"+path);
		Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		activity.sendBroadcast(i);
	}
}
