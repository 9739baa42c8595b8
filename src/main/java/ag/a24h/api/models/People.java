/*
 * Holds one credit entry that links a Person to a role and an alias, with the person's images
 * looked up by type.
 */
package ag.a24h.api.models;

import ag.a24h.api.models.system.Image;
import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class People extends DataObject
{
    @SerializedName("person") public Person person;
    @SerializedName("role" ) public String role;
    @SerializedName("alias" ) public String alias;

    @SerializedName("id" ) public int id;


    @Override
    public long getId() {
        return id;
    }

    public class Person extends DataObject {

        @SerializedName("name")
        public String name;

        @SerializedName("id")
        public int id;

        @SerializedName("birth_date")
        public String birthDate;

        @SerializedName("images")
        public Image[] images;

        @Override
        public long getId() {
            return id;
        }

        /**
         * Returns the src of the first image whose type equals the argument, falls back to the
         * first image when none match, and returns an empty string when there are no images.
         */
        public String getImage( String type )
        {
            if( images == null || images.length == 0 ) return "";
            for ( Image img : images )
            {

                if ( img.type != null && img.type.equals( type ) )
                    return img.src;
            }
            return images[ 0 ].src;
        }
    }
}
