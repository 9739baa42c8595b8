package com.fenrerex.patchwall.support.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * History video data.
 */
public class HistoryVideo extends BaseRecord {

    /**
     * Column types follow SQLite affinity rules. LONG gets NUMERIC affinity and FLOAT gets REAL,
     * so position, duration and percent keep numeric values. modified_time is TEXT and holds the
     * millisecond count as a decimal string.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE history_video (_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT, media_id TEXT, title TEXT, source INTEGER, poster_ver TEXT, poster_hor TEXT, episode_media_id TEXT, episode_id TEXT, season_id TEXT, position LONG, duration LONG, percent FLOAT,modified_time TEXT, uri TEXT, extra TEXT, age TEXT);";

    public static final String TABLE_NAME = "history_video";

    /**
     * {@link ContentResolver} Uri.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.fenrerex.patchwall.media/history_video");

    /**
     * Use PROJECTION_V4 with fromCursor(cursor, false). It lacks episode_media_id, season_id and
     * extra, which the full path reads by name.
     */
    public static final String[] PROJECTION_V4;

    /**
     * PROJECTION_V5 is V4 plus episode_media_id, season_id and extra, as fromCursor(cursor, true)
     * needs. Neither projection includes _id, so records read through them return null from getId.
     */
    public static final String[] PROJECTION_V5;

    static {
        PROJECTION_V4 = getProjectionV4();
        PROJECTION_V5 = getProjectionV5();
    }

    /**
     * The record keeps the builder's ContentValues itself, not a copy. Setter calls on the same
     * builder after build therefore change every record that builder already produced.
     */
    private HistoryVideo(final Builder builder) {
        this.mValues = builder.mValues;
    }

    /**
     * Get the _id.
     *
     * @return HistoryVideo::_id
     */
    public String getId() {
        return mValues.getAsString("_id");
    }


    /**
     * Get the media id.
     *
     * @return HistoryVideo::media_id
     */
    public String getMediaId() {
        return mValues.getAsString("media_id");
    }

    /**
     * Get the title.
     *
     * @return HistoryVideo::title
     */
    public String getTitle() {
        return mValues.getAsString("title");
    }

    /**
     * Get the cp.
     *
     * @return HistoryVideo::source
     */
    public int getCP() {
        // getAsInteger returns null when source is absent, and unboxing that null throws
        // NullPointerException. Records from fromCursor always have source, on both paths.
        return mValues.getAsInteger("source");
    }

    /**
     * Set package name
     *
     * @param packageName package name
     */
    public void setPackageName(String packageName) {
        mValues.put("package_name", packageName);
    }

    /**
     * Get the package name.
     *
     * @return HistoryVideo::package_name
     */
    public String getPackageName() {
        return mValues.getAsString("package_name");
    }

    /**
     * Get vertical poster.
     *
     * @return HistoryVideo::poster_ver
     */
    public String getVerticalPoster() {
        return mValues.getAsString("poster_ver");
    }

    /**
     * Get horizontal poster.
     *
     * @return HistoryVideo::poster_hor
     */
    public String getHorizontalPoster() {
        return mValues.getAsString("poster_hor");
    }

    /**
     * @return episode_media_id
     */
    public String getEpisodeMediaId() {
        return mValues.getAsString("episode_media_id");
    }

    /**
     * Get the episode id.
     *
     * @return HistoryVideo::episode_id
     */
    public String getEpisodeId() {
        return mValues.getAsString("episode_id");
    }

    /**
     * Get the season id .
     *
     * @return HistoryVideo::season_id
     */
    public String getSeasonId() {
        return mValues.getAsString("season_id");
    }

    /**
     * Get the position.
     *
     * @return HistoryVideo::position
     */
    public long getPosition() {
        // Same unboxing rule: position must be present. A builder used only through its
        // constructor leaves it unset, and this getter then throws.
        return mValues.getAsLong("position");
    }

    /**
     * Get the duration.
     *
     * @return HistoryVideo::duration
     */
    public long getDuration() {
        return mValues.getAsLong("duration");
    }

    /**
     * Get the played percent.
     *
     * @deprecated
     * @return HistoryVideo::percent
     */
    @Deprecated
    public float getPercent() {
        // percent is set only by setPercent or by fromCursor with fullProjection false. Otherwise
        // this unboxes null and throws.
        return mValues.getAsFloat("percent");
    }

