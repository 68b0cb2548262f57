/*
 * Hosts a native code library inside an Android NativeActivity and gives that library a set of
 * static Java helpers for device queries, store pages, notifications, file saving and window
 * settings. Lifecycle, surface, input, focus and result callbacks are passed on, in a fixed order
 * per callback, to the platform superclass, the Hive plugin and the SMSAndroid native entry points
 * declared at the end. onCreate publishes the running instance in the static fields thisActivity,
 * ActivityContext and assetManager, and the static helpers that read these work only after
 * onCreate has run. mAppStatus records the lifecycle state for getAppStatus, while mNDKHelper
 * links the rendering surface and the soft keyboard field to BaseNDKHelper.
 */
package com.rentevo.SlightlyMadStudiosPogo.android.google.global.normal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.base.helper.BSoftKeyboardEditText;
import com.base.helper.BaseNDKHelper;
import com.galvivo.HiveActivity;
import com.galvivo.plugin.HivePluginCpp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

public class HydraAndroidActivity extends NativeActivity implements AudioManager.OnAudioFocusChangeListener
{
    /**
     * Lifecycle states held in mAppStatus: DESTROYED before onCreate and after onDestroy, STOPPED
     * after onCreate and after onStop, RUNNING after onResume, PAUSED after onPause.
     */
    public enum AppStatus 
    { 
        STOPPED, 
        RUNNING, 
        PAUSED, 
        DESTROYED 
    }
    
    public static Object syncObject = new Object();
    
    /**
     * Math.random() returns a value in [0, 1), so this cast always yields 0. showNotification
     * increments the field after each post, giving ids 0, 1, 2 and so on, so each new notification
     * gets its own slot instead of replacing the last one.
     */
    public static int NOTIFICATION_ID = (int) Math.random();
    /**
     * Looked up from activity_main in setupLayout and handed to BaseNDKHelper by
     * setupBaseNDKHelper, which therefore needs setupLayout to have run first or it passes null.
     */
    static BSoftKeyboardEditText mSoftKeyboardEdit;
    
    /**
     * Set in onCreate; requestAudioFocus dereferences it, so focus can only be requested after
     * onCreate.
     */
    static AudioManager mAudioManager;
    
    /**
     * Running instance, set at the very start of onCreate; every static helper that calls
     * thisActivity throws NullPointerException if used before that.
     */
    public static HydraAndroidActivity thisActivity;
    /**
     * Holds the application context rather than the activity, so an activity started through it
     * needs FLAG_ACTIVITY_NEW_TASK, as Runnable_openWebBrowser sets.
     */
    static public Context ActivityContext = null;
    
    final static String TAG = "### Hydra ###";
    static AssetManager assetManager;
    /**
     * Read by getAppStatus and written only by the lifecycle callbacks below.
     */
    static AppStatus mAppStatus = AppStatus.DESTROYED;
    
    public static void activityLog(String msg)
    {            
    }
    
    /**
     * Runs once when the class is loaded, before any instance exists, so the native methods
     * declared at the end are bound before onCreate calls SMSAndroidInit; if the library cannot be
     * found, UnsatisfiedLinkError is thrown here.
     */
    static
    {
        Log.i(TAG, "Loading HydraAndroidARM64Publish");
        System.loadLibrary("HydraAndroidARM64Publish");
    }

    /**
     * Cast from getApplication in onCreate, so the manifest must name HydraApplication as the
     * application class or that cast throws ClassCastException.
     */
    public static HydraApplication application;
    
    /**
     * Stays null until surfaceCreated or setupBaseNDKHelper assigns the BaseNDKHelper singleton.
     */
    public static BaseNDKHelper mNDKHelper = null;
    
    SurfaceView mSurfaceView = null;
    
    /**
     * Immersive full-screen flags: the LAYOUT_ flags lay content out as if the bars were already
     * hidden so it does not shift, HIDE_NAVIGATION and FULLSCREEN hide the bars, and
     * IMMERSIVE_STICKY lets an edge swipe show them only briefly.
     */
    final static int uiVisibilityFlags = 
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN;
    
    /**
     * Applies uiVisibilityFlags to the window's decor view; onCreate, onResume and
     * onWindowFocusChanged with focus gained call it again so the bars are hidden after each
     * return to the foreground.
     */
    public static void hideSystemUI(Window window)
    {
        activityLog(String.format("NativeActivity: hideSystemUI"));
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(uiVisibilityFlags);
    }

        /**
         * moveTaskToBack(true) sends the whole task to the background even when this activity is
         * not the task root, without finishing the activity.
         */
        public static void DoSendToBack()
        {
            activityLog("Calling moveTaskToBack");
            thisActivity.moveTaskToBack(true); 
        }                        

