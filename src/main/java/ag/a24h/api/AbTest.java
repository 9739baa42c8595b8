package ag.a24h.api;

import ag.common.data.DataObject;
import ag.common.data.DataSource;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TreeMap;

/**
 * A/B tests of this device (GET ab_tests): each test puts the device in a group and may switch
 * features on.
 */
public class AbTest extends DataObject {
    private final static String TAG = AbTest.class.getSimpleName();

    private static AbTest[] tests = new AbTest[0];

    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("group")
    public String group;
    @SerializedName("features")
    public String[] features;

    @Override
    public long getId() {
        return id;
    }

    /** Loads the tests, then runs next (also when loading fails). */
    public static void start(final Runnable next) {
        DataSource.call(new String[]{"ab_tests"}, new Users.Parser<AbTest[]>(AbTest[].class, null) {
            @Override
            protected void onData(AbTest[] data) {
                tests = data == null ? new AbTest[0] : data;
                Log.i(TAG, "tests: " + tests.length);
                if (next != null)
                    next.run();
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "load error: " + code);
                if (next != null)
                    next.run();
            }
        }, null);
    }

    /** A feature switched on by one of the tests. */
    public static boolean useFuture(String feature) {
        for (AbTest test : tests)
            if (test.features != null)
                for (String f : test.features)
                    if (f != null && f.equals(feature))
                        return true;
        return false;
    }

    /** The groups as URL-encoded JSON {"test name":"group"}; "%7B%7D" without tests. */
    public static String getStatisticValue() {
        TreeMap<String, String> groups = new TreeMap<>();
        for (AbTest test : tests)
            if (test.name != null)
                groups.put(test.name, test.group == null ? "" : test.group);
        String json = new Gson().toJson(groups);
        try {
            return URLEncoder.encode(json, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "%7B%7D";
        }
    }
}
