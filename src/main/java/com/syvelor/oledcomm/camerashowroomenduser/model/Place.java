/*
 * Holds a showroom's access code, image, coordinates, name, id and Location, and makes them
 * Parcelable. writeToParcel and the private Parcel constructor must keep the same order: six
 * strings, then the Location. A field added to one side but not the other shifts every later read.
 */
package com.syvelor.oledcomm.camerashowroomenduser.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A showroom read from the database; it travels to ContentActivity as the "selectedPlace" extra.
 */
public class Place implements Parcelable {

    private String accessCode;
    private String image;
    private String lat;
    private String longi;
    private String name;
    private String uuid;
    private Location location;

    public Place(String accessCode, String image, String lat, String longi, String name, String uuid, Location location) {
        this.accessCode = accessCode;
        this.image = image;
        this.lat = lat;
        this.longi = longi;
        this.name = name;
        this.uuid = uuid;
        this.location = location;
    }

    /**
     * Reads in writeToParcel's order. The Location class loader is passed so readParcelable can
     * rebuild it.
     */
    private Place(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.<Location>readParcelable(Location.class.getClassLoader()));
    }

    /**
     * The platform looks up this public static CREATOR to rebuild a Place from a parcel.
     */
    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    public String getAccessCode() {
        return accessCode;
    }

    public Location getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public int describeContents() {
        // 0 means the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessCode);
        dest.writeString(image);
        dest.writeString(lat);
        dest.writeString(longi);
        dest.writeString(name);
        dest.writeString(uuid);
        // A null location is written as null and read back as null.
        dest.writeParcelable(location, flags);
    }
}
