/*
 * Read-only user record: every field is private, with getters and no setters; email is stored but
 * has no getter here.
 */
package com.lanravo.model;

/**
 * A Lanravo user.
 */
public class User {

    private String id;
    private String username;
    private String email;
    private boolean emailVerified;
    private double zBalance;
    private String avatarUrl;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    /** True once the user has confirmed the email address. */
    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** Balance of the Z currency. */
    public double getZBalance() {
        return zBalance;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String toString() {
        // Only id and username go into the text, so email and balance stay out of any log that
        // prints a User.
        return "User{id=" + id + ", username=" + username + "}";
    }
}
