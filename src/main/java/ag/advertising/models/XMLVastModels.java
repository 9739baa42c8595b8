/*
 * Gson model of a VAST ad document in a JSON form where XML attributes appear as "@name" keys and
 * element text as "$". The nested types mirror the tree Ad → InLine → Creatives → Creative →
 * Linear → MediaFiles, TrackingEvents and VideoClicks, with Impression, Error and Extensions
 * beside Creatives. The getters replace null strings with "" (mostly trimmed), null arrays with
 * empty arrays and null children with fresh empty objects. That lets callers chain, for example
 * ad.getInLine().getCreatives().getCreative(), without null checks. MediaFile's numeric attributes
 * are parsed leniently, falling back to 0.
 */
package ag.advertising.models;

import ag.common.models.JObject;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("squid")
public class XMLVastModels implements Serializable {
    @SerializedName ("Ad")
    public Ad[] Ad;

    /**
     * One ad entry; its body is either a Wrapper or an InLine element, and both map onto the same
     * InLine type.
     */
    public class Ad {
        @SerializedName ("@id")
        public String id;
        @SerializedName ("Wrapper")
        public InLine wrapper;
        @SerializedName ("InLine")
        public InLine inLine;

        /**
         * Wrapper wins when both are present; with neither present an empty InLine comes back, so
         * its getters yield defaults such as "unknown" and empty arrays.
         */
        public InLine getInLine() {
            if (wrapper != null) return wrapper;
            if (inLine != null) return inLine;
            return new InLine();
        }
    }

    /**
     * Holds only element text; getValue returns "" for null and, unlike the other getters, does
     * not trim.
     */
    public class Value implements Serializable {
        @SerializedName ("$")
        public String value;

        public String getValue() {
            return value == null ? "" : value;
        }
    }

    /**
     * Carries the type attribute, the text body and the Title and Url children; only type and data
     * get null-safe trimmed getters.
     */
    public class Extension implements Serializable {
        @SerializedName ("@type")
        public String type;

        @SerializedName ("$")
        public String data;

        @SerializedName ("Title")
        public String Title;

        @SerializedName ("Url")
        public String Url;

        public String getType() {
            return type == null ? "" : type.trim();
        }

        public String getData() {
            return data == null ? "" : data.trim();
        }
    }

    public class Extensions implements Serializable {
        @SerializedName ("Extension")
        public Extension[] extension;

        /**
         * An empty array instead of null lets callers loop directly.
         */
        public Extension[] getExtension() {
            return extension == null ? new Extension[]{} : extension;
        }
    }

    public class Impression implements Serializable {
        @SerializedName ("@id")
        public String id;
        @SerializedName ("$")
        public String url;

        public String getId() {
            return id == null ? "" : id.trim();
        }

        public String getUrl() {
            return url == null ? "" : url.trim();
        }
    }

    public class Tracking implements Serializable {
        @SerializedName ("@event")
        public String event;
        @SerializedName ("$")
        public String value;

        public String getEvent() {
            return event == null ? "" : event.trim();
        }

        public String getValue() {
            return value == null ? "" : value.trim();
        }
    }

    /**
     * Wraps the list of Tracking entries, each pairing an event attribute with its text.
     */
    public class TrackingEvents implements Serializable {
        @SerializedName ("Tracking")
        public Tracking[] tracking;

        public Tracking[] getTracking() {
            return tracking == null ? new Tracking[]{} : tracking;
        }
    }


    public class ClickTracking implements Serializable {
        @SerializedName ("@id")
        public String id;
        @SerializedName ("$")
        public String value;

        public String getId() {
            return id == null ? "" : id.trim();
        }

        public String getValue() {
            return value == null ? "" : value.trim();
        }
    }

    public class ClickThrough implements Serializable {
        @SerializedName ("@id")
        public String id;
        @SerializedName ("$")
        public String value;

        public String getId() {
            return id == null ? "" : id.trim();
        }

        public String getValue() {
            return value == null ? "" : value.trim();
        }
    }

    /**
     * Both ClickThrough and ClickTracking are mapped as Tracking arrays, so their text is read
     * through Tracking.getValue.
     */
    public class VideoClicks implements Serializable {
        @SerializedName ("ClickThrough")
        public Tracking[] clickThrough;
        @SerializedName ("ClickTracking")
        public Tracking[] clickTracking;

        public Tracking[] getClickTracking() {
            return clickTracking == null ? new Tracking[]{} : clickTracking;
        }

        public Tracking[] getClickThrough() {
            return clickThrough == null ? new Tracking[]{} : clickThrough;
        }
    }

