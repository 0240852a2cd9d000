// Stand-in for the googleid library (Google sign-in, a sign-in service not rebuilt here): just what
// ElmerixGoogleNative calls.
// A Google ID token credential travels as a CustomCredential of the Google ID token type whose
// Bundle holds the account id and the ID token under the two keys below.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public final class GoogleIdTokenCredential {
    public static final String BUNDLE_KEY_ID = "id";
    public static final String BUNDLE_KEY_ID_TOKEN = "id_token";

    private final String id;
    private final String idToken;

    private GoogleIdTokenCredential(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    /** Throws IllegalArgumentException when the Bundle lacks the id or the ID token. */
    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String id = data.getString(BUNDLE_KEY_ID);
        String idToken = data.getString(BUNDLE_KEY_ID_TOKEN);
        // The library throws GoogleIdTokenParsingException here, not IllegalArgumentException.
        if (id == null || id.isEmpty() || idToken == null || idToken.isEmpty()) {
            throw new IllegalArgumentException("malformed Google ID token credential");
        }
        return new GoogleIdTokenCredential(id, idToken);
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }
}
