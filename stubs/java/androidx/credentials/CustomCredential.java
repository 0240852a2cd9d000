// Stand-in for androidx.credentials (Google sign-in, a sign-in service not rebuilt here): just what
// ElmerixGoogleNative calls.
package androidx.credentials;

import android.os.Bundle;

/**
 * This stub has no empty-type check, which the library has.
 */
public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
    }
}
