/*
 * Tracks per-URL visit indexes and per-page event counts in a static map shared by all instances,
 * plus a per-instance global event counter. A page first created with index 0 auto-increments on
 * each page(url, 0) visit, while one created with a nonzero index keeps the index it was given.
 * Each visit clears that page's event counts, so event and eventExist count only since the last
 * visit.
 */
package ag.counters.metrics;

import android.util.Log;

import java.util.HashMap;

/**
 * Counts page views and events per page
 */
public class MetricsCounter {
    private static final String TAG = "MetricsCounter";

    HashMap<String, Long> events = new HashMap<>();
    /**
     * The first call for an event returns 0, and later calls return 1, 2 and so on.
     */
    public long globalEvent(final String event){
        Long count = events.get(event);
        if (count == null) count = 0L;
        else count++;

        events.put(event, count);
        return count;
    }


    static HashMap<String, MetricsPage> metricsPageHashMap = new HashMap<>();

	/**
	 * Passing a nonzero index overwrites the stored index of an existing page, but that page's
	 * auto-increment mode stays as it was created.
	 */
	private MetricsPage getPage(String url, long index){
        MetricsPage metricsPage = metricsPageHashMap.get(url);

        if (metricsPage == null) {
            if (index == 0)
                metricsPage = new MetricsPage();
            else metricsPage = new MetricsPage(index);
            metricsPageHashMap.put(url, metricsPage);
        }else if (index != 0) metricsPage.setIndex(index);
        return metricsPage;
    }

    public long page(String url, long index){
        MetricsPage metricsPage = getPage(url, index);
        // For a new URL, page(url,0) returns 1 and the next call returns 2; page(url,7) stores 7
        // and returns it.
        if (index == 0) return metricsPage.addIndex();
        else return metricsPage.getIndex();
    }

    public long pageBack(String url){
        // Does not advance the index; an unseen URL is created and returns 0.
        MetricsPage metricsPage = getPage(url, 0);

        return metricsPage.getIndex();

    }

    public Long event(String url, final String event){
        MetricsPage metricsPage = getPage(url, 0);
        return metricsPage.addEvent(event);
    }

    public Long eventExist(String url, String event){
        MetricsPage metricsPage = getPage(url, 0);

        // Returns null when the event has not been counted since the page's last visit.
        return metricsPage.getEvent(event);
    }

    public static class MetricsPage{
        private long index;
        boolean isIndex;
        HashMap<String, Long> events = new HashMap<>();

        public void setIndex(long index) {
            this.index = index;
        }

        public MetricsPage() {
            this(0L);
            isIndex = true;
        }

        public MetricsPage(long index) {
            this.index = index;
            isIndex = false;
        }

        public long getIndex() {
            return index;
        }

        public long addIndex() {
            // Events are cleared on every visit, even for a page whose index does not increment.
            events = new HashMap<>();
            if (isIndex) index++;
            else Log.e(TAG, "indexNowIndex");
            return index;
        }

        public Long getEvent(String event){
            return events.get(event);
        }

        public long addEvent(final String event){
            Long count = getEvent(event);
            if (count == null) {
                count = 0L;
            }
            // The first call returns 1, unlike globalEvent, which starts at 0.
            events.put(event, ++count);
            return count;
        }
    }
}
