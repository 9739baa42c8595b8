/*
 * Builds the settings information list. Its label and value rows cover support contact, account,
 * device, stream type, provider, IP address, app version, optional DRM status and API statistics.
 * getList creates the rows once and caches them in a static array, so later calls return the same
 * rows even after user or network data change. Each row's id is its index at creation. version
 * adds an A/B test suffix to the build version, and current and isSelect treat the first row as
 * the selected one.
 */
package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.a24h.api.AbTest;
import ag.a24h.api.Device;
import ag.a24h.api.Users;
import ag.a24h.api.drm.DRMConfig;
import ag.a24h.api.models.Stream;
import ag.common.data.HTTPStat;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Класс демонстрирует вывод какой - ту сведении о машине
 * */
public class Info extends Name {

    public String getValue() {
        return value;
    }

    /**
     * Serialized under the key Value, unlike the lowercase keys in Name.
     */
    @SerializedName("Value")
    private final String value;

    private Info(int id, String name, String value){
        super(id, name);
        this.value = value;
    }

    /**
     * support and provider are read on every call but used only when the cache is empty.
     */
    public static Info[] getList() {
        String support = Users.Network.support();
        Users.Provider provider = null;
        if (Users.user != null)
            provider = Users.user.provider;

        if (list == null) {
            ArrayList<Info> arr = new ArrayList<>();
            // Ids come from arr.size() before each add, giving 0, 1, 2 and so on in insertion
            // order.
            Info serialNumber = new Info(arr.size(),
                    WinTools.getString(R.string.settings_info_support),
                    support);
            arr.add(serialNumber);

            Info Account = new Info(arr.size(), WinTools.getString(R.string.settings_info_account),
                    Users.user == null ? "" : Users.user.accountName());
            arr.add(Account);
            Info device = new Info(arr.size(), WinTools.getString(R.string.settings_info_device),
                    Device.getName());
            arr.add(device);

            Stream.StreamType streamType = Stream.StreamType.current();
            Info drm = new Info(arr.size(), WinTools.getString(R.string.settings_info_stream),
                    streamType.humanName);
            arr.add(drm);

            Info operator = new Info(arr.size(), WinTools.getString(R.string.settings_info_provider),
                    provider == null ? "" : provider.name);
            arr.add(operator);

            Info ip = new Info(arr.size(), WinTools.getString(R.string.settings_info_ipadress),
                    Users.network == null ? "" : Users.network.remote);
            arr.add(ip);

            Info versionApp = new Info(arr.size(), WinTools.getString(R.string.settings_info_version),
                    version());
            arr.add(versionApp);

            // The DRM row is added only when the check_drm resource flag is true, which moves the
            // statistics row's id up by one.
            boolean checkVersionDrm = WinTools.getContext().getResources().getBoolean(R.bool.check_drm);
            if (checkVersionDrm) {
                String drmStatus = "";
                try {
                    drmStatus = DRMConfig.drmStatus();
                } catch (NoClassDefFoundError exception){
                    exception.printStackTrace();
                }

                Info drmVersion = new Info(arr.size(), WinTools.getString(R.string.settings_info_drm),
                        drmStatus);
                arr.add(drmVersion);
            }

            Info statistic = new Info(arr.size(), WinTools.getString(R.string.settings_api_stat),
                    HTTPStat.show());
            arr.add(statistic);

            list = arr.toArray(new Info[0]);
        }
        return list;
    }

    private static String addVersion = null;

    public static String version(){
        String result = PropertyWrapper.version();
        // The suffix is cached once a test matches, so V becomes V(1) under version_1. When
        // neither test matches, the suffix stays null and both tests are asked again on each call.
        if (addVersion == null) {
            if (AbTest.useFuture("version_1"))
                addVersion = "(1)";
            else if (AbTest.useFuture("version_2"))
                addVersion = "(2)";
        }
        if (addVersion == null)
            return result;
        return result + addVersion;
    }

    private static Info[] list = null;

    @Override
    public boolean isSelect(){
        // Only the first row, the one returned by current, reports itself selected. The call
        // builds the list if it is not built yet.
        return getId() == current().getId();
    }

    public static Info current(){
        Info[] list = getList();
        return list[0];
    }
}
