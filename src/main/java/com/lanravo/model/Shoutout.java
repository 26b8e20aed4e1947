/*
 * A shoutout as parsed by Gson, with its ownership, active flag and price. It also serves as the
 * request body for activating one.
 */
package com.lanravo.model;

/**
 * A taunt the user can buy with Z and show on the profile.
 */
public class Shoutout {

    private String id;
    private String text;
    private boolean owned;
    private boolean active;
    /**
     * A double, shown by ShoutoutPurchaseDialog with the "0.##" pattern.
     */
    private double price;

    /**
     * Returns the body that activates a shoutout through UserApi.updateUserShoutout.
     */
    public static Shoutout createActivateShoutOut() {
        Shoutout shoutout = new Shoutout();
        // Every other field keeps its default (null id and text, false owned, zero price). Whether
        // those are sent depends on how the API client serializes the body.
        shoutout.active = true;
        return shoutout;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isOwned() {
        return owned;
    }

    /** Price in Z. */
    public double getPrice() {
        return price;
    }
}
