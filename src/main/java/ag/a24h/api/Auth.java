package ag.a24h.api;

import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Login, one-time codes and device authorisation (auth/...). The access token of the last
 * successful call is kept in HTTPTransport and in the "token" preference.
 */
public class Auth {
    private final static String TAG = Auth.class.getSimpleName();

    private static Token currentToken = null;

    /** How the account is entered: by phone and SMS code, or by login and code. */
    public enum AuthType {
        phone,
        login
    }

    public static class Token extends DataObject {
        @SerializedName("access_token")
        public String access_token;
        @SerializedName("device")
        public Device device;
    }

    public interface accessToken extends ResponseObject.LoaderResult {
        void onLoad(Token token);
    }

    public static AuthType getAuthType() {
        Users.Provider provider = Users.Provider.getCurrent();
        if (provider == null && Users.network != null)
            provider = Users.network.provider;
        if (provider != null && "login".equals(provider.authType))
            return AuthType.login;
        return AuthType.phone;
    }

    public static boolean isAuth() {
        Token token = getCurrentToken();
        return token != null && token.access_token != null && !token.access_token.isEmpty();
    }

    /** Sets the transport token and stores it (null or "" clears both). */
    public static void setToken(String token) {
        HTTPTransport.setToken(token);
        GlobalVar.GlobalVars().setPrefStr("token", token == null ? "" : token);
        if (token == null || token.isEmpty())
            currentToken = null;
    }

    public static void setCurrentToken(Token token) {
        currentToken = token;
        setToken(token == null ? null : token.access_token);
        currentToken = token;
    }

    /** The token of this session, or the stored one after a restart. */
    public static Token getCurrentToken() {
        if (currentToken == null) {
            String stored = GlobalVar.GlobalVars().getPrefStr("token", "");
            if (stored != null && !stored.isEmpty()) {
                currentToken = new Token();
                currentToken.access_token = stored;
                HTTPTransport.setToken(stored);
            }
        }
        return currentToken;
    }

    /** Pushes the device settings (parental duration and others) after a local change. */
    public static void updateSettings() {
        if (Device.device != null)
            Device.device.updateSettingsSave(null);
    }

    /** Posts to auth/<method>; a token in the answer becomes the current one. */
    private static void auth(String method, HashMap<String, Object> data, final accessToken loader) {
        DataSource.post(new String[]{"auth", method}, new Users.Parser<Token>(Token.class, loader) {
            @Override
            protected void onData(Token token) {
                if (token != null && token.access_token != null && !token.access_token.isEmpty())
                    setCurrentToken(token);
                Log.i(TAG, method + ": " + (token != null && token.access_token != null));
                if (loader != null)
                    loader.onLoad(token);
            }
        }, data);
    }

    /** POST auth/login {login, password}. */
    public static void login(String login, String password, accessToken loader) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("login", login);
        data.put("password", password);
        auth("login", data, loader);
    }

    /** POST auth/login {login, code}: the phone (or account login) and the one-time code. */
    public static void loginAll(String login, String code, accessToken loader) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("login", login);
        data.put("code", code);
        auth("login", data, loader);
    }

    /** POST auth/otps {phone}: asks the server to send a one-time code. */
    public static void otps(String phone, ResponseObject.LoaderAll loader) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("phone", phone);
        DataSource.post(new String[]{"auth", "otps"}, loader, data);
    }

    /**
     * POST auth/auto: the provider recognises the subscriber by network. Without automatic auth
     * on the network the loader gets code -100 at once.
     */
    public static void autoAuth(accessToken loader) {
        if (!Users.Network.isAutoAuth()) {
            if (loader != null)
                loader.onError(-100, new Message(new Message.Error("auto auth is off")));
            return;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("serial", Device.getUniqueID());
        auth("auto", data, loader);
    }

    /** POST auth/device {device_id}: the token of a registered device, with that device. */
    public static void device(String deviceId, accessToken loader) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("device_id", deviceId);
        auth("device", data, loader);
    }
}
