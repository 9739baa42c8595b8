/*
 * Leanback presenter for row-set icons. It dims every icon except the one whose string id is
 * selected, marks the current row set, and loads icon images over HTTP into a shared cache.
 * RowSetsPresenter calls setSelectID when a title gains focus; that stores the id and raises
 * update_icon_menu with 1. Each image is fetched once per string id and reused from the static map
 * afterwards.
 */
package ag.a24h._leanback.dialog.presenter;

import ag.a24h.R;
import ag.a24h.api.RowSets;
import ag.common.tools.GlobalVar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

public class RowSetsIconPresenter extends Presenter {
    private static final String TAG = RowSetsIconPresenter.class.getName();
    /**
     * Id of the row set whose title has focus; it is static, so every instance and
     * RowSetsPresenter share it.
     */
    protected static String selectID = "";

    /**
     * Shared by all instances, keyed by the row set's string id, and never cleared.
     */
    protected final static HashMap<String, Bitmap> cacheImage = new HashMap<>();

    private final AsyncHttpClient client = new AsyncHttpClient();

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_row_sets_icon, parent, false);
        return new ViewHolder(view);
    }

    public static void setSelectID(final String selectID) {
        RowSetsIconPresenter.selectID = selectID;
        GlobalVar.GlobalVars().action("update_icon_menu",1);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {

        final RowSets.RowSetsIcon obj = (RowSets.RowSetsIcon) item;
        final View view = viewHolder.view;
        // Icon views never take focus.
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);

        final ImageView mImageView = view.findViewById(R.id.icon);
        mImageView.setTag(obj.getStringId());

        // The icon for the selected id is fully opaque and every other icon is drawn at 0.6.
        mImageView.setAlpha((obj.getStringId().equals(selectID) ? 1f : 0.6f));
        final Bitmap icon = cacheImage.get(obj.getStringId());
        if (icon == null) {
            final String url = obj.getImage();
            if (url != null && !url.isEmpty()) {
                // On success the decoded bitmap is cached before it is shown, so later binds skip
                // the request. A failure caches nothing, so the next bind tries again.
                client.get(view.getContext(), url, null, "image/png", new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(final int statusCode, final Header[] headers, final byte[] binaryData) {
                        final Bitmap img = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                        cacheImage.put(obj.getStringId(), img);
                        if (obj.getStringId().equals(mImageView.getTag())) {
                            mImageView.setImageBitmap(img);
                        }

                    }

                    @Override
                    public void onFailure(final int statusCode, final Header[] headers, final byte[] binaryData, final Throwable error) {
                    }
                });
            } else {
                // With no url the image is cleared, so a recycled view does not keep an old icon.
                mImageView.setImageBitmap(null);

            }
        } else {
            mImageView.setImageBitmap(icon);
        }
        // The select marker compares the numeric id with the current row set, apart from the
        // string-id highlight above.
        view.findViewById(R.id.select).setVisibility(obj.getId() == RowSets.getCurrentRowSetID() ? View.VISIBLE : View.GONE);

        Log.i(TAG, "RowSetsIconPresenter: " + selectID + " state:" +obj.getStringId().equals(selectID));
    }

    @Override
    public void onUnbindViewHolder(final ViewHolder viewHolder) {
    }


}
