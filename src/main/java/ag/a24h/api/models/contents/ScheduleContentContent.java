/*
 * Holds a content item's title, short text, cover and age rating as read by Gson, and looks up
 * whether it is a favorite. isFavorite wraps Favorite, which sends a request to
 * contents/<id>/favorite through DataSource and parses the reply into a Favorite object. A 404
 * from the server reaches the caller as onLoad(null), and other errors are passed on unchanged.
 */
package ag.a24h.api.models.contents;

import ag.a24h.api.Message;
import ag.a24h.api.models.system.property.Favorite;
import ag.common.data.DataLongObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public class ScheduleContentContent extends DataLongObject {

	@SerializedName("title")
	public String name;
	@SerializedName("short")
	public String shortDescription;
	@SerializedName("cover")
	public ContentCover cover;
	@SerializedName("age")
	public int age;

	public ScheduleContentContent() {
		
	}

	public ScheduleContentContent(String id, String name) {
		// Sets the inherited id_2 field, so getStringId can build the favorite request path for
		// this item.
		id_2 = id;
		this.name = name;
	}
	
	public void isFavorite(final Favorite.LoaderOne loaderOne) {
		this.Favorite(
			new Favorite.LoaderOne() {
				@Override
				public void onLoad(Favorite favorite) {
					if (loaderOne != null)
						loaderOne.onLoad(favorite);
				}
	
				@Override
				public void onError(int code, Message message) {
					// A 404 means there is no favorite record for this item, so it is reported as
					// a successful load with no favorite.
					if (code == 404){
						if (loaderOne != null)
							loaderOne.onLoad(null);
					} else {
						if (loaderOne != null)
							loaderOne.onError(code, message);
					}
				}
			}
		);		
	}

	public void Favorite(final Favorite.LoaderOne loaderOne) {
		Favorite(
			getStringId(),
			loaderOne
		);
	}

	static public void Favorite(String contentId, final Favorite.LoaderOne loaderOne){
		DataSource.call(
			new String[] { "contents", contentId, "favorite" }, 
			new ResponseObject.LoaderAll() {

				@Override
				public void onLoad(String json) {
					try {
						Favorite fr = new Gson().fromJson(json, Favorite.class);

						loaderOne.onLoad(fr);
					} catch (JsonSyntaxException | IllegalStateException exception) {
						if (loaderOne != null)
							loaderOne.onError(-1, new Message(new Message.Error(exception.getMessage())));
					}
				}

				@Override
				public void onError(int code, Message message) {
					loaderOne.onError(code, message);
				}
			},
			null
		);
	}
	
}
