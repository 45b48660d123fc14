// Stand-in for the Google sign-in service: the failure thrown when no credential comes back.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode) {
        super("status " + statusCode);
    }
}
