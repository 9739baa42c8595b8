/*
 * Stand-in for the base record class of the Xiaomi PatchWall launcher's media SDK (not available
 * to this build). Written for this project from the record classes beside it in src/main/java
 * (HistoryVideo, LocalHistoryVideo, Subscription, TransactionalVideo): a record is a set of
 * ContentValues, one value per column of the launcher's table.
 */
package com.fenrerex.patchwall.support.media;

import android.content.ContentValues;

public abstract class BaseRecord {

    /**
     * The columns of the record. The subclasses fill it from their builders.
     */
    protected ContentValues mValues;

    /**
     * A copy of the columns, as sent to the launcher's content provider.
     */
    public ContentValues toContentValues() {
        return mValues == null ? new ContentValues() : new ContentValues(mValues);
    }

    /**
     * The first line of the subclasses' toString: the record type and its package.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "\npackage_name:" + (mValues == null ? null : mValues.getAsString("package_name"));
    }
}
