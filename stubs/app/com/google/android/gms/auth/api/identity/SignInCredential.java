// Stand-in for the Google sign-in service: the account picked in the account picker.
package com.google.android.gms.auth.api.identity;

import android.net.Uri;

public final class SignInCredential {
    /**
     * These extra names exist only in this stub. The real client reads the credential from the
     * result Intent as one parcelled object, not as separate string extras.
     */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_FAMILY_NAME = "familyName";
    public static final String EXTRA_GIVEN_NAME = "givenName";
    public static final String EXTRA_PHONE_NUMBER = "phoneNumber";
    /** A Uri string. */
    public static final String EXTRA_PROFILE_PICTURE_URI = "profilePictureUri";

    private final String id;
    private final String idToken;
    private final String password;
    private final String displayName;
    private final String familyName;
    private final String givenName;
    private final String phoneNumber;
    private final Uri profilePictureUri;

    SignInCredential(String id, String idToken, String password, String displayName, String familyName,
                     String givenName, String phoneNumber, Uri profilePictureUri) {
        this.id = id;
        this.idToken = idToken;
        this.password = password;
        this.displayName = displayName;
        this.familyName = familyName;
        this.givenName = givenName;
        this.phoneNumber = phoneNumber;
        this.profilePictureUri = profilePictureUri;
    }

    public String getId() {
        return id;
    }

    public String getGoogleIdToken() {
        return idToken;
    }

    public String getPassword() {
        return password;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Uri getProfilePictureUri() {
        return profilePictureUri;
    }
}
