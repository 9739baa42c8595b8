/*
 * Deletes files under the app's cache directory. clearCache gets the cache path from the app
 * context and passes it to cacheDir, which deletes plain files at that level and descends only
 * into the two named image-cache folders. cacheDirSub deletes every plain file in such a folder
 * and passes each nested directory back to cacheDir, so deeper levels again enter only those two
 * names. Directories themselves are never deleted, only the files inside the visited ones.
 */
package ag.system;

import ag.common.tools.WinTools;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class CacheManager {
    private final static String TAG = CacheManager.class.getSimpleName();

    public static void cacheDir(String path){
        try {
            File dir = new File(path);
            if (dir.exists()) {
                String[] files = dir.list();
                if (files != null)
                    for (String f : files) {
                        Log.i(TAG, "**************** File " + path + "/" + f);
                        File file = new File(path + "/" + f);
                        if (file.isDirectory()) {
                            // Any other subdirectory is skipped with its contents kept, e.g. a
                            // folder named "http" stays as it is.
                            if ("picasso-cache".equals(f) || "image_manager_disk_cache".equals(f))
                                cacheDirSub(file.getPath());
                            continue;
                        }
                        // A failed delete is only logged, and the loop goes on to the next entry.
                        boolean del = file.delete();
                        if (!del)
                            Log.i(TAG, "**************** File " + path + "/" + f + " -- warning delete");
                    }
            }
        }
        catch (NoSuchMethodError | NoSuchFieldError | StackOverflowError e){
            // Very deep nesting, recursing back and forth between cacheDir and cacheDirSub, can
            // end in StackOverflowError; it is only printed, and the cleanup stops at that point.
            e.printStackTrace();
        }
    }
    public static void cacheDirSub(String path){
        try {
            File dir = new File(path); //Это путь к директории
            if (dir.exists()) {
                String[] files = dir.list();
                if (files != null)
                    for (String f : files) {
                        Log.i(TAG, "**************** File " + path + "/" + f);
                        File file = new File(path + "/" + f);
                        if (file.isDirectory()) {
                            // Nested directories go back through cacheDir, which applies the
                            // two-name filter again at the next level.
                            cacheDir(file.getPath());
                            continue;
                        }
                        boolean del = file.delete();
                        if (!del) Log.i(TAG, "**************** File " + path + "/" + f + " -- warning delete");
                    }
            }
        }
        catch (NoSuchMethodError | NoSuchFieldError | StackOverflowError e){
            e.printStackTrace();
        }
    }

    public static void clearCache() {
        try {
            Context m_context = WinTools.getContext();
            File cacheDir = m_context.getCacheDir();
            cacheDir(cacheDir.getPath());
        }
        catch (RuntimeException e){
            // A null context from getContext gives a NullPointerException, a RuntimeException, so
            // it lands here and nothing is deleted.
            e.printStackTrace();
        }
    }


}
