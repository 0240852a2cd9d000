// Stand-in for androidx.credentials (Google sign-in, a sign-in service not rebuilt here): just what
// ElmerixGoogleNative calls.
// It holds no account and answers "no credential". Only a test's own call gives it an account or
// makes the user dismiss the sheet. It answers later, from the main looper, through the Executor it
// is given; a request whose CancellationSignal was cancelled by then gets no result.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import java.util.concurrent.Executor;

public final class CredentialManager {
    private static Credential account;
    private static boolean dismissed;

    private CredentialManager() {
    }

    /** Test hook: the account the device offers, or null for none. */
    public static void setAccount(Credential credential) {
        account = credential;
    }

    /** Test hook: the user dismisses the sign-in sheet. */
    public static void setDismissed(boolean dismiss) {
        dismissed = dismiss;
    }

    /**
     * The context is ignored here, unlike the library, whose create binds the manager to it.
     */
    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    /**
     * The request and context are ignored and no sheet is shown; the library asks the device's
     * providers instead.
     */
    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        final Credential offered = account;
        final boolean dismiss = dismissed;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (signal != null && signal.isCanceled()) return;
            executor.execute(() -> {
                if (dismiss) callback.onError(new GetCredentialCancellationException("dismissed by the user"));
                else if (offered == null) callback.onError(new NoCredentialException("no credential available"));
                else callback.onResult(new GetCredentialResponse(offered));
            });
        });
    }
}