        public static void SendErrorLog()
        {
            Log.e(TAG, "***SENDING ERROR LOG***");
        }
        
        /**
         * Asks for transient, duckable focus on the music stream with this activity as listener,
         * so later focus changes arrive in onAudioFocusChange; returns true only when the request
         * is granted.
         */
        boolean requestAudioFocus()
        {  
            int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            if(result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                return false;
            }
            return true;
        }
        
        /**
         * Builds a bit mask: 1 when wifi is available, 2 when mobile data is available, 4 when the
         * active network is connected, and otherwise one bit from its state: 8 connecting, 16
         * disconnected, 32 disconnecting, 64 suspended. Example: wifi and mobile both available
         * with wifi connected gives 1 | 2 | 4 = 7; with no active network only the availability
         * bits remain, such as 1.
         */
        public static int getWifiMobileConnectivity()
        {
            int status = 0;
            ConnectivityManager cm = (ConnectivityManager)ActivityContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            
            if (wifiInfo != null && wifiInfo.isAvailable())
            {
                status |= 1;
            }
            
            if (mobileInfo != null && mobileInfo.isAvailable())
            {
                status |= 2;
            }
                                       
            NetworkInfo activeInfo = cm.getActiveNetworkInfo();
            if(activeInfo != null)
            {
                if(activeInfo.isConnected())
                {
                    status |= 4;
                }
                else
                {
                    // Reached only when isConnected returned false; a state not listed below, such
                    // as UNKNOWN, adds no bit.
                    NetworkInfo.State state = activeInfo.getState();
                    switch(state)
                    {
                    case CONNECTED:
                        {
                            status |= 4;
                        }
                        break;
                        
                    case CONNECTING:
                        {
                            status |= 8;
                        }
                        break;
                        
                    case DISCONNECTED:
                        {
                            status |= 16;
                        }
                        break;
                        
                    case DISCONNECTING:
                        {
                            status |= 32;
                        }
                        break;
                        
                    // Last case of the switch, so falling off its end adds nothing further.
                    case SUSPENDED:
                        {
                            status |= 64;
                        }
                        
                    }
                }
            }
            
            return status;
        }


        
        public static void nativeCrashed()
        {
            Log.e(TAG, "***NATIVE CRASH DETECTED***");
        }
        
        // Returns true if a Play Games app id is set in the manifest meta-data
        public static boolean doesGoogleGamesIDExist()
        {
            try 
            {
                ApplicationInfo ai = null;
                
                // When the application has no meta-data, ai.metaData is null and the next line
                // throws NullPointerException; that, like a failed package lookup, is caught and
                // logged, and the method returns false. An empty id string also gives false.
                ai = HydraAndroidActivity.thisActivity.getPackageManager().getApplicationInfo(HydraAndroidActivity.thisActivity.getPackageName(), PackageManager.GET_META_DATA);
                
                String gid = ai.metaData.getString("com.google.android.gms.games.APP_ID");
                if((gid != null) && (!gid.isEmpty()))
                {
                    return true;
                }
            } 
            catch (Exception e)
            {
                Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
            }
            return false;
        }
        
        /**
         * Reports sizes in bytes as block size times block count, from StatFs on the data
         * directory and, when mounted, the external storage directory. The counts are stored in
         * long variables first, so the product is computed in long: 4096-byte blocks times
         * 1,000,000 blocks is 4,096,000,000, beyond the int range. The external fields stay 0 when
         * external storage is not mounted.
         */
        public static Object getStorageInfo()
        {
            jStorageInfo info = new jStorageInfo();
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            long availableBlocks = stat.getAvailableBlocks();

            info.mInternalCapacity = blockSize * totalBlocks;
            info.mInternalAvailability = blockSize * availableBlocks;
            
            if(externalMemoryAvailable() == true)
            {
                path = Environment.getExternalStorageDirectory();
                stat = new StatFs(path.getPath());
                blockSize = stat.getBlockSize();
                totalBlocks = stat.getBlockCount();
                availableBlocks = stat.getAvailableBlocks();
                
                info.mExternalCapacity = blockSize * totalBlocks;
                info.mExternalAvailability = blockSize * availableBlocks;
            }
            return (Object)info;
        }
        
        /**
         * True only when the external storage state equals MEDIA_MOUNTED, which means mounted for
         * reading and writing; a read-only mount, any other state or an exception gives false.
         */
        public static boolean externalMemoryAvailable()
        {
            try
            {
                return android.os.Environment.getExternalStorageState().equals(
                        android.os.Environment.MEDIA_MOUNTED); 
            }
            catch(Exception e)
            {
                Log.w(TAG, "Exception during externalMemoryAvailable, " + e);             
            }
            return false;
        }
        
