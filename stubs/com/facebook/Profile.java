// Stand-in for the Facebook Android SDK's com.facebook.Profile: the signed-in account's profile.
package com.facebook;

public final class Profile {
    private static Profile current;
    private final String id;
    private final String name;

    /**
     * First, middle and last names and the link are dropped here.
     */
    public Profile(String id, String firstName, String middleName, String lastName, String name, android.net.Uri linkUri) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
