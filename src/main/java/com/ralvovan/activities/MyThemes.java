/*
 * Hosts a WebView page loaded from the app's assets and bridges it to ConsumerService, a bound
 * service that finds peers and sends messages and files. Page scripts call the activity through
 * the "Android" JavaScript interface to pick photos or audio, trim or copy audio, and send data or
 * files. Results and service status go back to the page by calling its MessageFromPhone or
 * myCropImage.setImage functions through javascript: URLs. myWebView is static so the static
 * updateTextView can reach it; onDestroy sets it to null, after which updateTextView only logs.
 * File-transfer callbacks from the service are posted to the UI thread, where they update the list
 * of pending transaction ids.
 */
package com.ralvovan.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.ralvovan.mythemesservice.ConsumerService;
import com.ralvovan.ultilities.MessageSpace;
import com.ralvovan.ultilities.RealPathUtil;
import com.ralvovan.ultilities.Untilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ralvovan.com.mytheme.R;

/**
 * The activity is created from its layout, binds to the service in onCreate, and unbinds in
 * onDestroy.
 */
public class MyThemes extends Activity {

    /**
     * The same request code is passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static String TAG = "MyThemes";
    public static String ParentPath = "";
    /**
     * Starts as an a.jpg path under the external storage root and is replaced with the saved
     * image's path by receiverImageBase64.
     */
    private static String SRC_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +  "/a.jpg";
    private static String SRC_PATH_ROOT_AUDIO = Environment.getExternalStorageDirectory().getAbsolutePath();
    private AdView mAdView;
    private boolean mIsBound = false;
    private ConsumerService mConsumerService = null;
    /**
     * Static so updateTextView, which is static, can post messages to the page without an activity
     * instance.
     */
    static WebView myWebView;
    private long mFileSize;
    private Context mCtxt;
    private String mDirPath;
    private long currentTransId;
    /**
     * Ids are added by sendFile and removed by the FileAction callbacks, which always remove
     * currentTransId rather than an id passed to them.
     */
    private List<Long> mTransactions = new ArrayList<>();
    private Thread inputCatcher;
    
    ContextWrapper context = null;
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult; they are
     * separate from the permission request code because they arrive through a different callback.
     */
    final int SELECT_PHOTO = 1;
    final int SELECT_AUDIO = 2;
    public String output = "";
    public int sizeByte = 0;

