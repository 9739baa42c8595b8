package com.fenrerex.patchwall.support.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class TransactionalVideo extends BaseRecord {

    /**
     * price is REAL and holds the float passed to setPrice. pay_time, begin_time and due_time are
     * INTEGER. There is no modified_time column, and the builder stamps no time.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE transactional_video (_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT, title TEXT, media_id TEXT, type INTEGER, poster_ver TEXT, poster_hor TEXT, description TEXT, uri TEXT, price REAL, extra TEXT, pay_time INTEGER, begin_time INTEGER, due_time INTEGER, age TEXT);";

    public static final String TABLE_NAME = "transactional_video";

    /**
     * {@link ContentResolver} Uri.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.fenrerex.patchwall.media/transactional_video");

    /**
     * Holds all fourteen columns fromCursor reads. Their order differs from the table's, which is
     * harmless because fromCursor looks up each column by name. _id is left out, so getId returns
     * null for records read through it.
     */
    public static final String[] PROJECTION;

    static {
        PROJECTION = getProjection();
    }

    /**
     * Shares the builder's ContentValues rather than copying it. Setters called on the builder
     * after build also change this record.
     */
    private TransactionalVideo(final Builder builder) {
        mValues = builder.mValues;
    }

    /**
     * Get the _id.
     *
     * @return TransactionalVideo::_id
     */
    public String getId() {
        return mValues.getAsString("_id");
    }

    /**
     * Get the title.
     *
     * @return TransactionalVideo::title
     */
    public String getTitle() {
        return mValues.getAsString("title");
    }

    /**
     * Get the transaction media id.
     *
     * @return TransactionalVideo::media_id
     */
    public String getTransactionId() {
        return mValues.getAsString("media_id");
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
     * @return TransactionalVideo::package_name
     */
    public String getPackageName() {
        return mValues.getAsString("package_name");
    }

    /**
     * Get the type.
     *
     * @return TransactionalVideo::type
     */
    public int getType() {
        // getAsInteger returns null when type was never set, and unboxing that throws
        // NullPointerException. fromCursor always sets it.
        return mValues.getAsInteger("type");
    }

    /**
     * Get vertical poster.
     *
     * @return TransactionalVideo::poster_ver
     */
    public String getVerticalPoster() {
        return mValues.getAsString("poster_ver");
    }

    /**
     * Get horizontal poster.
     *
     * @return TransactionalVideo::poster_hor
     */
    public String getHorizontalPoster() {
        return mValues.getAsString("poster_hor");
    }

    /**
     * Get description.
     *
     * @return TransactionalVideo::description
     */
    public String getDescription() {
        return mValues.getAsString("description");
    }

    /**
     * @return TransactionalVideo::uri
     */
    public String getAppLinkIntentUri() {
        return mValues.getAsString("uri");
    }

    /**
     * @return TransactionalVideo::extra
     */
    public String getExtra() {
        return mValues.getAsString("extra");
    }

    /**
     * Get pay time.
     *
     * @return TransactionalVideo::pay_time
     */
    public long getPayTime() {
        // Same unboxing rule for pay_time, begin_time and due_time. A builder that never set them
        // yields records whose getters throw.
        return mValues.getAsLong("pay_time");
    }

    /**
     * Get begin time.
     *
     * @return TransactionalVideo::begin_time
     */
    public long getBeginTime() {
        return mValues.getAsLong("begin_time");
    }

    /**
     * Get due time.
     *
     * @return TransactionalVideo::due_time
     */
    public long getDueTime() {
        return mValues.getAsLong("due_time");
    }

    /**
     * Get price.
     *
     * @return TransactionalVideo::price
     */
    public float getPrice() {
        // The value is stored as a float, so it carries float precision. For example,
        // setPrice(19.99f) stores 19.9899997711181640625.
        return mValues.getAsFloat("price");
    }

    /**
     * @return TransactionalVideo::age
     */
    public String getAge() {
        return mValues.getAsString("age");
    }

    /**
     * Transform cursor to {@link TransactionalVideo}.
     *
     * @param cursor the cursor.
     * @return {@link TransactionalVideo}
     */
    public static TransactionalVideo fromCursor(Cursor cursor) {
        // Reads every column of PROJECTION by name, with no version split as in HistoryVideo. A
        // cursor lacking any of them gives index -1, and that read throws.
        final TransactionalVideo.Builder builder = new TransactionalVideo.Builder(
                cursor.getString(cursor.getColumnIndex("media_id")),
                cursor.getString(cursor.getColumnIndex("uri")),
                cursor.getString(cursor.getColumnIndex("age"))
        );

        builder.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
        builder.setType(cursor.getInt(cursor.getColumnIndex("type")))
                .setTitle(cursor.getString(cursor.getColumnIndex("title")))
                .setHorizontalPoster(cursor.getString(cursor.getColumnIndex("poster_hor")))
                .setVerticalPoster(cursor.getString(cursor.getColumnIndex("poster_ver")))
                .setDescription(cursor.getString(cursor.getColumnIndex("description")))
                .setExtra(cursor.getString(cursor.getColumnIndex("extra")))
                .setPayTime(cursor.getLong(cursor.getColumnIndex("pay_time")))
                .setBeginTime(cursor.getLong(cursor.getColumnIndex("begin_time")))
                .setDueTime(cursor.getLong(cursor.getColumnIndex("due_time")))
                .setPrice(cursor.getFloat(cursor.getColumnIndex("price")));

        return builder.build();
    }

    @Override
    public String toString() {
        return new StringBuffer().append(super.toString())
                .append("\n")
                .append("type:").append(getType())
                .append("\n")
                .append("title:").append(getTitle())
                .append("\n")
                .append("transaction-id:").append(getTransactionId())
                .append("\n")
                .append("description:").append(getDescription())
                .append("\n")
                .append("package-name:").append(getPackageName())
                .append("\n")
                .append("pay-time:").append(getPayTime())
                .append("\n")
                .append("begin-time:").append(getBeginTime())
                .append("\n")
                .append("due-time:").append(getDueTime())
                .append("\n")
                .append("intent-uri:").append(getAppLinkIntentUri())
                .append("\n")
                .append("age:").append(getAge())
                .append("\n")
                .toString();
    }

    private static String[] getProjection() {
        return new String[] {
                "package_name",
                "type",
                "title",
                "media_id",
                "pay_time",
                "begin_time",
                "due_time",
                "poster_hor",
                "poster_ver",
                "description",
                "price",
                "uri",
                "extra",
                "age"
        };
    }

    /**
     * TransactionalVideo builder.
     */
    public static final class Builder extends BaseBuilder {

        /**
         * Constructor with providing required params.
         *
         * @param mediaId Episode id for tv show / Movie id.
         * @param uri App to start.
         * @param age Age of targeted user.
         */
        public Builder(String mediaId, String uri, String age) {
            // media_id, uri and age are the only values set up front. Unlike HistoryVideo's
            // builder, no modified_time is stamped.
            mValues = new ContentValues();
            mValues.put("media_id", mediaId);
            mValues.put("uri", uri);
            mValues.put("age", age);
        }

        /**
         * Set the type.
         *
         * @return TransactionalVideo::type
         */
        public Builder setType(int type) {
            mValues.put("type", type);
            return this;
        }

        /**
         * Set the title.
         *
         * @return TransactionalVideo::title
         */
        public Builder setTitle(String title) {
            mValues.put("title", title);
            return this;
        }

        /**
         * Set the transaction id, which is not recommended now.
         *
         * @deprecated The media id should be set in contstuctor of builder.
         * @return TransactionalVideo::media_id
         */
        @Deprecated
        public Builder setTransactionId(String transactionId) {
            // Overwrites the media_id passed to the constructor.
            mValues.put("media_id", transactionId);
            return this;
        }

        /**
         * Set pay time.
         *
         * @return TransactionalVideo::pay_time
         */
        public Builder setPayTime(long payTime) {
            mValues.put("pay_time", payTime);
            return this;
        }

        /**
         * Set begin time.
         *
         * @return TransactionalVideo::begin_time
         */
        public Builder setBeginTime(long beginTime) {
            mValues.put("begin_time", beginTime);
            return this;
        }

        /**
         * Set due time.
         *
         * @return TransactionalVideo::due_time
         */
        public Builder setDueTime(long dueTime) {
            mValues.put("due_time", dueTime);
            return this;
        }

        /**
         * Set horizontal poster.
         *
         * @return TransactionalVideo::poster_hor
         */
        public Builder setHorizontalPoster(String poster) {
            mValues.put("poster_hor", poster);
            return this;
        }

        /**
         * Set vertical poster.
         *
         * @return TransactionalVideo::poster_ver
         */
        public Builder setVerticalPoster(String poster) {
            mValues.put("poster_ver", poster);
            return this;
        }

        /**
         * Set description.
         *
         * @return TransactionalVideo::description
         */
        public Builder setDescription(String description) {
            mValues.put("description", description);
            return this;
        }

        /**
         * Uri for launching the app.
         *
         * @see Intent#parseUri(String, int)
         * @return TransactionalVideo::uri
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
         * @return TransactionalVideo::extra
         */
        public Builder setExtra(String extra) {
            mValues.put("extra", extra);
            return this;
        }

        /**
         * Set price.
         *
         * @return TransactionalVideo::price
         */
        public Builder setPrice(float price) {
            mValues.put("price", price);
            return this;
        }

        /**
         * Set the age.
         *
         * @return TransactionalVideo::age
         * @deprecated
         */
        @Deprecated
        public Builder setAge(String age) {
            // Overwrites the age passed to the constructor.
            mValues.put("age", age);
            return this;
        }

        /**
         * Build a {@link TransactionalVideo} instance.
         *
         * @return {@link TransactionalVideo}
         */
        public TransactionalVideo build() {
            return new TransactionalVideo(this);
        }
    }
}
