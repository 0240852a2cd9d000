// Stand-in for androidx.credentials (Google sign-in, a sign-in service not rebuilt here): just what
// ElmerixGoogleNative calls.
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
