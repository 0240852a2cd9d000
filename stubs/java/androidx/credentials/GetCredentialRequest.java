// Stand-in for androidx.credentials (Google sign-in, a sign-in service not rebuilt here): just what
// ElmerixGoogleNative calls.
package androidx.credentials;

/** The stand-in's answer does not depend on the options asked for, so the request keeps none. */
public final class GetCredentialRequest {
    private GetCredentialRequest() {
    }

    public static final class Builder {
        public Builder addCredentialOption(CredentialOption option) {
            return this;
        }

        /**
         * This builds even with no options; the library's build throws then.
         */
        public GetCredentialRequest build() {
            return new GetCredentialRequest();
        }
    }
}