    private Untilities mUntilities = new Untilities();
    /**
     * Set by saveAudioFileList and read later inside the runnable it posts to the UI thread.
     */
    String audioFileName = ""; 
    String audioAssetPath = "";
    
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_watch_design);

        context = this;

        myWebView = findViewById(R.id.mywatchwebview);

        //load design from asset.
        myWebView.loadUrl("file:///android_asset/mwds/index.html");
        
        //allow file:// pages to load from any origin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
        {
            myWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // evaluateJavascript exists only from KitKat on, so older releases run the same call as a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            myWebView.evaluateJavascript("enable();", null);
        } 
        else 
        {
            myWebView.loadUrl("javascript:enable();");
        }
		myWebView.getSettings().setJavaScriptEnabled(true);   	
		// Exposes the inner interface to page scripts as the global object Android.
		myWebView.addJavascriptInterface(new WebViewJavaScriptInterface(MyThemes.this), "Android");
        
       //start service and bind to service.
        Intent intent = new Intent(MyThemes.this, ConsumerService.class);
        // The result of bindService is kept so that onDestroy only unbinds when a bind succeeded.
        mIsBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        mCtxt = this.getApplicationContext();
        // If external storage is not mounted, finish() only schedules the close, so the rest of
        // onCreate still runs.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED ); 
        if(!sdCardExist) 
        {     
            finish();
        } 
        else 
        {
            // The folder sits under the external storage root; mkdirs returns false when it
            // already exists, and that result is not checked.
            mDirPath =  Environment.getExternalStorageDirectory() + File.separator + 
                    "FileTransferSenderService";

            new File(mDirPath).mkdirs();
        }

        Intent i = new Intent(MyThemes.this.getApplicationContext(), ConsumerService.class);
        mCtxt.bindService(i,  mConnection, BIND_AUTO_CREATE);
        
        // The system dialog appears only when the permission is not already granted.
        requestPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

        getAssestFoldePath();
        
        // Mobile Ads is initialized before the banner below is found and loaded.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        mAdView = findViewById(R.id.ad_view);

        openAddVer();
    }

    public void openAddVer()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Set an AdListener for the AdView.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when when the user is about to return
                // to the app after tapping on an ad.
            }
        });
    }

    public void getAssestFoldePath()
    {
        AssetManager assManager = this.getAssets();
        Log.d(TAG, "assest " + assManager.getLocales());
    }

    /**
     * Checks and requests the permission for this activity, and does nothing when it is already
     * granted.
     */
    void requestPermissions(Activity activity, String permissionName, int requestCode) {  
        if (ContextCompat.checkSelfPermission(this, permissionName)     
            != PackageManager.PERMISSION_GRANTED) {  
            ActivityCompat.requestPermissions(this,   
                new String[]{permissionName}, requestCode);  
        }  
    }

    @Override  
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults); 
        switch (requestCode) {  
        case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {  
            // A grant needs no action. On a denial the request is repeated only while the system
            // says a rationale should be shown, so a "don't ask again" answer does not start a
            // loop.
            if (grantResults.length > 0  
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {  
            } else {  
                // Permission Denied  
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,  
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {  
                    // Ask for storage permission again  
                    requestPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,  
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);  
                }
            }  
            break;  
        }   
        }  
    }

    // Handle the picked image or audio
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // The switch sends each picker result to its own branch by the request code passed to
        // startActivityForResult; cancelled picks (resultCode not RESULT_OK) are ignored.
        switch(requestCode) { 
            case SELECT_PHOTO:
                if(resultCode == RESULT_OK){  
                    Uri selectedImage = returnedIntent.getData();
                    // The picked image's content URI is passed as a single-quoted string literal
                    // inside the JavaScript call.
                    myWebView.loadUrl("javascript:myCropImage.setImage('" + selectedImage.toString() + "')");
                }
            break;

            case SELECT_AUDIO:
                if (resultCode == RESULT_OK) {
                    // RealPathUtil turns the content URI into a file path, and
                    // Untilities.createMessage wraps that path with the SET_AUDIO_PATH tag for the
                    // page.
                    final String realPathAudio =  RealPathUtil.getPath(this, returnedIntent.getData());
                    Log.d(TAG, "URI = " + realPathAudio);
                    File file = new File(realPathAudio);
                    Log.d(TAG,"lenght = " + file.length()); 

                    // pass the selected audio path to the web page
                    myWebView.loadUrl("javascript:MessageFromPhone('" + Untilities.createMessage(MessageSpace.SET_AUDIO_PATH,realPathAudio) + "')");
                }
            break;
        }
    }

    /**
     * Queries only the MediaStore DATA column for the URI and returns that column's value from the
     * first row; the finally block closes the cursor even when the query or the read throws.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try { 
          String[] proj = { MediaStore.Images.Media.DATA };
          cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
          int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
          cursor.moveToFirst();
          return cursor.getString(column_index);
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
    }

    @Override
    protected void onDestroy() {
        // Tells the peer the app is exiting while the service connection is still open.
        if (mConsumerService != null) {
            mConsumerService.sendData(MessageSpace.ANDROID_EXIT_APP); 
        }
        // Clearing and nulling the static WebView makes later updateTextView calls skip the page
        // and only log.
        if(myWebView != null)
        {
            myWebView.clearHistory();
            myWebView.clearCache(true);
            myWebView = null;
        }

        if (mIsBound && mConsumerService != null) {
            // Because myWebView is already null at this point, the disconnect message from
            // updateTextView is only logged.
            if (!mConsumerService.closeConnection()) {
                updateTextView(MessageSpace.SERVICE_DISCONNECTED);
            }
        }

        if (mIsBound) {
            // onCreate bound twice, once from the activity and once from the application context,
            // so both bindings are released here.
            unbindService(mConnection);
            mCtxt.unbindService(mConnection);
            mIsBound = false;
        }

        super.onDestroy();
    }

   @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's page history and closes the activity only when there is
        // nothing left to go back to; in both cases the event is consumed.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (myWebView.canGoBack()) {
                myWebView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The message is put inside a single-quoted JavaScript string and passed to the page's
     * MessageFromPhone function; it is logged whether or not the WebView exists.
     */
    public static void updateTextView(final String str) {
        if (myWebView != null) {
        	myWebView.loadUrl("javascript:MessageFromPhone('" + str + "')");
        }
        Log.d(TAG, str);
    }

    /**
     * Stores the bound service and registers the file callbacks when the connection is made, and
     * drops both the reference and the bound flag when the service process goes away.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's LocalBinder, so this works only when the service
            // runs in the same process.
            mConsumerService = ((ConsumerService.LocalBinder) service).getService();
            mConsumerService.registerFileAction(getFileAction());
            updateTextView(MessageSpace.SERVICE_CONNECTED);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mConsumerService = null;
            mIsBound = false;
            updateTextView(MessageSpace.SERVICE_DISCONNECTED);
        }
    };

    /**
     * Each callback posts its work to the UI thread. Error, completion and cancel-all all remove
     * the id of the most recent sendFile call; progress is only logged.
     */
    private ConsumerService.FileAction getFileAction() {
		return new ConsumerService.FileAction() {

            @Override
            public void onFileActionError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTransactions.remove(Long.valueOf(currentTransId));
                    }
                });
            }

            @Override
            public void onFileActionProgress(final long progress) {
                
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, progress + "");
                    }
                });
            }

            @Override
            public void onFileActionTransferComplete() {                

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTransactions.remove(Long.valueOf(currentTransId));
                    }
                });
            }

            @Override
            public void onFileActionCancelAllComplete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTransactions.remove(Long.valueOf(currentTransId));
                    }
                });
            }
        };
	}

    private boolean isSenderServiceBound() {
        return mConsumerService != null;
    }
    
    public class WebViewJavaScriptInterface {

        private Context context;

        /*Instantiate the interface and set the context */
        public WebViewJavaScriptInterface(Context c) {
            context = c;
        }
        
        //open the gallery to pick an image
        @JavascriptInterface
        public String choosePhoto() {
            // The picked image comes back through onActivityResult under SELECT_PHOTO; the
            // returned string is a constant.
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            return "test";
        }

        @JavascriptInterface
        public void makeToast(String message, boolean lengthLong) {
            Log.e(TAG, message);
        }

        @JavascriptInterface
        public void makeToastTest(String toast, boolean lengthLong) {
        	toast += " : ";
        }

        @JavascriptInterface
        public void connectToGear() {
            // Calls from the page before the service is connected return without doing anything.
            if (!mIsBound || mConsumerService == null) {
                return;
            }
            mConsumerService.findPeers();
        }

        @JavascriptInterface
        public void sendMessageToGear(String mess) {
            if (!mIsBound || mConsumerService == null) {
                return;
            }
            mConsumerService.sendData(mess);
        }

        @JavascriptInterface
        public String receiverImageBase64(String str) {

            // Untilities saves the base64 image as "background" and returns a path relative to the
            // external storage root; the absolute path is stored in SRC_PATH and returned to the
            // page.
            String savedPath =  mUntilities.savingImageFile(getBaseContext(),str,"background"); 
            if(savedPath != "")
            {
                SRC_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + savedPath;   
            }
             
            return Environment.getExternalStorageDirectory().getAbsolutePath() + savedPath;
        }

        @JavascriptInterface
        public void chooseAudio() {
            // Opens the system audio picker on the external MediaStore; the pick is handled under
            // SELECT_AUDIO.
            Intent audioPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(audioPickerIntent, SELECT_AUDIO);
        }

        @JavascriptInterface
        public void splitAudio(final String filename, final String path, String startTrimPercent, String endTrimPercent) {
            File file = new File(path);     
            sizeByte = (int) file.length();
            double startTrimPercentToDouble = Double.parseDouble(startTrimPercent)/100;
            double endTrimPercentToDouble = ((100 - Double.parseDouble(endTrimPercent)))/100;
            double startTrim =  sizeByte * startTrimPercentToDouble;
            double endTrim =  sizeByte * endTrimPercentToDouble;
            final int startByteInt = (int)startTrim;
            final int endByteInt = (int)endTrim;

            // cut the file off the UI thread, then report back on it
            Runnable splitTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        final String cutPath = mUntilities.splitAudio(filename,path, startByteInt,endByteInt);  
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateTextView(Untilities.createMessage(MessageSpace.RETURN_AUDIO_PATH,cutPath));
                            }
                        });

                    } catch ( FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            // The cut runs on a new thread, and its result is posted back with runOnUiThread
            // because updateTextView touches the WebView.
            new Thread(splitTask).start();
        }

        @JavascriptInterface
        public void saveAudioFileList(String filename,String assetPath)
        {

             audioFileName = filename; 
             audioAssetPath = assetPath;
             InputStream assest;
             try {
                // The asset path is relative to the mwds asset folder that holds the page. An open
                // failure is logged, and then no message is sent to the page.
                assest = getAssets().open("mwds/" + assetPath);

                runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        // The copy of the asset stream runs inside the UI-thread runnable, and its
                        // saved path is returned to the page under the RETURN_AUDIO_PATH tag.
                        String returnFilePath = mUntilities.saveAudioFile(audioFileName,assest);

                        updateTextView(Untilities.createMessage(MessageSpace.RETURN_AUDIO_PATH,returnFilePath));
                     }
                 });
                 

            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        @JavascriptInterface
         public void sendFile(String file_path) {

            File file = new File(file_path);   
            // The file's length is recorded in mFileSize before the send; File.length() gives 0
            // for a path that does not exist.
            mFileSize = file.length();

             if (isSenderServiceBound()) {
                 try {
                     // The service returns a transaction id; it is added to the pending list and
                     // becomes the id the FileAction callbacks remove. An IllegalArgumentException
                     // from the service is printed, and then nothing is recorded.
                     int transId = mConsumerService.sendFile(file_path);
                     mTransactions.add((long) transId);
                     currentTransId = transId;
                 } catch (IllegalArgumentException e) {
                     e.printStackTrace();
                 }
            }
        }

        @JavascriptInterface
        public void cancelAll() {
            if (isSenderServiceBound()) {
                // Cancels all transfers in the service; the list entry is removed later by
                // onFileActionCancelAllComplete.
                mConsumerService.cancelAllTransactions();
            }
        }

    }
}
