/*
 * Keeps two in-memory caches keyed by content id: episode lists and the viewer's latest playback
 * record. Each entry stamps saveData when created and on every write. getEpisodes checks that
 * stamp against saveTime while getHistory does not, so history entries stay until init replaces
 * both maps.
 */
package ag.a24h.api.v3.tools;

import ag.a24h.api.models.History;
import ag.a24h.api.models.contents.Content;

import java.util.Date;
import java.util.HashMap;

public class ContentManger {
    private static final String TAG = ContentManger.class.getSimpleName();

    protected static class Episodes{
        public long saveData = 0;
        public Content [] contents;
        public Episodes() {
            update();
        }
        public void update(){
            saveData = System.currentTimeMillis();
        }
    }

    protected static class HistoryCache{
        public History history;
        public long saveData = 0;
        public HistoryCache() {
            update();
        }
        public void update(){
            saveData = System.currentTimeMillis();
        }
    }

    /**
     * 5 * 60 * 60 * 1000 = 18,000,000 ms.
     */
    final static long saveTime = 5 * 60 * 60 * 1000; // 5 часов

    protected static HashMap<Long, Episodes> episodesHashMap = new HashMap<>();
    protected static HashMap<Long, HistoryCache> historyCacheHashMap = new HashMap<>();

    public static void init(){
        episodesHashMap = new HashMap<>();
        historyCacheHashMap = new HashMap<>();
    }

    public static Content[] getEpisodes(long content_id){
        Episodes list = episodesHashMap.get(content_id);
        if (list != null){
            // A stale entry is not removed; it gives null until putEpisodes overwrites it and
            // renews the stamp.
            if (System.currentTimeMillis() - list.saveData  < saveTime)
                return list.contents;
        }
        return null;
    }

    public static void putEpisodes(long content_id, Content[] episodes){
        Episodes episodes2 = episodesHashMap.get(content_id);
        if (episodes2 == null){
            episodes2 = new Episodes();
            episodesHashMap.put(content_id, episodes2);
        }else {
            episodes2.update();
        }
        episodes2.contents = episodes;
    }

    /**
     * Does nothing when no content is current.
     */
    public static void savePlayBack(long seconds, long duration){
        if (Content.getCurrent() != null) {
            savePlayBack(Content.getCurrent().getId(), seconds, duration);
        }
    }
    public static void savePlayBack( long content_id, long seconds, long duration){
        HistoryCache history = historyCacheHashMap.get(content_id);
        if (history == null) {
            history = new HistoryCache();
            history.history = new History();
            historyCacheHashMap.put(content_id, history);
        }
        history.history.viewedAt = new Date();
        history.history.seconds = seconds;
        // Example: 1,800 of 3,600 seconds gives 50. With duration 0 the float division yields NaN
        // for 0 seconds, rounded to 0, or infinity otherwise, rounded to Integer.MAX_VALUE.
        history.history.watchPercentage = Math.round(
                seconds * 100.0f / duration );

        history.update();
    }

    /**
     * Returns the cached record whatever its age; null when none was saved.
     */
    public static History getHistory(long content_id){
        HistoryCache historyCache = historyCacheHashMap.get(content_id);
        if (historyCache != null) {
            return historyCache.history;
        }
        return null;
    }


}