    /**
     * Get the lastest modified time.
     *
     * @return HistoryVideo::modified_time
     */
    public String getModifiedTime() {
        // Holds String.valueOf(System.currentTimeMillis()) taken when the builder was created,
        // unless setModifiedTime replaced it. For example, a builder made at 1234 ms holds "1234".
        return mValues.getAsString("modified_time");
    }

    /**
     * Get the app link intent uri.
     *
     * @return HistoryVideo::uri
     */
    public String getAppLinkIntentUri() {
        return mValues.getAsString("uri");
    }

    /**
     * @return HistoryVideo::extra
     */
    public String getExtra() {
        return mValues.getAsString("extra");
    }

    /**
     * @return HistoryVideo::age
     */
    public String getAge() {
        return mValues.getAsString("age");
    }

    /**
     * Transform cursor to {@link HistoryVideo}.
     *
     * @param cursor the cursor.
     * @param fullProjection is full projection.
     * @return {@link HistoryVideo}
     */
    public static HistoryVideo fromCursor(Cursor cursor, boolean fullProjection) {
        // getColumnIndex returns -1 for a column the cursor lacks, and reading index -1 throws.
        // The cursor must therefore carry every column read here. modified_time is read from the
        // cursor and replaces the time the constructor stamped.
        final HistoryVideo.Builder builder = new HistoryVideo.Builder(
                cursor.getString(cursor.getColumnIndex("media_id")),
                cursor.getString(cursor.getColumnIndex("uri")),
                cursor.getString(cursor.getColumnIndex("age"))
        );

        builder.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
        builder.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        builder.setCP(cursor.getInt(cursor.getColumnIndex("source")));
        builder.setVerticalPoster(cursor.getString(cursor.getColumnIndex("poster_ver")));
        builder.setHorizontalPoster(cursor.getString(cursor.getColumnIndex("poster_hor")));
        builder.setEpisodeId(cursor.getString(cursor.getColumnIndex("episode_id")));
        builder.setPosition(cursor.getLong(cursor.getColumnIndex("position")));
        builder.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
        builder.setModifiedTime(cursor.getString(cursor.getColumnIndex("modified_time")));

        // The full path reads columns only PROJECTION_V5 has. The other path reads percent, which
        // both projections contain. On the full path percent stays unset, so getPercent throws for
        // such records.
        if (fullProjection) {
            builder.setEpisodeMediaId(
                    cursor.getString(cursor.getColumnIndex("episode_media_id")))
                    .setSeasonId(cursor.getString(cursor.getColumnIndex("season_id")))
                    .setExtra(cursor.getString(cursor.getColumnIndex("extra")));
        } else {
            builder.setPercent(cursor.getFloat(cursor.getColumnIndex("percent")));
        }
        return builder.build();
    }

    /**
     * HistoryVideo builder.
     */
    public static final class Builder extends BaseBuilder {

        /**
         * Constructor with providing required params
         *
         * @param mediaId Episode id for tv show / Movie id.
         * @param uri App to start.
         * @param age Age of targeted user.
         */
        public Builder(String mediaId, String uri, String age) {
            mValues = new ContentValues();
            mValues.put("media_id", mediaId);
            // Stamped when the builder is created, not at build. A builder kept around and built
            // later still carries its creation time.
            mValues.put("modified_time", String.valueOf(System.currentTimeMillis()));
            mValues.put("uri", uri);
            mValues.put("age", age);
        }

        /**
         * Set the media_id, which is not recommended now.
         *
         * @deprecated The media id should be set in contstuctor of builder.
         * @return HistoryVideo::media_id
         */
        @Deprecated
        public Builder setMediaId(String mediaId) {
            // Overwrites the media_id passed to the constructor.
            mValues.put("media_id", mediaId);
            return this;
        }

        /**
         * Set the title.
         *
         * @return HistoryVideo::title
         */
        public Builder setTitle(String title) {
            mValues.put("title", title);
            return this;
        }

        /**
         * Set the cp.
         *
         * @return HistoryVideo::source
         */
        public Builder setCP(int cp) {
            mValues.put("source", cp);
            return this;
        }

        /**
         * Set vertical poster.
         *
         * @return HistoryVideo::poster_ver
         */
        public Builder setVerticalPoster(String poster) {
            mValues.put("poster_ver", poster);
            return this;
        }

