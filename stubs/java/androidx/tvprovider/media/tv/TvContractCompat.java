/*
 * Stand-in for androidx.tvprovider's TvContractCompat (the tvprovider artifact is not available
 * to this build): a small replacement written for this project with only the members the app
 * calls, built on the platform's android.media.tv.TvContract (API 26+).
 */
package androidx.tvprovider.media.tv;

import android.media.tv.TvContract;
import android.net.Uri;

public final class TvContractCompat {

    private TvContractCompat() {
    }

    /**
     * The content uri of one preview program on the home screen, e.g. for delete().
     */
    public static Uri buildPreviewProgramUri(long previewProgramId) {
        return TvContract.buildPreviewProgramUri(previewProgramId);
    }
}
