// Stand-in for the Google sign-in service: opens the account picker and reads the picked account from its result extras.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class SignInClient {
    public static final String ACTION_BEGIN_SIGN_IN = "com.google.android.gms.auth.api.identity.BEGIN_SIGN_IN";
    /** Status code of the ApiException thrown when no credential came back. */
    public static final int STATUS_NO_CREDENTIAL = 16;

    private final Activity activity;

    SignInClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * The request is ignored, and a picker PendingIntent is returned at once. The real client
     * passes the request to Google Play services and can fail, for example when no account is
     * available.
     */
    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        PendingIntent picker = PendingIntent.getActivity(activity, 0,
                new Intent(ACTION_BEGIN_SIGN_IN), PendingIntent.FLAG_IMMUTABLE);
        return Task.forResult(new BeginSignInResult(picker));
    }

    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        if (data == null || data.getStringExtra(SignInCredential.EXTRA_ID) == null) {
            throw new ApiException(STATUS_NO_CREDENTIAL);
        }
        String picture = data.getStringExtra(SignInCredential.EXTRA_PROFILE_PICTURE_URI);
        return new SignInCredential(
                data.getStringExtra(SignInCredential.EXTRA_ID),
                data.getStringExtra(SignInCredential.EXTRA_ID_TOKEN),
                data.getStringExtra(SignInCredential.EXTRA_PASSWORD),
                data.getStringExtra(SignInCredential.EXTRA_DISPLAY_NAME),
                data.getStringExtra(SignInCredential.EXTRA_FAMILY_NAME),
                data.getStringExtra(SignInCredential.EXTRA_GIVEN_NAME),
                data.getStringExtra(SignInCredential.EXTRA_PHONE_NUMBER),
                picture != null ? Uri.parse(picture) : null);
    }
}