        /**
         * Set horizontal poster.
         *
         * @return HistoryVideo::poster_hor
         */
        public Builder setHorizontalPoster(String poster) {
            mValues.put("poster_hor", poster);
            return this;
        }

        /**
         * Set episode_media_id
         */
        public Builder setEpisodeMediaId(String episodeMediaId) {
            mValues.put("episode_media_id", episodeMediaId);
            return this;
        }

        /**
         * Set the episode id.
         *
         * @return HistoryVideo::episode_id
         */
        public Builder setEpisodeId(String episodeId) {
            mValues.put("episode_id", episodeId);
            return this;
        }

        /**
         * Set season id.
         *
         * @return HistoryVideo::season_id
         */
        public Builder setSeasonId(String seasonId) {
            mValues.put("season_id", seasonId);
            return this;
        }

        /**
         * Set the position.
         *
         * @return HistoryVideo::position
         */
        public Builder setPosition(long position) {
            mValues.put("position", position);
            return this;
        }

        /**
         * Set the duration.
         *
         * @return HistoryVideo::duration
         */
        public Builder setDuration(long duration) {
            mValues.put("duration", duration);
            return this;
        }

        /**
         * Set the played percent.
         *
         * @deprecated
         * @return HistoryVideo::percent
         */
        @Deprecated
        public Builder setPercent(float percent) {
            mValues.put("percent", percent);
            return this;
        }

        /**
         * Set the modified time.
         *
         * @deprecated
         * @return HistoryVideo::modified_time
         */
        @Deprecated
        public Builder setModifiedTime(String modifiedTime) {
            // Replaces the timestamp the constructor stamped. Any string is accepted, since the
            // column is TEXT.
            mValues.put("modified_time", modifiedTime);
            return this;
        }

        /**
         * Uri for launching the app.
         *
         * @see Intent#parseUri(String, int)
         * @return HistoryVideo::uri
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
         * @return HistoryVideo::extra
         */
        public Builder setExtra(String extra) {
            mValues.put("extra", extra);
            return this;
        }

        /**
         * Set the age.
         *
         * @return HistoryVideo::age
         * @deprecated
         */
        @Deprecated
        public Builder setAge(String age) {
            mValues.put("age", age);
            return this;
        }


        /**
         * Build a {@link HistoryVideo} instance.
         *
         * @return {@link HistoryVideo}
         */
        public HistoryVideo build() {
            return new HistoryVideo(this);
        }
    }

    @Override
    public String toString() {
        return new StringBuffer().append(super.toString())
                .append("\n")
                .append("media_id:").append(getMediaId())
                .append("\n")
                .append("source:").append(mValues.getAsInteger("source"))
                .append("\n")
                .append("title:").append(getTitle())
                .append("\n")
                .append("poster_hor:").append(getHorizontalPoster())
                .append("\n")
                .append("poster_ver:").append(getVerticalPoster())
                .append("\n")
                .append("episode_media_id").append(getEpisodeMediaId())
                .append("\n")
                .append("episode_id:").append(getEpisodeId())
                .append("\n")
                .append("season_id").append(getSeasonId())
                .append("\n")
                .append("position:").append(mValues.getAsLong("position"))
                .append("\n")
                .append("duration:").append(mValues.getAsLong("duration"))
                .append("\n")
                .append("modify_time: ").append(getModifiedTime())
                .append("\n")
                .append("uri:").append(getAppLinkIntentUri())
                .append("\n")
                .append("extra").append(getExtra())
                .append("\n")
                .append("age:").append(getAge())
                .append("\n")
                .toString();
    }

    private static String[] getProjectionV4() {
        return new String[] {
                "package_name",
                "media_id",
                "title",
                "source",
                "poster_ver",
                "poster_hor",
                "episode_id",
                "position",
                "duration",
                "percent",
                "modified_time",
                "uri",
                "age"
        };
    }

    private static String[] getProjectionV5() {
        return new String[] {
                "package_name",
                "media_id",
                "title",
                "source",
                "poster_ver",
                "poster_hor",
                "episode_media_id",
                "episode_id",
                "season_id",
                "position",
                "duration",
                "percent",
                "modified_time",
                "uri",
                "extra",
                "age"
        };
    }
}
