/*
 * Connects the app to Sber device services through static state that all callers share. init or
 * initMessage lazily creates one Messaging client and attaches a single listener. On first
 * creation it also starts collecting the assistant, user-setting and microphone-state flows.
 * Incoming payloads are parsed with Gson into a command and routed to the assistant, to GlobalVar
 * actions, or to the registered payment Callback. Payment requests are built by the formBuy
 * methods or by SberData and sent with sendAction, and their buy_success and buy_fail replies come
 * back through the same listener.
 */
package ag.common.wrapper;

import ag.a24h.a24hApplication;
import ag.a24h.api.models.sber.BuyParameters;
import ag.a24h.api.models.sber.CardInfo;
import ag.a24h.api.models.sber.OrderInfo;
import ag.a24h.api.models.sber.SberCommand;
import ag.a24h.api.models.sber.SberInvoice;
import ag.a24h.api.models.sber.SberMessage;
import ag.a24h.api.models.sber.ServerAction;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.flow.FlowCollector;

import ru.sberdevices.common.binderhelper.BinderHelperFactory2Impl;
import ru.sberdevices.common.coroutines.CoroutineDispatchers;
import ru.sberdevices.messaging.MessageId;
import ru.sberdevices.messaging.MessageName;
import ru.sberdevices.messaging.Messaging;
import ru.sberdevices.messaging.MessagingFactory;
import ru.sberdevices.messaging.Payload;
import ru.sberdevices.messaging.ServerActionMode;
import ru.sberdevices.messaging.StateLevel;
import ru.sberdevices.services.assistant.PublicAssistantFactory;
import ru.sberdevices.services.assistant.PublicAssistantLib;
import ru.sberdevices.services.mic.camera.state.MicCameraStateRepository;
import ru.sberdevices.services.mic.camera.state.MicCameraStateRepositoryFactory;
import ru.sberdevices.services.published.environment.info.EnvironmentInfoRepository;
import ru.sberdevices.services.published.environment.info.EnvironmentInfoRepositoryFactory;
import ru.sberdevices.services.published.environment.info.models.UserSettingsInfo;

public class SberWrapper {

    private static final String TAG = SberWrapper.class.getSimpleName();
    private static final int PERMISSION_REQUEST_CODE = 1001;

    /**
     * Created at most once, by init or initMessage, while it is null; sendAction skips sending if
     * it is still null.
     */
    public static Messaging messaging;
    /**
     * Held statically so the listener is built and added only once, even if another Messaging
     * instance is created later.
     */
    public static Messaging.Listener listener;
    /**
     * Set by initUserInfo; stays null if that setup throws, and then cancelAssisten does nothing.
     */
    static PublicAssistantLib assistantLib;
    /**
     * Set by initMic; micState needs it to have been set first.
     */
    protected static MicCameraStateRepository micCameraStateRepository;

    /**
     * Lazily creates the shared Messaging client; once it exists, repeated calls do nothing.
     */
    static void init() {
        if (messaging == null)
            messaging = initMessage();
    }

    /**
     * Builds the client from the application context, attaches the listener the first time, then
     * starts the user-info and microphone subscriptions. A RuntimeException from those
     * subscriptions is only printed, so the client is still returned and assigned. Because
     * initUserInfo runs first, a failure there also skips initMic.
     */
    private static Messaging initMessage() {
        Log.i(TAG, "initMessage");
        Messaging messaging = MessagingFactory.create(a24hApplication.getSelf());
        if (listener == null) {
            listener = initListener();
            messaging.addListener(listener);
        }

        try {
            initUserInfo();
            initMic();
        } catch (RuntimeException ignore) {
            ignore.printStackTrace();
        }
        return messaging;
    }

    public static void micState(boolean enabled) {
        Log.i(TAG, "micState: "+ enabled);
        micCameraStateRepository.setMicEnabled(enabled);
    }

