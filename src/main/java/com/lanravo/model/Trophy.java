/*
 * Model of a trophy that crosses component boundaries as a single JSON string: writeToParcel
 * serializes the whole object with the shared Lanravo.GSON instance and CREATOR parses it back, so
 * any field Gson writes survives the round trip.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.Lanravo;

/**
 * A trophy and its state for the user: AWARDED trophies can be claimed, then they are CLAIMED.
 * It travels in a Parcel as one JSON string.
 */
public class Trophy implements Parcelable {

    private String id;
    private String name;
    private String description;
    private String state;

    /**
     * Returns the body that claims a trophy through UserApi.claimTrophy.
     */
    public static Trophy createClaimTrophy() {
        // Only state is set; id, name and description stay null.
        Trophy trophy = new Trophy();
        trophy.state = "CLAIMED";
        return trophy;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The state, such as "AWARDED" or "CLAIMED". */
    public String getState() {
        return state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flags are ignored and the object is written as one string, so createFromParcel must read
        // exactly one string back.
        dest.writeString(Lanravo.GSON.toJson(this));
    }

    public static final Creator<Trophy> CREATOR = new Creator<Trophy>() {
        @Override
        public Trophy createFromParcel(Parcel source) {
            return Lanravo.GSON.fromJson(source.readString(), Trophy.class);
        }

        @Override
        public Trophy[] newArray(int size) {
            return new Trophy[size];
        }
    };
}
