package com.fenrerex.patchwall.support.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Subscription data.
 */
public class Subscription extends BaseRecord {

    /**
     * begin_time and due_time are INTEGER columns. There is no modified_time or age column, and
     * this builder stamps no time.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE subscription (_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT, title TEXT, media_id TEXT, source INTEGER, type INTEGER, poster_ver TEXT, poster_hor TEXT, description TEXT, begin_time INTEGER, due_time INTEGER, uri TEXT, extra TEXT);";

    public static final String TABLE_NAME = "subscription";

    /**
     * {@link ContentResolver} Uri.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.fenrerex.patchwall.media/subscription");

    /**
     * PROJECTION_V4 lacks source, begin_time and due_time. Use it only with fromCursor(cursor,
     * false).
     */
    public static final String[] PROJECTION_V4;

    /**
     * PROJECTION_V5 adds source, begin_time and due_time, which fromCursor(cursor, true) reads.
     * Neither projection includes _id.
     */
    public static final String[] PROJECTION_V5;

    static {
        PROJECTION_V4 = getProjectionV4();
        PROJECTION_V5 = getProjectionV5();
    }

    /**
     * Keeps the builder's ContentValues, not a copy. Setters called on the builder after build
     * also change this record.
     */
    private Subscription(final Builder builder) {
        this.mValues = builder.mValues;
    }

    /**
     * Get the title.
     *
     * @return Subscription::title
     */
    public String getTitle() {
        return mValues.getAsString("title");
    }

    /**
     * Get the subscription id.
     *
     * @return Subscription::media_id
     */
    public String getSubscriptionId() {
        return mValues.getAsString("media_id");
    }

    /**
     * Get the cp.
     *
     * @return Subscription::source
     */
    public int getCP() {
        // source is set only by setCP or by the full cursor path. When it is absent, getAsInteger
        // returns null and unboxing throws NullPointerException.
        return mValues.getAsInteger("source");
    }

    /**
     * Set package name.
     *
     * @param packageName package name
     */
    public void setPackageName(String packageName) {
        mValues.put("package_name", packageName);
    }

    /**
     * Get the package name.
     *
     * @return Subscription::package_name
     */
    public String getPackageName() {
        return mValues.getAsString("package_name");
    }

    /**
     * Get description.
     *
     * @return Subscription::description
     */
    public String getDescription() {
        return mValues.getAsString("description");
    }

    /**
     * Get the subscription type.
     *
     * @return Subscription::type, or -1 if not set
     */
    public int getType() {
        // Unlike getCP, a missing value here yields -1 instead of throwing.
        final Integer type = mValues.getAsInteger("type");
        return type == null ? -1 : type;
    }

    /**
     * Get vertical poster.
     *
     * @return Subscription::poster_ver
     */
    public String getVerticalPoster() {
        return mValues.getAsString("poster_ver");
    }

    /**
     * Get horizontal poster.
     *
     * @return Subscription::poster_hor
     */
    public String getHorizontalPoster() {
        return mValues.getAsString("poster_hor");
    }

    /**
     * Get begin time.
     *
     * @return Subscription::begin_time
     */
    public long getBeginTime() {
        // begin_time, like due_time, is set only by its setter or by the full cursor path.
        // Unboxing a missing value throws NullPointerException.
        return mValues.getAsLong("begin_time");
    }

    /**
     * Get due time.
     *
     * @return Subscription::due_time
     */
    public long getDueTime() {
        return mValues.getAsLong("due_time");
    }

    /**
     * @return Subscription::uri
     */
    public String getAppLinkIntentUri() {
        return mValues.getAsString("uri");
    }

    /**
     * @return Subscription::extra
     */
    public String getExtra() {
        return mValues.getAsString("extra");
    }

    /**
     * Transform cursor to {@link Subscription}.
     *
     * @param cursor the cursor.
     * @param fullProjection is full projection.
     * @return {@link Subscription}
     */
    public static Subscription fromCursor(Cursor cursor, boolean fullProjection) {
        // The columns read outside the if appear in both projections. A column missing from the
        // cursor gives index -1, and that read throws.
        final Subscription.Builder builder = new Subscription.Builder(
                cursor.getString(cursor.getColumnIndex("media_id")),
                cursor.getString(cursor.getColumnIndex("uri"))
        );

        builder.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
        builder.setType(cursor.getInt(cursor.getColumnIndex("type")))
                .setTitle(cursor.getString(cursor.getColumnIndex("title")))
                .setHorizontalPoster(cursor.getString(cursor.getColumnIndex("poster_hor")))
                .setVerticalPoster(cursor.getString(cursor.getColumnIndex("poster_ver")))
                .setDescription(cursor.getString(cursor.getColumnIndex("description")))
                .setExtra(cursor.getString(cursor.getColumnIndex("extra")));

        // Only PROJECTION_V5 holds these three columns, so reading them from a V4 cursor throws.
        // Records read without them have no source, begin_time or due_time.
        if(fullProjection)
            builder.setCP(cursor.getInt(cursor.getColumnIndex("source")))
                    .setBeginTime(cursor.getLong(cursor.getColumnIndex("begin_time")))
                    .setDueTime(cursor.getLong(cursor.getColumnIndex("due_time")));

        return builder.build();
    }