        /**
         * Plain value holder filled by getStorageInfo; its four byte counts start at 0.
         */
        public static class jStorageInfo
        {
            public long mInternalCapacity = 0;
            public long mInternalAvailability = 0;
            public long mExternalCapacity = 0;
            public long mExternalAvailability = 0;
        }

        
        /**
         * Returns the empty string if the package lookup throws, so callers can tell that case
         * from a real version name.
         */
        public static String getVersionName()
        {
            String ret = "";
            try
            {
                ret = thisActivity.getPackageManager().getPackageInfo(thisActivity.getPackageName(), 0).versionName;
            }
            catch(Exception e)
            {}
            
            return ret;
        }

        /**
         * Returns 0 if the package lookup throws.
         */
        public static int getVersionCode()
        {
            int ret = 0;
            try
            {
                ret = thisActivity.getPackageManager().getPackageInfo(thisActivity.getPackageName(), 0).versionCode;
            }
            catch(Exception e)
            {}
            
            return ret;
        }
        
        // Opens the Amazon store page for this package
        public static boolean openAmazonMarketForThisPackage()
        {
            // An http URL, so any app that handles web links, a browser included, can resolve it;
            // false is returned only when startActivity throws, such as ActivityNotFoundException
            // when nothing handles the intent.
            String url = "http://www.amazon.com/gp/mas/dl/android?p=" + thisActivity.getPackageName();
            Uri uriText = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uriText);
            try
            {
                thisActivity.startActivity(intent);  
    
            }
            catch(Exception e)
            {
                // Not installed or error
                return false;
            }
            return true;
        }
        
        public static boolean openSamsungMarketForThisPackage()
        {
            // A custom scheme that resolves only if an installed app registers it; otherwise
            // startActivity throws ActivityNotFoundException and the method returns false.
            String url = "samsungapps://ProductDetail/" + thisActivity.getPackageName();
            Uri uriText = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uriText);
            
            try
            {
                thisActivity.startActivity(intent);
            }
            catch(Exception e)
            {
                // Not installed or error
                return false;
            }
            return true;
        }
        
        public static boolean openMarket(String packageName)
        {
            // market: scheme for whatever package name the caller gives; the result is false only
            // when startActivity throws.
            final Uri marketUri = Uri.parse("market://details?id=" + packageName);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            
            try
            {
                thisActivity.startActivity(marketIntent);
    
            }
            catch(Exception e)
            {
                // Market not installed
                return false;
            }
    
            return true;
        }
        
        public static boolean openGooglePlayMarketForThisPackage()
        {
            // Same intent as openMarket built with this app's own package name.
            final Uri marketUri = Uri.parse("market://details?id=" + thisActivity.getPackageName());
            
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            try
            {
                thisActivity.startActivity(marketIntent);
    
            }
            catch(Exception e)
            {
                // Market not installed
                return false;
            }
    
            return true;
        }
        
        /**
         * Returns the first account of type com.google in the order the AccountManager lists them,
         * or null when there is none.
         */
        public static Account getAccount(AccountManager manager) 
        {
            Account[] accounts = manager.getAccountsByType("com.google");
            Account account;
            if (accounts.length > 0)
            {
                account = accounts[0];
            } 
            else
            {
                account = null;
            }
            return account;
        }
        
        /**
         * Returns the name of the account chosen by getAccount, or null when no such account is
         * visible.
         */
        public static String getEmail(Context context) 
        {
            AccountManager accountManager = AccountManager.get(context); 
            Account account = getAccount(accountManager);
            
            if (account == null)
            {
              return null;
            } 
            else
            {
              return account.name;
            }
            
        }
        
        /**
         * These locale getters read Locale.getDefault() at each call, so they follow a change of
         * device language: for example language "en", country code "US", and the country name
         * "United States" in the default locale's own language.
         */
        public static String getLocaleLanguage()
        {
            return Locale.getDefault().getLanguage();
        }
        
        public static String getLocaleCountryCode()
        {
            return Locale.getDefault().getCountry();
        }
        
        public static String getLocaleCountryName()
        {
            return Locale.getDefault().getDisplayCountry();
        }
        
        public static String getLocaleScriptCode()
        {
            return Locale.getDefault().getScript();
        }

        
        /**
         * Posts a notification with the given title and text that reopens this activity when
         * tapped and is removed on tap by setAutoCancel; each call uses a new id, so earlier
         * notifications stay visible.
         */
        public static void showNotification(String message, String title)
        {
            NotificationManager mNotificationManager = 
                    (NotificationManager) HydraAndroidActivity.thisActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            
            // The PendingIntent that launches this activity
            PendingIntent contentIntent = PendingIntent.getActivity(HydraAndroidActivity.thisActivity, 0,
                    new Intent(HydraAndroidActivity.thisActivity, HydraAndroidActivity.thisActivity.getClass()), 0);
            
            // Find the icon index in the resources list
            int icon2 = HydraAndroidActivity.thisActivity.getResources().getIdentifier("icon", "drawable", HydraAndroidActivity.thisActivity.getPackageName());
            // Default notification sound of the device, attached with setSound below.
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            
            // If a channel with id hydra already exists, this call does not recreate it and only
            // updates its name, so calling it on every post is harmless; NotificationChannel and
            // this Builder constructor need Android 8.0 (API 26) or later.
            mNotificationManager.createNotificationChannel(new NotificationChannel("hydra", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            // icon2 is 0 when no drawable named icon exists in the package, since getIdentifier
            // returns 0 for a missing resource.
            Notification notification = new Notification.Builder(HydraAndroidActivity.thisActivity, "hydra")
                    .setSmallIcon(icon2)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setSound(sound)
                    .setAutoCancel(true)
                    .build();
            mNotificationManager.notify(HydraAndroidActivity.NOTIFICATION_ID, notification);
            // Incremented only after notify, so the next post gets the next id.
            HydraAndroidActivity.NOTIFICATION_ID++;
        }
        
        /**
         * Cancels every notification this app has posted, whatever its id.
         */
        public static void cancelAllNotifications()
        {
            NotificationManager mNotificationManager = 
                    (NotificationManager) thisActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        }
        
        // Returns true if the CPU features listed in /proc/cpuinfo include NEON
        public static boolean doesSupportNEON()
        {
            String cpuInfo = "";
            boolean supportsNEON = false;
            
            // Reads /proc/cpuinfo line by line, lower-cased, and sets the result once any line
            // contains both features and neon; later lines never clear it. A missing file, or an
            // IOException before a match, leaves false.
            if((new File("/proc/cpuinfo")).exists() == true)
            {
            
                try
                {
                  BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                  String aLine;
                  while ((aLine = br.readLine()) != null)
                  {
                      cpuInfo = aLine.toLowerCase();
                      if(cpuInfo.contains("features") == true)
                      {
                          activityLog(aLine);
                      }
                      if((cpuInfo.contains("features") == true) && (cpuInfo.contains("neon") == true))
                      {
                          supportsNEON = true;
                      }
                  }
                  br.close();
                }
                catch (IOException e)
                {
                  e.printStackTrace();
                }
            }
            return supportsNEON;
        }
        
        /**
         * Returns "abi: " with Build.CPU_ABI on the first line, then every line of /proc/cpuinfo,
         * each ending in a newline; after a read error it keeps what was read so far.
         */
        public static String getCpuInfo()
        {
            StringBuffer output = new StringBuffer();
            
            output.append("abi: ").append(Build.CPU_ABI).append("\n");
            
            if((new File("/proc/cpuinfo")).exists() == true)
            {
                try 
                {
                    BufferedReader streamReader = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                    String aLine;
                    while( (aLine = streamReader.readLine()) != null)
                    {
                        output.append(aLine + "\n");
                    }
                    streamReader.close();
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        return output.toString();
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream; FileOutputStream
     * truncates an existing dst first. Exceptions from either stream are thrown to the caller.
     */
    public static void copyFile(File src, File dst) throws IOException
    {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out      
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0)
        {
            out.write(buf, 0, len);
        }
      
        in.close();
        out.close();
    }
       
    /**
     * sourceFolder is used as the full path of the file to copy; the copy goes to
     * Pictures/albumName/fileName under public external storage. Returns false if the copy fails,
     * and true only after the media scan broadcast has been sent.
     */
    public static boolean saveFileToPhotos(String albumName, String fileName, String sourceFolder)
    {
        boolean success = false;
        String sourceFile = sourceFolder;
        
        // Copy the temporary file to the camera roll folder
        String destinationFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + albumName + "/";
        
        File newFile = new File(destinationFolder);
        // The mkdirs result is not checked; if the folder cannot be made, createNewFile below
        // throws IOException and the method returns false.
        newFile.mkdirs();
        
        activityLog("saveFileToPhotos: Destination folder: " + destinationFolder);
        
        String errorMessage = "Exception during copyFile";
        
        File src = new File(sourceFile);          
        String destinationFilename = destinationFolder + fileName;
        
        File dst = new File(destinationFilename);
        
        try
        {
            activityLog("saveFileToPhotos: Copying from: " + sourceFolder + ", to: " + destinationFilename);
            // createNewFile returns false when the file already exists, and copyFile then
            // overwrites its contents.
            dst.createNewFile();
            copyFile(src, dst);
           
            // Changed once the copy has succeeded, so a failure in the broadcast step below logs
            // the second message.
            errorMessage = "Exception during saveFileToPhotos";
        }
        catch(IOException e)
        {
            Log.e(TAG, errorMessage);
            return false;
        }

        try
        {
            Uri fileUri = Uri.fromFile(dst);
            // The media scanner broadcast adds the new file to the media store so gallery apps
            // list it.
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(fileUri);
            thisActivity.sendBroadcast(scanIntent);
               
            success = true;
        }
        catch(Exception e)
        {
            Log.e(TAG, errorMessage);
        }

        return success;
    }
    
    /**
     * First half of a two-step save: it only creates Pictures/albumName and returns the
     * destination path, and copies nothing. The caller writes the file to that path and then calls
     * saveFileToPhotos_complete with it; the path is returned even when the warning below fires.
     */
    public static String saveFileToPhotos_startCopy(String albumName, String fileName, String sourceFolder)
    {
        // Copy the temporary file to the camera roll folder
        String destinationFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + albumName + "/";
        
        File newFile = new File(destinationFolder);
        newFile.mkdirs();
        
        if(!newFile.isDirectory())
        {
            Log.w(TAG, "saveFileToPhotos: created path is not a folder: " + destinationFolder);
        }
        
        String destinationFilename = destinationFolder + fileName;
        
        activityLog("saveFileToPhotos: Destination filename: " + destinationFilename);

        return destinationFilename;
    }
    
    /**
     * Second half of the two-step save: it only sends the media scan broadcast for the path and
     * does not check that the file exists; returns true once the broadcast has been sent.
     */
    public static boolean saveFileToPhotos_complete(String destinationFilename)
    {
        boolean success = false;
        
        File dst = new File(destinationFilename);
        
        try
        {
            Uri fileUri = Uri.fromFile(dst);
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(fileUri);
            thisActivity.sendBroadcast(scanIntent);
               
            success = true;
        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception during saveFileToPhotos");
        }

        return success;
    }
        
        /**
         * Posts finishAndRemoveTask to the UI thread, which finishes the activity and removes its
         * task from the recent-apps list.
         */
        public void ExitActivity()
        {
            activityLog("Calling activity finish");
            this.thisActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    activityLog("finishAndRemoveTask");
                    
                    HydraAndroidActivity.this.finishAndRemoveTask();
                }
            });
        }
        
        /**
         * Ends the process at once, so later lifecycle callbacks, onDestroy and SMSAndroidShutDown
         * included, do not run.
         */
        public void KillProcess()
        {
            activityLog("Calling KillProcess");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        
        /**
         * Callable from any thread: the work is posted to the UI thread because the dialog and
         * WebView below must be created there.
         */
        public static void openWebBrowser(String url, boolean openInsideApp, final boolean hasCloseButton, final String closeButtonText)
        {    
            thisActivity.runOnUiThread(new Runnable_openWebBrowser(url, openInsideApp, hasCloseButton, closeButtonText));
        }

        /**
         * Carries the four arguments of openWebBrowser into run() as final fields.
         */
        public static class Runnable_openWebBrowser implements Runnable
        {
           private final String url;
           private final boolean openInsideApp;
           private final boolean hasCloseButton;
           private final String closeButtonText;
           
           public Runnable_openWebBrowser(String aUrl, boolean aOpenInsideApp, boolean aHasCloseButton, String aCloseButtonText)
           {
               url = aUrl;
               openInsideApp = aOpenInsideApp;
               hasCloseButton = aHasCloseButton;
               closeButtonText = aCloseButtonText;
           }
           
           @Override
           public void run()
           {
               // External mode hands the URL to another app with ACTION_VIEW; NEW_TASK is required
               // because ActivityContext is not an activity, and starting from it without the flag
               // throws AndroidRuntimeException.
               if(openInsideApp == false)
               {
                   Uri uriUrl = Uri.parse(url);
                   Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                   launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   ActivityContext.startActivity(launchBrowser);
               }
               else
               {
                   AlertDialog.Builder builder = null;
                   
                   try
                   {
                       // Uses a full-screen theme; if this two-argument constructor is missing at
                       // run time, the catch falls back to the one-argument one.
                       builder = new AlertDialog.Builder(thisActivity, android.R.style.Theme_NoTitleBar_Fullscreen);
                   } catch(NoSuchMethodError e)
                   {
                       // For API < 11
                       builder = new AlertDialog.Builder(thisActivity);
                   }
                   WebView wv = new WebView(thisActivity);
                   wv.loadUrl(url);
                   // Loading each clicked link in the same view and returning true keeps
                   // navigation inside the dialog instead of passing it to another app.
                   wv.setWebViewClient(new WebViewClient()
                   {
                       @Override
                       public boolean shouldOverrideUrlLoading(WebView view, String url)
                       {
                           view.loadUrl(url);
                           return true;
                       }

                   });
                   
                   builder.setView(wv); // Web view instance
                   
                   // The listener is empty because an AlertDialog button dismisses the dialog
                   // after its onClick, so tapping it closes the page; without this button the
                   // dialog can still be closed with Back, since dialogs are cancelable by
                   // default.
                   if(hasCloseButton == true)
                   {
                       builder.setNegativeButton(closeButtonText, new DialogInterface.OnClickListener()
                       {
                           public void onClick(DialogInterface dialog, int id)
                           {
                           }
                       });
                   }
                   AlertDialog alert = builder.show();
               }
           }
        }
        
        /**
         * Each memory getter fills a fresh ActivityManager.MemoryInfo, so values are current at
         * the call; all sizes are in bytes, and this one is the memory the system reports as
         * available.
         */
        public static long getAvailRAMSize()
        {
            ActivityManager actManager = (ActivityManager) ActivityContext.getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            
            return memInfo.availMem;
        }
        
        public static long getTotalRAMSize()
        {
            // Total memory the kernel can use, from the same kind of query.
            ActivityManager actManager = (ActivityManager) ActivityContext.getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            
            actManager.getMemoryInfo(memInfo);
            
            return memInfo.totalMem;
        }
        
        public static long getLowMemoryThreshold()
        {
            // Available-memory level at or below which the system treats memory as low.
            ActivityManager actManager = (ActivityManager) ActivityContext.getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            
            actManager.getMemoryInfo(memInfo);
            
            return memInfo.threshold;
        }
        
        public static boolean getLowMemoryFlag()
        {
            // True when the system considers itself low on memory, measured against the threshold
            // above.
            ActivityManager actManager = (ActivityManager) ActivityContext.getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            
            actManager.getMemoryInfo(memInfo);
            
            return memInfo.lowMemory;
        }
        
        /**
         * On API 28 and above, writes layoutInDisplayCutoutMode into the window's LayoutParams and
         * reapplies them on the UI thread, using short-edges mode to draw into the cutout or the
         * default mode otherwise. Below API 28 nothing changes, and in every case BaseNDKHelper is
         * told the resulting state, which is always false there.
         */
        public static void setNotchState(boolean drawInNotch)
        {
            Window activityWindow = thisActivity.getWindow();
            boolean isDrawingInNotch = false;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) 
            {
                int cutoutMode = activityWindow.getAttributes().layoutInDisplayCutoutMode;
                               
                if(drawInNotch)
                {
                    activityWindow.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    activityLog("Set Notch State: LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                    isDrawingInNotch = true;
                }
                else
                {
                    activityWindow.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                    activityLog("Set Notch State: LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT");
                    isDrawingInNotch = false;
                }
                thisActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Changing the field alone does not update the window; setAttributes
                        // applies the edited params, and it runs on the UI thread because window
                        // changes must happen there.
                        activityWindow.setAttributes(activityWindow.getAttributes());
                    }
                });
            }
            else
            {
                activityLog("Notch State not supported on this device");
            }
            
            BaseNDKHelper.SetDrawingInNotch(isDrawingInNotch);
        }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Static references are published before any native or plugin call so the static helpers
        // that read them work from here on.
        HydraAndroidActivity.thisActivity = HydraAndroidActivity.this;
        HydraAndroidActivity.ActivityContext = this.getApplicationContext();
        application = (HydraApplication) getApplication();
        assetManager = getAssets();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAppStatus = AppStatus.STOPPED;
        
        // Native init gets the package name, the asset manager, the core count, the version name
        // and the language code, and runs before super.onCreate.
        SMSAndroidInit(getPackageName(), assetManager, Runtime.getRuntime().availableProcessors(), getVersionName(), getLocaleLanguage());
        
        HivePluginCpp.getInstance().setActivity(this); // This sets the Hive activity for the Hive class
        
        super.onCreate(savedInstanceState);
        
        // setupLayout calls setContentView, so it follows super.onCreate and precedes the
        // findViewById call below, which would return null without it.
        setupLayout();
        
        mSurfaceView = (SurfaceView) findViewById(R.id.sfv_show);
        // surfaceHolderCallback hands this view to BaseNDKHelper when its surface is created and
        // clears it when destroyed.
        mSurfaceView.getHolder().addCallback(surfaceHolderCallback);
        
        Window window = getWindow();
        hideSystemUI(window);
        
        final View decorView = window.getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener()
                {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility)
                    {
                        // The FULLSCREEN bit set means the bars are hidden; when it is clear the
                        // bars were shown, so uiVisibilityFlags are applied again after 5000 ms.
                        if(!((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0))
                        {
                            // The system bars are hidden.
                            activityLog("Ma visibility b : " + visibility);
                        }
                        else
                        {
                            // The system bars are visible; hide them again after a delay.
                            activityLog("Ma visibility a : " + visibility);
                            new Handler().postDelayed(new Runnable(){public void run() {decorView.setSystemUiVisibility(uiVisibilityFlags);}}, 5000);
                        }
                    }
                });
        
        // Hive gets onCreate after the layout is ready, and native onCreate runs last.
        HiveActivity.onCreate(this, savedInstanceState);
        
        SMSAndroidonCreate(savedInstanceState);
    }
    
    /**
     * Tracks the surface of mSurfaceView, separate from the activity's own surface callbacks
     * further down.
     */
    SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback()
    {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
            }
                
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                // Locks on the callback object itself, so create and destroy handling never run
                // together.
                synchronized(this)
                {
                    mNDKHelper = BaseNDKHelper.getInstance();
                    mNDKHelper.setSurfaceView(mSurfaceView);
                }
            }
                
            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                synchronized(this)
                {
                    mNDKHelper = BaseNDKHelper.getInstance();
                    mNDKHelper.setSurfaceView(null);
                }
            }
    };

    @Override
    public void onStart()
    {
        // Order on start: superclass, then Hive, then native code.
        super.onStart();
        HiveActivity.onStart(this);
        SMSAndroidonStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Status is updated after super.onResume and before focus is requested and the plugins are
        // told.
        mAppStatus = AppStatus.RUNNING;
        hideSystemUI(getWindow());
        // The result is ignored; when focus is denied, audio simply keeps playing without a
        // listener-driven mute.
        requestAudioFocus();
        HiveActivity.onResume(this);
        SMSAndroidonResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mAppStatus = AppStatus.PAUSED;
        HiveActivity.onPause(this);
        SMSAndroidonPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        mAppStatus = AppStatus.STOPPED;

        // mNDKHelper is still null if no surface was ever created and setupBaseNDKHelper was never
        // called.
        if (mNDKHelper != null)
        {
            mNDKHelper.onStop();
        }

        SMSAndroidStop();

        HiveActivity.onStop(this);
    }

    @Override
    public void onDestroy()
    {
        // Status and both shutdowns come before super.onDestroy, so native shutdown runs while the
        // activity is still valid.
        mAppStatus = AppStatus.DESTROYED;

        HiveActivity.onDestroy(this);
        
        SMSAndroidShutDown();
        
        super.onDestroy();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Native code is told of the new size before the superclass handles it.
        activityLog(String.format("NativeActivity: surfaceChanged %d x %d", width, height));
        SMSAndroidsurfaceChanged(holder, format, width, height);
        super.surfaceChanged(holder, format, width, height);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        activityLog("NativeActivity: OnRestoreInstanceState called");
        // Superclass restores its state first, then native code reads the bundle.
        super.onRestoreInstanceState(savedInstanceState);
        SMSAndroidonRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        activityLog("NativeActivity: OnSaveInstanceState called");
        // Superclass, Hive and native code all write into the same outState bundle.
        super.onSaveInstanceState(outState);
        HiveActivity.onSaveInstanceState(this, outState); // Hive
        SMSAndroidonSaveInstanceState(outState);
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        HiveActivity.onRestart(this);
        SMSAndroidonRestart();
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder)
    {
        activityLog("NativeActivity: surfaceRedrawNeeded");
        super.surfaceRedrawNeeded(holder);
        SMSAndroidsurfaceRedrawNeeded(holder);
    }
    
    @Override
    public void onLowMemory()
    {
        // The low-memory signal is logged and passed to native code only.
        Log.w(TAG, "NativeActivity: onLowMemory called");
        SMSAndroidonLowMemory();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Native code hears every focus change; the bars are hidden again only on gain, and Hive
        // is told last.
        SMSAndroidHasFocus(hasFocus);
        
        if(hasFocus == true)
        {
            hideSystemUI(getWindow());
        }
        HiveActivity.onWindowFocusChanged(this, hasFocus);
    }
    
    /**
     * Replaces the content view with activity_main and caches its soft keyboard field; onCreate
     * needs it before looking up the surface view.
     */
    void setupLayout()
    {
      setContentView(R.layout.activity_main);   
      mSoftKeyboardEdit = (BSoftKeyboardEditText) findViewById(R.id.SoftKeyboardEditText);
    }
    
    /**
     * Requires setupLayout to have run, or the soft keyboard field passed here is null.
     */
    public static void setupBaseNDKHelper()
    {        
        mNDKHelper = BaseNDKHelper.getInstance(); 
        mNDKHelper.setupSoftKeyboard(mSoftKeyboardEdit);
    }
    
    /**
     * TargetApi only affects lint checks; the callback is forwarded to Hive after the superclass.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Native code sees the result before Hive.
        SMSAndroidonActivityResult(requestCode, resultCode, data);
        HiveActivity.onActivityResult(this, requestCode, resultCode, data);
    }
    
    @Override
    public void onAudioFocusChange(int focus)
    {
        // Mute is true for any of the three loss kinds, and any other value, such as
        // AUDIOFOCUS_GAIN, unmutes. Example: a transient loss gives SMSAndroidMute(true); the
        // later gain gives SMSAndroidMute(false).
        SMSAndroidMute(focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK 
                ||  focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focus == AudioManager.AUDIOFOCUS_LOSS); 
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        activityLog("onKeyDown " + event);
        // While BaseNDKHelper reports the soft keyboard open, keys skip native code and take
        // default handling.
        if(BaseNDKHelper.getSoftKeyboardState())
        {
            return super.onKeyDown(keyCode, event);
        }
        
        // Passes the key code and the first char of its Unicode value; a non-printing key such as
        // BACK has value 0, so the string holds the single char U+0000.
        boolean result = SMSAndroidOnKeyDown(event.getKeyCode(), Character.toString(Character.toChars(event.getUnicodeChar())[0]));
        
        if(result == true)
        {
            // Native code returned true, so the key is consumed and the superclass never sees it.
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        activityLog("onKeyUp " + event);
        // Same rule as onKeyDown, except native code gets only the key code.
        if(BaseNDKHelper.getSoftKeyboardState() == true)
        {
            return super.onKeyUp(keyCode, event);
        }
        else
        {
            boolean result = SMSAndroidOnKeyUp(event.getKeyCode());
            
            if(result == true)
            {
                return true;
            }
            else
            {
                return super.onKeyUp(keyCode, event);
            }
        }
    }
    
    @Override
    public void onBackPressed()
    {
        
        // The native helper gets the first say; true means it handled Back, and the activity is
        // not finished.
        if(mNDKHelper.onBackPressed() == true)
        {
            return;
        }
       
        super.onBackPressed();
    }
    
    @Override
    public void onNewIntent(Intent intent)
    {
        // The new intent goes only to Hive after the superclass.
        super.onNewIntent(intent);
        
        HiveActivity.onNewIntent(this, intent);
    }
    
    /**
     * Logs, for each signing certificate, the Base64 text of its SHA-1 digest ("SHA" names SHA-1
     * in the Java security API); any exception is silently ignored.
     */
    public void printHashKey()
    {
        try 
        {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for(Signature sig : info.signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sig.toByteArray());
                Log.d(TAG, "KEY: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } 
        catch(Exception e)
        {
        }
    }
   
    /**
     * Native entry points bound from the library loaded in the static initializer; calling one
     * whose symbol the library lacks throws UnsatisfiedLinkError.
     */
    public native static void SMSAndroidInit(String pkgName, AssetManager assets, int cores, String versionStr, String languageCode);
    public native static void SMSAndroidHasFocus(boolean hasFocus);
    public native static void SMSAndroidStop();
    public native static void SMSAndroidShutDown();
    public native static void SMSAndroidMute(boolean mute);
    public native static void SMSAndroidonStart();
    public native static void SMSAndroidonResume();
    public native static void SMSAndroidonPause();
    public native static void SMSAndroidonRestart();
    public native static void SMSAndroidonRestoreInstanceState(Bundle savedInstanceState);
    public native static void SMSAndroidonSaveInstanceState(Bundle savedInstanceState);
    public native static void SMSAndroidsurfaceChanged(SurfaceHolder holder, int format, int w, int h);
    public native static void SMSAndroidsurfaceRedrawNeeded(SurfaceHolder holder);
    public native static void SMSAndroidonCreate(final Bundle savedInstanceState);
    public native static boolean SMSAndroidOnKeyDown(int keyCode, String str);
    public native static boolean SMSAndroidOnKeyUp(int keyCode);
    public native static void SMSAndroidonLowMemory();
    public native static void SMSAndroidonActivityResult(int requestCode, int resultCode, Intent data);
    public native static int SMSAndroidGetOpenGLESVersion();
    public native static int SMSAndroidGetMSAASamples();

    /**
     * Returns the last state set by the lifecycle callbacks; DESTROYED before the first onCreate.
     */
    public static AppStatus getAppStatus()
    {
        return mAppStatus;
    }
}
