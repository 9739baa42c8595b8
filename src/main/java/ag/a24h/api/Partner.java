/*
 * Holds the partner this installation is attributed to and its trial period, kept in three
 * preferences. getActive restores the partner lazily through init on first use, and
 * setActivePartner replaces it both in memory and in the preferences. The partner's id doubles as
 * the PartnersType ordinal, which getType maps back to a type.
 */
package ag.a24h.api;

import ag.a24h.api.models.system.Period;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import android.util.Log;

/**
 * The distribution partner of this installation and its trial period. The active partner is
 * kept in the "partner_type"/"partner_name"/"partner_days" preferences.
 */
public class Partner extends DataObject {
    private final static String TAG = Partner.class.getSimpleName();

    /**
     * Filled lazily by init and never set to null afterwards, because setActivePartner ignores
     * null, so getActive never returns null.
     */
    private static Partner active = null;

    public enum PartnersType {
        unknown,
        vendor,
        provider,
        store;

        public int index() {
            return ordinal();
        }

        /**
         * Out-of-range indexes, such as the -1 default or a stored 5, map to unknown instead of
         * failing as values()[index] would.
         */
        public static PartnersType fromIndex(int index) {
            for (PartnersType type : values())
                if (type.ordinal() == index)
                    return type;
            return unknown;
        }
    }

    public int id;
    public String name;
    public Period period;

    public Partner(int typeIndex, String name, Period period) {
        this.id = typeIndex;
        this.name = name;
        // A null period becomes 7 days, the same default that init uses.
        this.period = period == null ? new Period(7, 0, 0) : period;
    }

    @Override
    public long getId() {
        return id;
    }

    public PartnersType getType() {
        return PartnersType.fromIndex(id);
    }

    /** The active partner; the stored or the default "unknown" one until one is set. */
    public static Partner getActive() {
        if (active == null)
            init();
        return active;
    }

    public static void setActivePartner(Partner partner) {
        if (partner == null)
            return;
        active = partner;
        // Preference failures are only logged; the in-memory partner is already set, so this run
        // still uses the new partner.
        try {
            GlobalVar.GlobalVars().setPrefInt("partner_type", partner.id);
            GlobalVar.GlobalVars().setPrefStr("partner_name", partner.name);
            // Only the day count of the period is stored; init rebuilds it as Period(days, 0, 0).
            GlobalVar.GlobalVars().setPrefInt("partner_days", partner.period.days);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "partner: " + partner.name);
    }

    /** Restores the stored partner, or the default "unknown" one with a 7-day period. */
    public static void init() {
        Partner partner = null;
        try {
            int type = GlobalVar.GlobalVars().getPrefInt("partner_type", -1);
            // A negative type means nothing was stored, as with the -1 default on first launch.
            if (type >= 0) {
                String name = GlobalVar.GlobalVars().getPrefStr("partner_name", "unknown");
                int days = GlobalVar.GlobalVars().getPrefInt("partner_days", 7);
                partner = new Partner(type, name, new Period(days, 0, 0));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (partner == null)
            partner = new Partner(PartnersType.unknown.index(), "unknown", new Period(7, 0, 0));
        active = partner;
    }
}
