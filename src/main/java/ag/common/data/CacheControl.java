/*
 * Caches strings with an expiry, grouped by a head name and a key, and keeps them across restarts
 * in one JSON preference. Static put, get, putKeys and getKeys find or create the CacheControl for
 * a head. That instance stores entries in the shared CacheStorage under "head_key", and expired
 * entries are dropped on read with the change written back.
 */
package ag.common.data;

import ag.a24h.R;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.GenericSignatureFormatError;
import java.util.HashMap;

public class CacheControl {
  private final static String TAG = CacheControl.class.getSimpleName();
  /**
   * The head this instance stores under; it prefixes every key in the shared storage.
   */
  private final String own;
  private final CacheStorage cacheStorage;
  /**
   * There is one CacheControl per head. All share one CacheStorage, which loads the whole
   * persisted map when first constructed and writes its whole copy back on every change.
   */
  private final static HashMap<String, CacheControl> selfs =new HashMap<>();
  /**
   * Created by the first CacheControl constructor and reused by all later ones.
   */
  private static CacheStorage sharedStorage;

  public CacheControl(String own){
    this.own =own;
    if (sharedStorage == null)
      sharedStorage = new CacheStorage();
    cacheStorage = sharedStorage;

  }

  /**
   * Lazily creates and remembers one CacheControl per head, so repeated calls for a head reuse the
   * same instance.
   */
  private static CacheControl init(String head){

    if(selfs.get(head)==null)
      selfs.put(head,new CacheControl(head));

    return selfs.get(head);
  }


  static void putKeys(String head, String[]keys,String str, long cacheTimeLocal){
    String key = CacheControl.implode("\\",keys);
    put(head, key,str,cacheTimeLocal);
  }

  static void put(String head, String key,String str, long cacheTimeLocal){
    CacheControl.init(head).save(key,str, cacheTimeLocal);
  }
  static String get(String head,String key){
    String ret = CacheControl.init(head).load(key);
    Log.i(TAG,"get: "+head+" key: "+key+" value: "+ret);
    return ret;
  }

  /**
   * Joins the parts with the separator, skipping every part but the last that is empty or only
   * spaces and trimming the last; with a backslash separator, "a", " ", "b " gives a\b. data must
   * hold at least one element.
   */
  public  static String implode(String separator, String... data) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i <data.length - 1; i++) {
      if(!data[i].matches(" *")) {
        sb.append(data[i]);
        sb.append(separator);
      }
    }
    sb.append(data[data.length - 1].trim());
    return sb.toString();
  }

  static String getKeys(String head, String[]keys){
    String key = implode("\\",keys);
    return CacheControl.get(head,key);
  }
  public void save(String key,String str, long cacheTimeLocal){
    CacheData cd = new CacheData(key,str,cacheTimeLocal);
    cacheStorage.save(own,cd);
  }
  public String load(String key){
    CacheData cd  = cacheStorage.load(own,key);
    return cd==null?null: cd.data;
  }

  static class CacheStorage {


    private final String CACHE_KEY = "CACHE_KEY_DATA";
    private HashMap<String,CacheData> allDAta = new HashMap<>();
    /**
     * Default lifetime in milliseconds for entries saved with a zero lifetime.
     */
    private final long cacheTime;

    CacheStorage() {
      long time;
      try {
        // Read from a resource; when the context or resource is unavailable it falls back to 10
        // minutes (10 × 60 × 1000 = 600000 ms).
        time = WinTools.getContext().getResources().getInteger(R.integer.cahce_ttl);
      }catch (RuntimeException e){
        e.printStackTrace();
        time =10L*60*1000;
      }

      cacheTime = time;
      loadData();
    }

    private String getKey(String head, String  key){
      return head+"_"+key;
    }

    private void loadData(){
      String str = GlobalVar.GlobalVars().getPrefStr(CACHE_KEY);
      // An empty preference leaves the empty map; unreadable JSON is discarded and replaced by an
      // empty map, so old entries are lost and construction still completes.
      if (!str.isEmpty())
        try {
          Gson gson = new Gson();
          allDAta = gson.fromJson(str, new TypeToken<HashMap<String, CacheData>>() { }.getType());
          Log.i(TAG,"ALL DATA load:"+allDAta.size());
        } catch (IllegalStateException |JsonSyntaxException |ClassCastException| OutOfMemoryError | NoClassDefFoundError | VerifyError | GenericSignatureFormatError  | AbstractMethodError  |
          NullPointerException | IllegalArgumentException e) {
          e.printStackTrace();
          allDAta = new HashMap<>();
          Log.i(TAG,"ALL DATA load error:"+e.getMessage(),e);
        }
    }
    /**
     * Serializes the whole map on each call; on memory or class-loading errors the save is skipped
     * and the activity is asked to free memory.
     */
    private void updateSave(){
      try {
        Gson gson = new Gson();
        GlobalVar.GlobalVars().setPrefStr(CACHE_KEY, gson.toJson(allDAta));
      }catch (OutOfMemoryError |NoClassDefFoundError| NoSuchFieldError | GenericSignatureFormatError | NoSuchMethodError e) {
        if(WinTools.getActivity()!=null)
          WinTools.getActivity().freeMemory();
        Log.i(TAG,"message:"+e.getMessage());
      }
    }

    void save(String head, CacheData cd){
      allDAta.put(getKey(head,cd.key),cd);
      updateSave();
    }

    CacheData load(String head, String key){
      try {
        CacheData data = allDAta.get(getKey(head, key));
        if (data != null) {
          // A zero lifetime takes the default and keeps it on the entry. Example: with a default
          // of 600000 ms and an entry saved at t, a read at t+700000 finds 700000 ≥ 600000, so it
          // removes the entry, saves the map and returns null.
          if (data.timeToLive == 0) data.timeToLive = cacheTime;
          if (System.currentTimeMillis() - data.saveTime < data.timeToLive) {
              Log.i(TAG,"cache remain time: "+(System.currentTimeMillis() - data.saveTime)/1000+" cacheTimeLocal:"+data.timeToLive/1000);
              return data;
          } else {
              Log.i(TAG,"Skip time: "+(System.currentTimeMillis() - data.saveTime));
              allDAta.remove(getKey(head, key));
              updateSave();
          }
        }
      }catch (ClassCastException e){
        e.printStackTrace();
      }
      return null;
    }

  }
  public static class CacheData extends DataObject{

    String key;
    String data;
    long saveTime;
    long timeToLive;

    /**
     * The save time is stamped here, so the lifetime counts from the latest save and overwriting
     * the same key restarts it.
     */
    CacheData(String key, String data, long cacheTimeLocal){
      this.key  = key;
      this.data = data;
      this.saveTime = System.currentTimeMillis();
      this.timeToLive=cacheTimeLocal;
    }
  }

}
