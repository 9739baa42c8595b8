package ag.a24h;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Shadows;

import ag.a24h._leanback.playback.players.PlayerSelector;

/**
 * The application under Robolectric (found by its name "Test" + the manifest's application class): as a device
 * does, it creates the content providers that the manifest declares (Picasso's gives Picasso.get() its context)
 * before the application's onCreate; Robolectric's host leaves them out. A TV has no touch screen, so its windows
 * start out of touch mode and views take the focus from code. Robolectric ends each test with onTerminate: the
 * player goes then, as with the app's process, so that no stream of one test plays on, and fails, in the next.
 */
public class Testa24hApplication extends a24hApplication {
    @Override
    public void onCreate() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers != null)
                for (ProviderInfo provider : info.providers)
                    ((ContentProvider) Class.forName(provider.name).getDeclaredConstructor().newInstance()).attachInfo(this, provider);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        PlayerSelector selector = PlayerSelector.getPlayerSelector();
        if (selector != null)
            selector.stop();
        Shadows.shadowOf(Looper.getMainLooper()).idle(); // the player's removal, which releases it
        super.onTerminate();
    }
}
