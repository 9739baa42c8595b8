/*
 * Drives the self-update. checkUpdate first deletes a leftover APK named after the running build's
 * version, then asks the server for the current release and hands the parsed App to the loader.
 * update on that App downloads its file and stores the callback in a static field. onComplete then
 * compares the file's MD5 with the server value, launches the package installer on a match, and
 * reports the outcome through that callback. restartUpdate reopens the installer for the last
 * downloaded file.
 */
package ag.a24h.api.models;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.DownloadFileFromURL;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class App extends DataObject implements DownloadFileFromURL.Complete {

    private static final String TAG = "App";

    public interface AppLoader extends ResponseObject.LoaderResult {
        void onLoad(App app);
    }

    /**
     * Static, so a download result reaches the latest caller of update even though onComplete runs
     * on an App instance; a newer update call replaces it.
     */
    private static AppUpdate appUpdate;

    public interface AppUpdate {
        void onComplete(boolean succes);
    }

    /**
     * With no current activity, nothing is requested and the loader is never called. A response
     * that is not valid JSON reaches the loader as error 404 with a null message.
     */
    static
    public void checkUpdate( AppLoader loaderOne) {
        Context context = WinTools.getContext();
        // The name follows the "/<version>.apk" pattern that update uses, so a file downloaded for
        // this build's version is removed.
        clear( "/"+context.getResources().getInteger( R.integer.ver) + ".apk");

        Activity activity = WinTools.CurrentActivity();
        if( activity!=null) {
            DataSource.call(
                    new String[]{"appmanager", "apps", activity.getString( R.string.app_id), "current"},
                    new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String response) {
                            Gson gson = new Gson();
                            try {
                                App app = gson.fromJson(response, App.class);
                                if( loaderOne!=null) {
                                    loaderOne.onLoad( app);
                                }
                            } catch( JsonSyntaxException ex) {
                                if( loaderOne!=null) {
                                    loaderOne.onError( 404, null);
                                }
                            }
                        }

                        @Override
                        public void onError( int code, Message message) {
                            if( loaderOne!=null) {
                                loaderOne.onError( code, message);
                            }
                        }
                    },
                    null
            );
        }
    }

    /**
     * Picks a directory and deletes dir+version if it exists. Above API 23 this is the public
     * Downloads folder, created if missing. Otherwise it is the current activity's cache dir,
     * falling back to Downloads and then to "/tmp/". Example: "/120.apk" with Downloads at
     * "/sdcard/Download" deletes "/sdcard/Download/120.apk". Every exception, including one from a
     * missing activity, is only logged.
     */
    private static void clear( String version) {
        try {
            String root;
            String dir;
            if( Build.VERSION.SDK_INT>23) {
                root = ""+Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS);
                dir = root;
                Log.i( TAG, "DIRECTORY_DOWNLOADS:" + dir);
                File file = new File( dir);

                if( !file.exists()) {
                    Log.i( TAG, "Create DIRECTORY_DOWNLOADS:" + dir);

                    if( file.mkdir()) {
                        Log.i( TAG, "Create DIRECTORY_DOWNLOADS:" + dir + " ok");
                    }
                }
                Log.i( TAG, "DIRECTORY_DOWNLOADS:" + dir);

            } else {
                dir = String.valueOf( WinTools.CurrentActivity().getCacheDir());
                if( !new File( dir).isDirectory()) {
                    root = ""+Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS);
                    dir = root;
                    Log.i( TAG, "DIRECTORY_DOWNLOADS:" + dir);
                    File file = new File( dir);
                    if (!file.exists()) {
                        if (file.mkdir()) {
                            Log.i( TAG, "mkdir:" + dir);
                        }
                    }
                    if (!file.exists()) {
                        Log.e( TAG, "mkdirs:"+dir);

                        if( file.mkdirs()) {
                            Log.i(TAG, "mkdir:" + dir);
                        }

                        if ( !file.exists()) {
                            dir = "/tmp/";
                        }
                    }
                }
            }
            // The parameter is reused to hold the full path.
            version = dir + version;
            String oldFile = version;
            Log.i( TAG, "old file: "+oldFile);
            File file = new File( oldFile);
            if (file.exists()) {
                Log.i( TAG, "delete old:" + oldFile + "");
                if( file.delete()) {
                    Log.i( TAG, "delete old:" + oldFile + " ok");
                }
            }
        } catch( Exception ex) {
            Log.e( TAG, "Error: "+ex.getMessage());
        }
    }

    @SerializedName( "id")
    public int id;

    @SerializedName( "status")
    public String status;


    @SerializedName( "version")
    public int version;

    @SerializedName( "file")
    public String file;

    /**
     * Compared with the lowercase 32-digit hex text from calculateMD5, so only a lowercase value
     * can match.
     */
    @SerializedName( "md5")
    private String md5;


    /**
     * The "/<version>.apk" name matches what clear removes on a later start. The listener stored
     * here is the one onComplete reports to.
     */
    public void update( AppUpdate update) {
        App.appUpdate = update;

        DownloadFileFromURL bar = new DownloadFileFromURL();
        bar.setFileName("/"+version + ".apk");
        bar.setLoader( this);

        String url = file;
        // For these vendors the URL scheme is moved from http to https; a null file URL is passed
        // through unchanged.
        if( Vendor.isYandex() || Vendor.isSberValue()) {
            if( url!=null)
                url = url.replace("http://", "https://");
        }
        bar.execute( url);

        Log.i( TAG, "url:"+url);
    }


    /**
     * Set by onComplete to the last downloaded path, even when the download failed, and read by
     * restartUpdate.
     */
    protected String currentFileName;

    /**
     * Returns false with no context, with no download yet, or when FileProvider rejects the file;
     * otherwise it starts the installer and returns true. The MD5 is not checked again here.
     */
    public boolean restartUpdate() {
        Context thiz = WinTools.getContext();
        if( thiz != null) {
            if (currentFileName == null) {
                return false;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                File fileMC = new File(currentFileName);
                // The authority must match the provider declared for this package and the file
                // must lie under its configured paths; otherwise getUriForFile throws
                // IllegalArgumentException, which is caught below.
                Uri apkURI = FileProvider.getUriForFile(
                        WinTools.getContext(),
                        WinTools.getContext().getApplicationContext().getPackageName() + ".fileProvider", fileMC
                );
                Log.i(TAG, "apkURI:" + apkURI.toString());
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                int uid = Binder.getCallingUid(); /* Calling app's uid */
                String callingPackage = WinTools.getContext().getPackageManager().getNameForUid(uid);

                Log.i(TAG, "callingPackage:" + callingPackage);
                GlobalVar.GlobalVars().app().getApplicationContext().grantUriPermission(callingPackage, apkURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                GlobalVar.GlobalVars().app().startActivity(intent);
                return true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Streams the file through MD5 in 8 KB chunks and returns 32 lowercase hex digits. It returns
     * null when the algorithm or the file is unavailable. A read error becomes a RuntimeException,
     * which onComplete catches and treats as failure.
     */
    private String calculateMD5( String updateFile) {
        File file = new File( updateFile);

        if( file.setReadable( true, false) == false) Log.i( TAG,"setReadable:false");
        Log.i( TAG,"file size:"+file.length());

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance( "MD5");
        } catch( NoSuchAlgorithmException e) {
            Log.e( TAG,"Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream( file);
        } catch( FileNotFoundException e) {
            Log.e( TAG,"Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            // read returns -1 at end of file, which ends the loop.
            while(( read = is.read( buffer)) > 0) {
                digest.update( buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the value positive, but toString(16) drops leading zeros, so a digest
            // starting with byte 0x0a yields 31 digits. %32s left-pads with spaces, which the next
            // line turns into zeros, restoring "0a...".
            BigInteger bigInt = new BigInteger( 1, md5sum);
            String output = String.format( "%32s", bigInt.toString( 16));
            output = output.replace( ' ', '0');
            return output;
        } catch( IOException e) {
            throw new RuntimeException( "Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch( IOException e) {
                Log.e( TAG,"Exception on closing MD5 input stream", e);
            }
        }
    }

    /**
     * do-while(false) lets each failure leave through break with success false. success stays true
     * only through the break after the installer starts. A missing activity or any exception falls
     * through to the line that clears success. appUpdate, when set, gets the final value.
     */
    @Override
    public void onComplete( String updateFile, boolean success) {
        currentFileName = updateFile;
        Log.i( TAG, "download:"+updateFile);
        if( success) do{
            try {
                Log.i( TAG, "download size:" + updateFile.getBytes().length);

                String md5 = calculateMD5( updateFile);
                if (md5 == null || !md5.equals(this.md5)) {
                    Log.i( TAG, "MD5:error file: " + md5 + " source:" + this.md5);
                    success = false;
                    break;
                }

                Log.i( TAG, "MD5:OK");

                Intent promptInstall = new Intent( Intent.ACTION_VIEW);
                Activity activity = WinTools.CurrentActivity();
                if( activity!=null) {

                    if( Build.VERSION.SDK_INT>=24) {
                        File fileMC = new File(updateFile);
                        Uri apkURI = FileProvider.getUriForFile(
                                WinTools.getContext(),
                                WinTools.getContext().getApplicationContext().getPackageName() + ".fileProvider", fileMC
                        );
                        Log.i(TAG, "apkURI:" + apkURI.toString());
                        promptInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        promptInstall.setDataAndType(apkURI, "application/vnd.android.package-archive");
                        promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        int uid = Binder.getCallingUid(); /* Calling app's uid */
                        String callingPackage = WinTools.getContext().getPackageManager().getNameForUid(uid);
                        Log.i(TAG, "callingPackage:" + callingPackage);
                        GlobalVar.GlobalVars().app().getApplicationContext().grantUriPermission(callingPackage, apkURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        GlobalVar.GlobalVars().app().startActivity(promptInstall);
                    } else {
                        promptInstall.setDataAndType( Uri.fromFile( new File( updateFile)), "application/vnd.android.package-archive");
                        Log.i(TAG, "start:"+promptInstall.toString());
                        activity.startActivity( promptInstall);
                    }
                    activity.getIntent().setAction("CONTINUE_UPDATE");
                    // The no-argument Handler binds to the calling thread's looper. Ten seconds
                    // later the activity is finished, but only below API 26.
                    new Handler().postDelayed( () -> {
                        if ( Build.VERSION.SDK_INT < 26) {
                            activity.finish();
                        }
                    }, 10000);
                    break;
                }
            } catch( Exception ex){
                ex.printStackTrace();
            }
            success = false;
        } while (false);

        if( appUpdate!=null) {
            appUpdate.onComplete( success);
        }
    }
}