    /**
     * Static and based on JObject, so it can be created on its own and stored in a fragment's
     * argument Bundle with putSerializable.
     */
    public static class MediaFile extends JObject {
        @SerializedName ("@id")
        public String id;

        @SerializedName ("@bitrate")
        public String bitrate;
        @SerializedName ("@type")
        public String type;
        @SerializedName ("@width")
        public String width;
        @SerializedName ("@height")
        public String height;

        @SerializedName ("$")
        public String value;

        /**
         * The numeric id is always 0; the id attribute is read through getStringId.
         */
        @Override
        public long getId() {
            return 0;
        }
        public String getStringId() {
            return id == null ? "" : id.trim();
        }

        public String getType() {
            return type == null ? "" : type.trim();
        }
        /**
         * " 1500 " parses to 1500; null gives 0; "abc" prints the stack trace and gives 0.
         * getWidth and getHeight follow the same rule.
         */
        public int getBitrate() {
            try {
                return bitrate != null ? Integer.parseInt(bitrate.trim()) : 0;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }
        }
        public int getWidth() {
            try {
                return width != null ? Integer.parseInt(width.trim()) : 0;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }
        }
        public int getHeight() {
            try {
                return height != null ? Integer.parseInt(height.trim()) : 0;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }
        }

        public String getValue() {
            return value == null ? "" : value.trim();
        }
    }

    public class MediaFiles implements Serializable {
        @SerializedName ("MediaFile")
        public MediaFile[] mediaFile;

        public MediaFile[] getMediaFile() {
            return mediaFile == null ? new MediaFile[]{} : mediaFile;
        }
    }

    /**
     * skipOffset and Duration are kept as the raw strings from the document, with no getters.
     */
    public class Linear implements Serializable {
        @SerializedName ("@skipoffset")
        public String skipOffset;
        @SerializedName ("Duration")
        public String duration;

        @SerializedName ("VideoClicks")
        public VideoClicks videoClicks;
        @SerializedName ("TrackingEvents")
        public TrackingEvents trackingEvents;
        @SerializedName ("MediaFiles")
        public MediaFiles mediaFiles;

        public TrackingEvents getTrackingEvents() {
            return trackingEvents == null ? new TrackingEvents() : trackingEvents;
        }

        public MediaFiles getMediaFiles() {
            return mediaFiles == null ? new MediaFiles() : mediaFiles;
        }

        public VideoClicks getVideoClicks() {
            return videoClicks == null ? new VideoClicks() : videoClicks;
        }
    }

    public class Creative implements Serializable {
        @SerializedName ("Linear")
        public Linear linear;

        public Linear getLinear() {
            return linear == null ? new Linear() : linear;
        }
    }

    /**
     * Maps a single Creative element; getCreative wraps it in a one-element array, or returns an
     * empty array, so callers can iterate either way.
     */
    public class Creatives implements Serializable {
        @SerializedName ("Creative")
        public Creative creative;

        public Creative[] getCreative() {
            return creative == null ? new Creative[]{} : new Creative[]{creative};
        }
    }

    /**
     * Shared shape for InLine and Wrapper bodies.
     */
    public class InLine implements Serializable {
        @SerializedName ("AdSystem")
        public String AdSystem;
        @SerializedName ("VASTAdTagURI")
        public String VASTAdTagURI;
        @SerializedName ("Impression")
        public Impression[] impression;
        @SerializedName ("Error")
        public Tracking[] error;
        @SerializedName ("Creatives")
        public Creatives creatives;
        @SerializedName ("Extensions")
        public Extensions extensions;

        public Impression[] getImpression() {
            return impression == null ? new Impression[]{} : impression;
        }

        /**
         * Defaults to "unknown" rather than "" when AdSystem is absent.
         */
        public String getAdSystem() {
            return AdSystem == null ? "unknown" : AdSystem.trim();
        }

        /**
         * Only the first Error entry is used, trimmed; no entries gives "".
         */
        public String getError() {
            return error != null && error.length > 0 ? error[0].getValue() : "";
        }

        public Extensions getExtensions() {
            return extensions == null ? new Extensions() : extensions;
        }

        public Creatives getCreatives() {
            return creatives == null ? new Creatives() : creatives;
        }
    }

    /**
     * Same shape as Impression: an id attribute plus the URL as text.
     */
    public class Tracker implements Serializable {
        @SerializedName ("@id")
        public String id;
        @SerializedName ("$")
        public String url;

        public String getId() {
            return id == null ? "" : id.trim();
        }

        public String getUrl() {
            return url == null ? "" : url.trim();
        }
    }
}
