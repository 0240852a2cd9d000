// Stand-in for the googleid library (Google sign-in, a sign-in service not rebuilt here): just what
// ElmerixGoogleNative calls.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

/** No server checks the client id or the nonce here, so the option keeps neither. */
public final class GetSignInWithGoogleOption extends CredentialOption {
    private GetSignInWithGoogleOption() {
    }

    public static final class Builder {
        public Builder(String serverClientId) {
        }

        public Builder setNonce(String nonce) {
            return this;
        }

        public GetSignInWithGoogleOption build() {
            return new GetSignInWithGoogleOption();
        }
    }
}
