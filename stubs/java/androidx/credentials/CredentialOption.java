// Stand-in for androidx.credentials (Google sign-in, a sign-in service not rebuilt here): just what
// ElmerixGoogleNative calls.
package androidx.credentials;

/** The option base class that a GetCredentialRequest takes. */
public abstract class CredentialOption {
}
