/*
 * Minimal id and name model read from JSON by Gson, used for list items. Subclasses such as Info
 * override isSelect, which always returns false here.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Класс используетья как минимальная модель данных
 *
 * */

public class Name extends DataObject {

    @SerializedName("name")
    public String name;

    @SerializedName("id")
    protected final long id;

    @Override
    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Name(long id, String name){
        this.id = id;
        this.name = name;
    }

    /**
     * Ids are array indexes: {"a","b"} gives Name(0,"a") and Name(1,"b").
     */
    public static Name[] fromStrings(String[] strings) {
        Name[] list = new Name[strings.length];
        int i = 0;
        for (String id: strings) {
            list[i] = new Name(i, id);
            i++;
        }
        return list;
    }

    /**
     * Returns name unchanged, so a null name gives null.
     */
    @Override
    public String toString(){
        return this.name;
    }

    public boolean isSelect(){
        return false;
    }
}