    /**
     * Creates the microphone/camera state repository and subscribes to its mic-state flow; each
     * emitted state is only logged.
     */
    private static void initMic() {
        micCameraStateRepository = new MicCameraStateRepositoryFactory(a24hApplication.getSelf(), CoroutineDispatchers.Default).create();
        Log.i(TAG, "micCameraStateRepository getVersion:" + micCameraStateRepository.getVersion());

        // The Continuation passed here has an empty context and an empty resumeWith, so this class
        // never observes the end or failure of the collection.
        micCameraStateRepository.getMicState().collect((micState, continuation) -> {
            Log.i(TAG, "state: "+micState.toString());
            return null;
        }, new Continuation<Unit>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object o) {
            }
        });
    }


    /**
     * Asks the assistant to stop its current speech; called by the "cancel" command and once
     * during initUserInfo.
     */
    public static void cancelAssisten() {
        if (assistantLib != null) {
            assistantLib.cancelAssistantSpeech("");
        }
    }


    /**
     * Updated each time the environment user-settings flow emits; false until the first emission.
     */
    public static boolean isChildModeEnabled;

    /**
     * Creates the public assistant client, stops any ongoing assistant speech, then subscribes to
     * user-settings info from the environment repository.
     */
    private static void initUserInfo() {
        assistantLib = new PublicAssistantFactory(a24hApplication.getSelf(), CoroutineDispatchers.Default, new BinderHelperFactory2Impl()).create();
        Log.i(TAG, "getVersion:" + assistantLib.getVersion());
        assistantLib.cancelAssistantSpeech("");
        EnvironmentInfoRepository repository = new EnvironmentInfoRepositoryFactory(a24hApplication.getSelf(),
                CoroutineDispatchers.Default,
                new BinderHelperFactory2Impl()
        ).create();
        Log.i(TAG, "EnvironmentInfoRepository getVersion:" + repository.getVersion());
        repository.getUserSettingsInfo().collect(new FlowCollector<UserSettingsInfo>() {
            @Override
            public Object emit(UserSettingsInfo tokenModel, Continuation<? super Unit> continuation) {
                // Copies the child-mode flag into the static field and into a "sber_child"
                // GlobalVar action, sent as 1 when enabled and 0 otherwise; for example, an
                // emission with child mode on yields action("sber_child", 1).
                isChildModeEnabled = tokenModel.isChildModeEnabled();
                Log.i(TAG, "isChildModeEnabled: " + isChildModeEnabled);
                GlobalVar.GlobalVars().action("sber_child", isChildModeEnabled?1:0);
                return null;
            }
        }, new Continuation<Unit>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object o) {
            }
        });


    }



    /**
     * Инициализация
     */
    protected static Callback callback;

    /**
     * Ensures the client exists, then registers the payment callback; a later call replaces the
     * previous one, so only one receiver gets buy results.
     */
    public static void initMessage(Callback callback_) {
        if (messaging == null)
            messaging = initMessage();
        callback = callback_;
    }

    /**
     * Returns the existing listener if there is one, otherwise builds it; navigation commands and
     * errors are only logged.
     */
    private static Messaging.Listener initListener() {
        if (listener == null) {
            Log.i(TAG, "initListener");
            listener = new Messaging.Listener() {
                @Override
                public void onNavigationCommand(Payload payload) {
                    Log.i(TAG, "onNavigationCommand:>>");
                    Log.i(TAG, "onNavigationCommand: payload: " + payload.getData());
                }

                @Override
                public void onMessage(MessageId messageId, Payload payload) {

                    Log.i(TAG, "onMessage:>>");

                    Log.i(TAG, "MessageId: " + messageId.getValue() + " payload: " + payload.getData());
                    // Every payload is first read as a SberCommand; when its command is null it is
                    // re-read as a plain SberMessage and only logged, so no action follows.
                    SberCommand sc = (new Gson()).fromJson(payload.getData(), SberCommand.class);
                    Log.i(TAG, "MessageId: " + messageId.getValue() + " >command: " + sc.command);
                    CallbackData data = null;
                    if (sc.command == null) {
                        SberMessage message = (new Gson()).fromJson(payload.getData(), SberMessage.class);
                        Log.i(TAG, " message:" + message.message + " type:" + message.type);
                    } else
                        switch (sc.command) {

                            case "cancel":
                                cancelAssisten();
                                break;
                            case "search":
                                Log.i(TAG, "search: " + sc.data);
                                break;
                            case "settings":
                                GlobalVar.GlobalVars().action("showSettings", 0);
                                break;
                            // The payload is parsed again as CallbackData for the callback; if
                            // that parse fails, the callback receives null. The "sber_pay" action
                            // is raised with the parsed command whether or not a callback is
                            // registered.
                            case "buy_success":
                                if (callback != null) {
                                    try {
                                        data = new Gson().fromJson(payload.getData(), CallbackData.class);
                                    } catch (JsonSyntaxException e) {
                                        e.printStackTrace();
                                    }

                                    if (callback != null)
                                        callback.onSuccess(data);
                                }
                                GlobalVar.GlobalVars().action("sber_pay", 0, sc);
                                break;
                            // Unlike buy_success, the payload is parsed even when no callback is
                            // registered; any callback receives the possibly-null data, and
                            // "sber_stop" is always raised.
                            case "buy_fail":
                                try {
                                    data = new Gson().fromJson(payload.getData(), CallbackData.class);
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                }

                                if (callback != null)
                                    callback.onFail(data);
                                GlobalVar.GlobalVars().action("sber_stop", 0, sc);
                                break;
                            // Commands not listed above are ignored.
                            default:
                                break;

                        }
                }

                @Override
                public void onError(MessageId messageId, Throwable throwable) {
                    Log.i(TAG, "MessageId:" + messageId.getValue() + "throwable: " + throwable.getMessage());
                }
            };
        }

        return listener;
    }

    /**
     * Computes the answer once and caches it in the isSber field. A manufacturer containing
     * SBERBOX, SberDevice, SATELLITE, TV_HUAWEI or TIME counts, as does a model containing
     * SaluteTV. For example, the manufacturer string "SberDevices" contains SberDevice and yields
     * true.
     */
    public static boolean isSber() {

        if (isSber == null) {
            isSber = false;
            String name = Vendor.getManufactory();
            Log.i(TAG, "getManufactory: " + name);
            if (name.contains("SBERBOX") || name.contains("SberDevice") || name.contains("SATELLITE"))
                isSber = true;
            if (name.contains("TV_HUAWEI"))
                isSber = true;
            if (name.contains("TIME"))
                isSber = true;
            if (Vendor.getModel().contains("SaluteTV"))
                isSber = true;
            Log.i(TAG, "getManufactory: " + name);
            Log.i(TAG, "isSber: " + isSber);
        }
        return isSber;
    }


    /**
     * Requests are made only on API 23 and above, where runtime permissions exist; the result
     * reaches the activity's onRequestPermissionsResult with request code 1001.
     */
    public static void requestPermissions(Activity activity) {
        Log.i(TAG, "requestPermissions");
             // Request the camera and computer vision permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{
                    Manifest.permission.CAMERA,
                    "ru.sberdevices.permission.COMPUTER_VISION_SENSITIVE"
            }, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Payment
     */

    public static final String PAYLIB_SERVICE_ID = "72";
    public static final String PAYLIB_ITEM_CODE = "ag.tv.a24h";
    public static final String PAYLIB_ORGANISATION = "OOO Example Media";

    /**
     * Calls init first so the client exists, then sends the payload as a server action at state
     * level ALL in foreground mode. A NullPointerException from the send, and NoSuchMethodError or
     * NoSuchFieldError, are printed instead of thrown, so callers never see a send failure.
     */
    public static void sendAction(Payload payload) {
        try {
            init();
            Log.i(TAG, "data: " + (new Gson()).toJson(payload));

            if (messaging != null) {

                try {
                    messaging.sendAction(MessageName.SERVER_ACTION, payload, StateLevel.ALL, ServerActionMode.FOREGROUND);
                } catch (NullPointerException ets) {

                    ets.printStackTrace();

                }

            }
        } catch (NoSuchMethodError | NoSuchFieldError not) {
            not.printStackTrace();
        }

    }

    /**
     * Wraps the invoice id in a ServerAction with action id ACTION_FROM_NATIVE_APP and serializes
     * it with Gson into a Payload ready for sendAction.
     */
    public static Payload formBuyServerActionPayloadInvoice(int invoiceID) {
        Gson gson = new Gson();
        return new Payload(gson.toJson(new ServerAction("ACTION_FROM_NATIVE_APP",new SberInvoice(invoiceID))));
    }

    /**
     * Same as the invoice variant, but the server action carries card and order details instead of
     * an invoice id.
     */
    public static Payload formBuyServerActionPayload(CardInfo cardInfo, OrderInfo orderInfo) {
        Gson gson = new Gson();
        return new Payload(gson.toJson(new ServerAction("ACTION_FROM_NATIVE_APP", new BuyParameters(cardInfo, orderInfo))));
    }

    /**
     * Cache for isSber: null until the first call, then true or false for the rest of the process.
     */
    private static Boolean isSber;

    /**
     * Classes
     */

    public static class SberData extends JObject {

        /**
         * Invoice-id parameter object; Gson writes its field as invoice_id, and getId returns the
         * same value.
         */
        public static class Parameters extends JObject {

            @SerializedName("invoice_id")
            protected long invoiceID;

            @Override
            public long getId() {
                return invoiceID;
            }

            public Parameters(long invoice_id) {
                invoiceID = invoice_id;
            }
        }

        /**
         * Serialized as action_id; set to ACTION_FROM_NATIVE_APP when the object is built from an
         * invoice id.
         */
        @SerializedName("action_id")
        protected String actionID;

        /**
         * Free-form parameters that Gson writes as a nested JSON object.
         */
        @SerializedName("parameters")
        public HashMap<String, Object> parameters = new HashMap<>();

        /**
         * For id 42 the serialized form carries action_id ACTION_FROM_NATIVE_APP and a parameters
         * object holding invoice_id 42.
         */
        public SberData(long id) {
            actionID = "ACTION_FROM_NATIVE_APP";
            parameters.put("invoice_id", id);
        }

        /**
         * Leaves parameters as an empty map, which Gson writes as an empty object.
         */
        public SberData(String actionID) {

            this.actionID = actionID;
        }

        /**
         * The payload body is this object's own JSON, because toString is overridden to serialize
         * with Gson.
         */
        public Payload payload() {
            return new Payload(this.toString());
        }

        @Override
        public String toString() {
            return (new Gson()).toJson(this);
        }

        /**
         * Always 0; unlike Parameters, this object exposes no id of its own.
         */
        @Override
        public long getId() {
            return 0;
        }

    }

    /**
     * Gson target for buy_success and buy_fail payloads: it reads command and invoice_id, and a
     * missing invoice_id leaves getId returning 0.
     */
    public static class CallbackData extends JObject {
        @SerializedName("command")
        protected String command;
        @SerializedName("invoice_id")
        protected long invoiceID;


        @Override
        public long getId() {
            return invoiceID;
        }

    }

    /**
     * Receives payment results from the listener; either method may be passed null when the
     * payload cannot be parsed as CallbackData.
     */
    public interface Callback {
        void onSuccess(CallbackData data);
        void onFail(CallbackData data);
    }

}
