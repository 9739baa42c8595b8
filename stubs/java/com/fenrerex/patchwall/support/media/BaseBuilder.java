/*
 * Stand-in for the base builder class of the Xiaomi PatchWall launcher's media SDK (not available
 * to this build). Written for this project from the builders in src/main/java (HistoryVideo,
 * LocalHistoryVideo, Subscription, TransactionalVideo), which set up mValues in their
 * constructors and add the columns of their own table.
 */
package com.fenrerex.patchwall.support.media;

import android.content.ContentValues;

public abstract class BaseBuilder {

    /**
     * The columns collected so far; the built record keeps this object.
     */
    protected ContentValues mValues;

    /**
     * The package the record belongs to. PatchWallUtils sets it to the caller's package when a
     * record is written.
     */
    public BaseBuilder setPackageName(String packageName) {
        mValues.put("package_name", packageName);
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(mValues);
    }
}
