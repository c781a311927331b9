/*
 * Describes one aggregator tile and moves it between components either as a Parcel or as a JSON
 * string. The parcel constructor and writeToParcel must agree field by field and in the same
 * order, with images carried as a Gson JSON string. CREATOR hands Android the parcel constructor.
 * Equality and hashing use ref_id alone, so tiles sharing a ref_id count as one in sets and maps
 * whatever their other fields hold.
 */
package com.symerex.client.connect.core.aggregator.rest;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.symerex.client.rest.data.ImageData;

import java.util.ArrayList;
import java.util.List;

/**
 * Aggregator tile that can be passed as a Parcelable or converted to and from JSON with Gson. The
 * two forms carry the same fields.
 */
public class Tile implements Parcelable {
    public String ref_id;
    public String ref_type;
    public int display_position;

    public String name;
    public String description;
    public String thumbnail_id;
    public List<String> thumbnail_format_list;
    public List<ImageData> images;
    public List<String> category;
    public List<String> genre_list;

    public List<String> sku_ids;

    public String network;

    public String series_id;
    public String external_url;
    public String start_time;
    public String end_time;
    public int duration;
    public String offer_type;
    public String em_format;


    /**
     * Defaults give every string field "", every list an empty ArrayList and both ints 0, so
     * Gson-built tiles missing fields in their JSON stay non-null.
     */
    public Tile() {
        ref_id = "";
        ref_type = "";
        display_position = 0;
        name = "";
        description = "";
        thumbnail_id = "";
        thumbnail_format_list = new ArrayList<>();
        images = new ArrayList<>();
        category = new ArrayList<>();
        genre_list = new ArrayList<>();

        sku_ids = new ArrayList<>();

        network = "";

        series_id = "";
        external_url = "";
        start_time = "";
        end_time = "";
        duration = 0;
        offer_type = "";
        em_format = "";
    }
    @Override
    public boolean equals(Object o) {
        Tile cmp = (Tile) o;
        return ref_id.equals(cmp.ref_id);
    }

    @Override
    public int hashCode() {
        return ref_id.hashCode();
    }

    /**
     * Reads must stay in exactly the order of writeToParcel. images is parcelled as a JSON string.
     */
    protected Tile(Parcel in) {
        ref_id = in.readString();
        ref_type = in.readString();
        display_position = in.readInt();
        name = in.readString();
        description = in.readString();
        thumbnail_id = in.readString();
        // createStringArrayList is the read side of writeStringList, so each list must be read at
        // the same position where it was written.
        thumbnail_format_list = in.createStringArrayList();
        // The TypeToken keeps the ImageData element type, so the list is rebuilt as real ImageData
        // objects. Example: an empty list travels as "[]" and comes back empty, while a null list
        // is written as "null" and comes back null.
        images = new Gson().fromJson(in.readString(), new TypeToken<List<ImageData>>() {}.getType());
        category = in.createStringArrayList();
        genre_list = in.createStringArrayList();
        sku_ids = in.createStringArrayList();
        network = in.readString();
        series_id = in.readString();
        external_url = in.readString();
        start_time = in.readString();
        end_time = in.readString();
        duration = in.readInt();
        offer_type = in.readString();
        em_format = in.readString();
    }


    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ref_id);
        dest.writeString(ref_type);
        dest.writeInt(display_position);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(thumbnail_id);
        dest.writeStringList(thumbnail_format_list);
        // Write side of the images JSON string; it must stay between thumbnail_format_list and
        // category to match the reading order.
        dest.writeString(new Gson().toJson(images));
        dest.writeStringList(category);
        dest.writeStringList(genre_list);
        dest.writeStringList(sku_ids);
        dest.writeString(network);
        dest.writeString(series_id);
        dest.writeString(external_url);
        dest.writeString(start_time);
        dest.writeString(end_time);
        dest.writeInt(duration);
        dest.writeString(offer_type);
        dest.writeString(em_format);
    }

    /**
     * Android finds this public static field by the name CREATOR when unparcelling a Tile.
     */
    public static final Creator<Tile> CREATOR = new Creator<Tile>() {
        @Override
        public final Tile createFromParcel(Parcel in) {
            return new Tile(in);
        }

        @Override
        public final Tile[] newArray(int size) {
            // Only allocates the array; Android fills it through createFromParcel.
            return new Tile[size];
        }
    };




    // Serialize object to a json
    public String toJsonString() {
        // Like the parcel, the JSON form includes images.
        Gson gsonTile = new GsonBuilder().create();
        // Serializes all public instance fields, including images and the other lists; CREATOR is
        // static, so Gson leaves it out by default.
        String json = gsonTile.toJson(this);
        return json;
    }

    // Deserialize the object from json
    public static Tile fromJsonString(String json) {
        Gson gsonTile = new Gson();
        // Gson builds the tile through the no-argument constructor, so fields missing from the
        // JSON keep their defaults; malformed JSON throws a JsonSyntaxException.
        Tile tile = gsonTile.fromJson(json, Tile.class);
        return tile;
    }

}
