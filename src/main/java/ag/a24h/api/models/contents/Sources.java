/*
 * Lists where a content item can be watched, as library ids and catch-up entries read by Gson.
 * isEmpty uses the current playback type and the current library or channel to decide whether the
 * item has any source apart from the one already open. The other methods count the ids or resolve
 * them into Library objects.
 */
package ag.a24h.api.models.contents;

import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.models.Library;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataLongObject;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Sources extends DataLongObject {

	protected final static String TAG = Sources.class.getSimpleName();

	@SerializedName("library_ids")
	public int[] libraryIds;

	@SerializedName("catchups")
	public CatchUp[] catchUps;

	// Also counts as empty when the only source is the currently open library or channel
	public boolean isEmpty(){
		Log.i(TAG, "library:" + ((libraryIds == null) ? "null": libraryIds.length) +" catchUps:" + ((catchUps == null) ? "null": catchUps.length));
		// Starts as empty only when both arrays are null or have no items.
		boolean ret = (libraryIds == null || libraryIds.length == 0 ) && (catchUps == null || catchUps.length == 0 );
		// Reached only when exactly one of the two kinds is present, so only a single library or a
		// single catch-up can be discounted.
		if (!ret && (libraryIds == null || libraryIds.length == 0 || catchUps == null || catchUps.length == 0 )){
			if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod || PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.pack_shot){
				// Example: libraryIds {7}, catchUps null, playback type vod and
				// Library.isCurrent(7) true gives true, because the only source is the library
				// already open.
				if( libraryIds != null && libraryIds.length == 1 && Library.isCurrent(libraryIds[0]) ) {
					ret = true;
				}
			}
			if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live){
				if( catchUps != null && catchUps.length == 1 ) {
					// In live playback, a single catch-up whose channel is the current channel is
					// discounted in the same way.
					if( ChannelList.isCurrent(ChannelList.get(catchUps[0].channel_id))) {
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	public int getLibrariesSize(){
		return (libraryIds == null) ? 0: libraryIds.length;
	}

	public Library[] getLibraryes(){
		ArrayList<Library> list = new ArrayList<>();
		if (libraryIds == null)
			return new Library[0];
		for (int id: libraryIds) {
			// Ids for which Library.getLibrary returns null are dropped, so the array can be
			// shorter than getLibrariesSize.
			Library library = Library.getLibrary(id);
			if (library != null)
				list.add(library);
		}
		return list.toArray(new Library[0]);
	}

	public int getCatchUpsSize(){
		return (catchUps == null) ? 0: catchUps.length;
	}

	
	public interface Loader extends ResponseObject.LoaderResult{
		void onLoad(Sources source);
	}

}
