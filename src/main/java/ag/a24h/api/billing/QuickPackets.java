/*
 * Represents a bundle of packets offered together with a total price, and turns the packet array
 * into display data. The methods build an id key, a title, HTML descriptions and the longest
 * period, and pick the base and extra packet. Every method reads the packets array as Gson filled
 * it, so a missing array fails on first use.
 */
package ag.a24h.api.billing;

import ag.a24h.api.models.system.Period;
import ag.a24h.api.v3.Purchase;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

public class QuickPackets extends DataObject {
    @SerializedName("id")
    public int id;
    @Override
    public long getId() {
        return id;
    }
    @SerializedName("target_available_at")
    private Purchase.Target availableAt;
    @SerializedName("total_price")
    public float totalPrice;

    @SerializedName("all_episodes_available")
    public boolean allEpisodesAvailable;

    @SerializedName("packets")
    public Packet [] packets;

    /**
     * Concatenates "_" plus each packet id, e.g. packets 3 and 7 give "_3_7"; an empty array gives
     * "".
     */
    public String getIds() {
        String count = "";
        for( Packet p : packets ) {
            count += "_" + p.getId();
        }
        return count;
    }
    /**
     * Returns the period with the most days, keeping the earlier packet on ties. packets[0] means
     * an empty array throws.
     */
    public Period getPeriod() {
        Period max = packets[0].periodHuman;
        for( Packet p : packets ) {
            if( max.getDays() < p.periodHuman.getDays() )
                max = p.periodHuman;
        }
        return max;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    /**
     * Joins packet names with " + ", e.g. "A + B".
     */
    public String getTitle() {
        StringBuilder text = new StringBuilder();
        for( PayProduct p : packets ) {
            if( text.length() > 0 )
                text.append( " + " );
            text.append( p.name);
        }
        return text.toString();
    }

    /**
     * Builds HTML with each name underlined in white, followed by its description, with entries
     * separated by ".<br/><br/>".
     */
    public String getDescription() {
        StringBuilder text = new StringBuilder();
        for( PayProduct p : packets ) {
            if( text.length() > 0 )
                text.append( ".<br/><br/>" );
            text.append( "<u><font color=\"#ffffff\">" );
            text.append( p.name);
            text.append( "</font></u> - ");
            text.append( p.description );
        }
        return text.toString();
    }
    /**
     * Returns the last non-base packet, falls back to the first packet when all are base, and
     * returns null only for an empty array.
     */
    public PayProduct getDop() {
        PayProduct result = null;
        for( PayProduct p : packets ) {
            if( result == null )
                result = p;
            if( !p.base )
                result = p;
        }
        return result;
    }
    /**
     * Mirror of getDop: returns the last base packet, or the first packet when none is base, or
     * null when empty.
     */
    public PayProduct getBase() {
        PayProduct result = null;
        for( PayProduct p : packets ) {
            if( result == null )
                result = p;
            if( p.base )
                result = p;
        }
        return result;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(QuickPackets[] r);
    }
}
