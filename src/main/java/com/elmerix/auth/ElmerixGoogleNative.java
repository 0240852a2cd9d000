/*
 * Runs one Google sign-in through the AndroidX Credential Manager and reports either an ID token
 * or a short failure code to the caller's Callback. begin refuses with BUSY while an attempt is in
 * flight, asks for a Sign in with Google credential carrying the given nonce, checks the
 * credential's type, and, when an expected account id is given, asks the user to confirm in a
 * localized dialog before handing over the token. The attempt is tracked in static state shared by
 * begin, its callbacks and cancel: the pending signal, the open dialog and the generation counter.
 * begin, cancel and the result callbacks all run on the UI thread, so that state is touched from
 * one thread.
 */
package com.elmerix.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

public final class ElmerixGoogleNative {
    /**
     * Outcomes are an ID token or one of BUSY, CANCELLED, INVALID_CREDENTIAL and
     * GOOGLE_UNAVAILABLE; an attempt stopped by cancel gets no outcome at all.
     */
    public interface Callback {
        void success(String idToken);
        void failure(String code);
    }

    /**
     * Non-null from the start of an attempt until its outcome is delivered, including while the
     * dialog is open, and that is what makes begin answer BUSY.
     */
    private static CancellationSignal pending;
    /**
     * Kept so that cancel can dismiss a dialog the user has not answered yet.
     */
    private static AlertDialog confirmation;
    // Bumped on every new attempt and on cancel so stale callbacks are ignored.
    private static int generation;

    public static void begin(
        Activity activity,
        String serverClientId,
        String nonce,
        String expectedAccountId,
        String language,
        Callback callback
    ) {
        activity.runOnUiThread(() -> {
            if (pending != null) {
                callback.failure("BUSY");
                return;
            }

            // Each callback and dialog listener compares this captured number with generation and
            // does nothing if cancel or a newer attempt has moved it on.
            int attempt = ++generation;
            pending = new CancellationSignal();
            try {
                GetSignInWithGoogleOption option = new GetSignInWithGoogleOption
                    .Builder(serverClientId)
                    .setNonce(nonce)
                    .build();
                GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(option)
                    .build();
                CredentialManager manager = CredentialManager.create(activity);
                // activity::runOnUiThread serves as the executor, so onResult and onError run on
                // the UI thread next to the static state.
                manager.getCredentialAsync(
                    activity,
                    request,
                    pending,
                    activity::runOnUiThread,
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse response) {
                            if (attempt != generation) return;
                            try {
                                Credential credential = response.getCredential();
                                // Only a CustomCredential of one of the two Google ID token types
                                // gets through; anything else throws and ends in the catch below
                                // as INVALID_CREDENTIAL.
                                if (
                                    !(credential instanceof CustomCredential) ||
                                    (
                                        !credential.getType().equals(
                                            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
                                        ) &&
                                        !credential.getType().equals(
                                            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL"
                                        )
                                    )
                                ) throw new IllegalStateException();
                                GoogleIdTokenCredential google = GoogleIdTokenCredential.createFrom(credential.getData());
                                // With no account to match, the token is delivered at once without
                                // a dialog; pending is cleared first so the callback may start
                                // another begin.
                                if (expectedAccountId == null || expectedAccountId.isEmpty()) {
                                    pending = null;
                                    callback.success(google.getIdToken());
                                    return;
                                }
                                // English is the default and is replaced when the language prefix
                                // matches, for example "pt-BR" picks Portuguese; a null language
                                // throws here and is reported as INVALID_CREDENTIAL.
                                String title = "Link Google account";
                                String message = "Link " + google.getId() + " to Elmerix account " + expectedAccountId + "?";
                                String link = "Link";
                                String cancel = "Cancel";
                                if (language.startsWith("es")) {
                                    title = "Vincular cuenta de Google";
                                    message = "¿Vincular " + google.getId() + " con la cuenta de Elmerix " + expectedAccountId + "?";
                                    link = "Vincular";
                                    cancel = "Cancelar";
                                } else if (language.startsWith("pt")) {
                                    title = "Vincular conta Google";
                                    message = "Vincular " + google.getId() + " à conta Elmerix " + expectedAccountId + "?";
                                    link = "Vincular";
                                    cancel = "Cancelar";
                                } else if (language.startsWith("ru")) {
                                    title = "Привязать Google";
                                    message = "Привязать " + google.getId() + " к аккаунту Elmerix " + expectedAccountId + "?";
                                    link = "Привязать";
                                    cancel = "Отмена";
                                }
                                // pending stays set while the dialog is shown, so the attempt
                                // still counts as busy until a button, back-out or cancel ends it.
                                confirmation = new AlertDialog.Builder(activity)
                                    .setTitle(title)
                                    .setMessage(message)
                                    .setPositiveButton(link, (dialog, which) -> {
                                        if (attempt != generation) return;
                                        pending = null;
                                        confirmation = null;
                                        callback.success(google.getIdToken());
                                    })
                                    .setNegativeButton(cancel, (dialog, which) -> {
                                        if (attempt != generation) return;
                                        pending = null;
                                        confirmation = null;
                                        callback.failure("CANCELLED");
                                    })
                                    .setOnCancelListener(dialog -> {
                                        if (attempt != generation) return;
                                        pending = null;
                                        confirmation = null;
                                        callback.failure("CANCELLED");
                                    })
                                    .show();
                            } catch (Exception exception) {
                                // Reached only after the generation check has passed, so this
                                // failure always belongs to the current attempt.
                                pending = null;
                                callback.failure("INVALID_CREDENTIAL");
                            }
                        }

                        @Override
                        public void onError(GetCredentialException exception) {
                            // A user cancellation in the Google sheet maps to CANCELLED, and every
                            // other credential error maps to GOOGLE_UNAVAILABLE.
                            if (attempt != generation) return;
                            pending = null;
                            callback.failure(
                                exception instanceof GetCredentialCancellationException
                                    ? "CANCELLED"
                                    : "GOOGLE_UNAVAILABLE"
                            );
                        }
                    }
                );
            } catch (Exception exception) {
                // Covers failures while building the request or starting the call, before any
                // callback exists.
                pending = null;
                callback.failure("GOOGLE_UNAVAILABLE");
            }
        });
    }

    public static void cancel(Activity activity) {
        activity.runOnUiThread(() -> {
            // Moving generation first makes callbacks that are already queued for the old attempt
            // return early, so the caller receives no outcome for it.
            generation++;
            if (pending != null) pending.cancel();
            pending = null;
            if (confirmation != null) confirmation.dismiss();
            confirmation = null;
        });
    }
}