    /**
     * Subscription builder.
     */
    public static final class Builder extends BaseBuilder{

        /**
         * Constructor with providing required params
         *
         * @param mediaId Subscription id for tv show / Movie id.
         * @param uri App to start.
         */
        public Builder(String mediaId, String uri) {
            // Only media_id and uri are set up front. Unlike the history builders, nothing is
            // stamped with the current time.
            mValues = new ContentValues();
            mValues.put("media_id", mediaId);
            mValues.put("uri", uri);
        }

        /**
         * Set the type.
         *
         * @return Subscription::type
         */
        public Builder setType(int type) {
            mValues.put("type", type);
            return this;
        }

        /**
         * Set the title.
         *
         * @return Subscription::title
         */
        public Builder setTitle(String title) {
            mValues.put("title", title);
            return this;
        }

        /**
         * Set the subscription id, which is not recommended now.
         *
         * @deprecated The media id should be set in contstuctor of builder.
         * @return Subscription::media_id
         */
        @Deprecated
        public Builder setSubscriptionId(String subscriptionId) {
            // Overwrites the media_id passed to the constructor.
            mValues.put("media_id", subscriptionId);
            return this;
        }

        /**
         * Set the cp.
         *
         * @return Subscription::source
         */
        public Builder setCP(int cp) {
            mValues.put("source", cp);
            return this;
        }

        /**
         * Set horizontal poster.
         *
         * @return Subscription::poster_hor
         */
        public Builder setHorizontalPoster(String poster) {
            mValues.put("poster_hor", poster);
            return this;
        }

        /**
         * Set vertical poster.
         *
         * @return Subscription::poster_ver
         */
        public Builder setVerticalPoster(String poster) {
            mValues.put("poster_ver", poster);
            return this;
        }

        /**
         * Set description.
         *
         * @return Subscription::description
         */
        public Builder setDescription(String description) {
            mValues.put("description", description);
            return this;
        }

        /**
         * Set begin time.
         *
         * @return Subscription::begin_time
         */
        public Builder setBeginTime(long beginTime) {
            mValues.put("begin_time", beginTime);
            return this;
        }

        /**
         * Set due time.
         *
         * @return Subscription::due_time
         */
        public Builder setDueTime(long dueTime) {
            mValues.put("due_time", dueTime);
            return this;
        }

        /**
         * Uri for launching the app.
         *
         * @see Intent#parseUri(String, int)
         * @return Subscription::uri
         */
        @Deprecated
        public Builder setAppLinkIntentUri(String uri) {
            mValues.put("uri", uri);
            return this;
        }

        /**
         * Set extra string.
         *
         * @param extra extra string
         * @return Subscription::extra
         */
        public Builder setExtra(String extra) {
            mValues.put("extra", extra);
            return this;
        }

        /**
         * Build a {@link Subscription} instance.
         *
         * @return {@link Subscription}
         */
        public Subscription build() {
            return new Subscription(this);
        }
    }

    @Override
    public String toString() {
        return new StringBuffer().append(super.toString())
                .append("\n")
                .append("type:").append(getType())
                .append("\n")
                .append("title:").append(getTitle())
                .append("\n")
                .append("subscription-id:").append(getSubscriptionId())
                .append("\n")
                .append("cp:").append(mValues.getAsInteger("source"))
                .append("\n")
                .append("description:").append(getDescription())
                .append("\n")
                .append("package-name:").append(getPackageName())
                .append("\n")
                .append("intent-uri:").append(getAppLinkIntentUri())
                .append("\n")
                .append("poster-ver:").append(getVerticalPoster())
                .append("\n")
                .append("poster-hor:").append(getHorizontalPoster())
                .append("\n")
                .append("begin-time:").append(mValues.getAsLong("begin_time"))
                .append("\n")
                .append("due-time:").append(mValues.getAsLong("due_time"))
                .append("\n")
                .append("extra:").append(getExtra())
                .append("\n")
                .toString();
    }

    private static String[] getProjectionV4() {
        return new String[] {
                "package_name",
                "type",
                "title",
                "media_id",
                "poster_hor",
                "poster_ver",
                "uri",
                "description",
                "extra"
        };
    }

    private static String[] getProjectionV5() {
        return new String[] {
                "package_name",
                "type",
                "title",
                "media_id",
                "source",
                "poster_hor",
                "poster_ver",
                "begin_time",
                "due_time",
                "uri",
                "description",
                "extra"
        };
    }
}
