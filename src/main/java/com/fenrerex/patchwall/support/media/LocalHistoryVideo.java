/*
 * Holds one locally played video record (path, title, poster, playback position, duration,
 * modified time, package name) in a shared ContentValues map. The Builder fills that map and
 * build() hands the same map to the record, so values set before and after build both show in it.
 * fromCursor reads a row into a Builder. PROJECTION lists the columns that read expects the cursor
 * to carry.
 */
package com.fenrerex.patchwall.support.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class LocalHistoryVideo extends BaseRecord {

    /**
     * modified_time is declared LONG here, while the no-argument Builder stamps it as a decimal
     * String; getModifiedTime reads back either form.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE local_history_video (_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT, path TEXT, title TEXT, poster TEXT, position LONG, duration LONG, modified_time LONG);";

    public static final String TABLE_NAME = "local_history_video";

    /**
     * {@link ContentResolver} Uri.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.fenrerex.patchwall.media/local_history_video");

    /**
     * Omits _id, matching fromCursor, which never reads _id, so getId returns null for records
     * built from a cursor.
     */
    public static final String[] PROJECTION;

    static {
        PROJECTION = getProjection();
    }

    /**
     * The record keeps the builder's own map rather than a copy, so setters called on the builder
     * after build() still change this record.
     */
    private LocalHistoryVideo(final Builder builder) {
        mValues = builder.mValues;
    }

    /**
     * Get the _id.
     *
     * @return LocalHistoryVideo::_id
     */
    public String getId() {
        return mValues.getAsString("_id");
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
     * @return LocalHistoryVideo::package_name
     */
    public String getPackageName() {
        return mValues.getAsString("package_name");
    }

    /**
     * Get the path.
     *
     * @return LocalHistoryVideo::path
     */
    public String getPath() {
        return mValues.getAsString("path");
    }

    /**
     * Get the title.
     *
     * @return LocalHistoryVideo::title
     */
    public String getTitle() {
        return mValues.getAsString("title");
    }

    /**
     * Get the poster.
     *
     * @return LocalHistoryVideo::poster
     */
    public String getPoster() {
        return mValues.getAsString("poster");
    }

    /**
     * Get the position.
     *
     * @return LocalHistoryVideo::position
     */
    public long getPosition() {
        // getAsLong returns null when position was never put, and unboxing that null to long
        // throws NullPointerException, so position must be set before this is called.
        return mValues.getAsLong("position");
    }

    /**
     * Get the duration.
     *
     * @return LocalHistoryVideo::duration
     */
    public long getDuration() {
        return mValues.getAsLong("duration");
    }

    /**
     * Get the lastest modified time.
     *
     * @return LocalHistoryVideo::modified_time
     */
    public long getModifiedTime() {
        // ContentValues.getAsLong parses String values, so the stamp stored as the String "1234"
        // comes back as 1234L.
        return mValues.getAsLong("modified_time");
    }

    /**
     * Transform cursor to {@link LocalHistoryVideo}.
     *
     * @param cursor the cursor.
     * @return {@link LocalHistoryVideo}
     */
    public static LocalHistoryVideo fromCursor(Cursor cursor) {
        // Every column read below must be in the cursor: getColumnIndex gives -1 for a missing
        // one, and reading index -1 throws.
        final LocalHistoryVideo.Builder builder = new LocalHistoryVideo.Builder();

        // Called as its own statement because this setter comes from BaseBuilder, so it does not
        // return this Builder for the chain that follows.
        builder.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
        builder.setPath(cursor.getString(cursor.getColumnIndex("path")))
                .setTitle(cursor.getString(cursor.getColumnIndex("title")))
                .setPoster(cursor.getString(cursor.getColumnIndex("poster")))
                .setPosition(cursor.getLong(cursor.getColumnIndex("position")))
                .setDuration(cursor.getLong(cursor.getColumnIndex("duration")))
                .setModifiedTime(cursor.getLong(cursor.getColumnIndex("modified_time")));
        return builder.build();
    }

    @Override
    public String toString() {
        // Position and duration are read from the map directly, so missing values print as null
        // instead of throwing as their getters would.
        return new StringBuffer().append(super.toString())
                .append("\n")
                .append("path:").append(getPath())
                .append("\n")
                .append("title:").append(getTitle())
                .append("\n")
                .append("poster:").append(getPoster())
                .append("\n")
                .append("position:").append(mValues.getAsLong("position"))
                .append("\n")
                .append("duration:").append(mValues.getAsLong("duration"))
                .append("\n")
                .append("modify_time: ").append(getModifiedTime())
                .append("\n")
                .toString();
    }

    private static String[] getProjection() {
        return new String[] {
                "package_name",
                "path",
                "title",
                "poster",
                "position",
                "duration",
                "modified_time"
        };
    }

    /**
     * LocalHistoryVideo builder.
     */
    public static final class Builder extends BaseBuilder {

        /**
         * Constructor.
         */
        public Builder() {
            mValues = new ContentValues();
            // Every new builder gets the current time as its default modified time, so records
            // built without setModifiedTime sort as just changed.
            mValues.put("modified_time", String.valueOf(System.currentTimeMillis()));
        }

        /**
         * Copy Constructor.
         */
        public Builder(LocalHistoryVideo historyVideo) {
            // Takes a fresh map filled from the record's entries, including any _id, so edits to
            // this builder leave the source record unchanged.
            mValues = new ContentValues(historyVideo.mValues);
        }

        /**
         * Set the path.
         *
         * @return LocalHistoryVideo::path
         */
        public Builder setPath(String path) {
            mValues.put("path", path);
            return this;
        }

        /**
         * Set the title.
         *
         * @return LocalHistoryVideo::title
         */
        public Builder setTitle(String title) {
            mValues.put("title", title);
            return this;
        }

        /**
         * Set the poster.
         *
         * @return LocalHistoryVideo::poster
         */
        public Builder setPoster(String poster) {
            mValues.put("poster", poster);
            return this;
        }

        /**
         * Set the position.
         *
         * @return LocalHistoryVideo::position
         */
        public Builder setPosition(long position) {
            mValues.put("position", position);
            return this;
        }

        /**
         * Set the duration.
         *
         * @return LocalHistoryVideo::duration
         */
        public Builder setDuration(long duration) {
            mValues.put("duration", duration);
            return this;
        }

        /**
         * Set the modified time.
         *
         * @deprecated
         * @return LocalHistoryVideo::modified_time
         */
        @Deprecated
        public Builder setModifiedTime(long modifiedTime) {
            mValues.put("modified_time", modifiedTime);
            return this;
        }

        /**
         * Build a {@link LocalHistoryVideo} instance.
         *
         * @return {@link LocalHistoryVideo}
         */
        public LocalHistoryVideo build() {
            // Each call wraps the same map, so two records built from one builder share all their
            // values.
            return new LocalHistoryVideo(this);
        }
    }
}
