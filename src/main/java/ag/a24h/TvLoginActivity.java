package ag.a24h;

/**
 * The launcher activity of the TV build (LEANBACK_LAUNCHER and LAUNCHER). It is the login screen:
 * Login2Activity registers getClass() as the start activity, so restarts, deep links and the
 * launcher rows come back here.
 */
public class TvLoginActivity extends Login2Activity {
}
