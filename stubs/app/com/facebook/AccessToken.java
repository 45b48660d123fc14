// Stand-in for the Facebook sign-in service: the token a login produced, with the profile JSON text of the Graph "me" answer.
package com.facebook;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String profileJson;

    public AccessToken(String token, String applicationId, String profileJson) {
        this.token = token;
        this.applicationId = applicationId;
        this.profileJson = profileJson;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public boolean isExpired() {
        return false;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getToken() {
        return token;
    }

    String getProfileJson() {
        return profileJson;
    }
}
