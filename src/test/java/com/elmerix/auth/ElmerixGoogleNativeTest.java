/*
 * Tests the native Google sign-in flow. ElmerixGoogleNative.begin runs against a CredentialManager
 * whose account and dismissed state the test sets. The main looper is then idled so the
 * asynchronous result reaches a callback that records each outcome as a string. Success is stored
 * as "token " plus the ID token and failure as the bare code, so each test compares the whole
 * ordered list. A non-empty expected account ID puts a link dialog in front of the result, and
 * only one attempt may be pending at a time.
 */
package com.elmerix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import androidx.credentials.CredentialManager;
import androidx.credentials.CustomCredential;

import com.elmerix.input.ElmerixGamepadActivity;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ElmerixGoogleNativeTest {
    /**
     * Google ID token credentials carry this type; the malformed case keeps a correct bundle under
     * another type to show the type is checked as well.
     */
    private static final String TYPE = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

    private Activity activity;
    /**
     * Both callback methods append here in call order; JUnit makes a new instance per test, so
     * each test starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();
    private final ElmerixGoogleNative.Callback callback = new ElmerixGoogleNative.Callback() {
        @Override public void success(String idToken) {
            results.add("token " + idToken);
        }

        @Override public void failure(String code) {
            results.add(code);
        }
    };

    @Before
    public void setUp() {
        // begin needs a real Activity to host the credential sheet and the link dialog, so the
        // game activity is built and started.
        activity = Robolectric.buildActivity(ElmerixGamepadActivity.class).setup().get();
        // CredentialManager is driven through static setters, so each test resets it to no account
        // and a sheet that is not dismissed; otherwise one test's account would carry into the
        // next.
        CredentialManager.setAccount(null);
        CredentialManager.setDismissed(false);
    }

    @After
    public void tearDown() {
        // Drops any attempt or dialog still pending, so the next test's first begin is not
        // answered BUSY.
        ElmerixGoogleNative.cancel(activity);
    }

    /**
     * Builds a credential as Google returns it: account ID and ID token in a Bundle under the
     * library's keys, wrapped with TYPE.
     */
    private static CustomCredential google(String id, String idToken) {
        Bundle data = new Bundle();
        data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID, id);
        data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, idToken);
        return new CustomCredential(TYPE, data);
    }

    /**
     * Idling after begin means any result posted to the main looper has been delivered before the
     * helper returns; when a link dialog is shown, the result waits for the dialog instead.
     */
    private void begin(String expectedAccountId, String language) {
        ElmerixGoogleNative.begin(activity, "server-client-id", "nonce", expectedAccountId, language, callback);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInWithoutAnAccountToLinkGivesTheIdToken() {
        CredentialManager.setAccount(google("player@example.com", "id-token-1"));
        // An empty expected account ID behaves like none: no dialog appears and the token comes
        // straight back.
        begin("", "en");
        assertEquals(Arrays.asList("token id-token-1"), results);
    }

    @Test
    public void noAccountADismissedSheetAndAMalformedCredentialFail() {
        // No account set gives GOOGLE_UNAVAILABLE; the next begin, with the sheet dismissed, gives
        // CANCELLED.
        begin(null, "en");
        CredentialManager.setDismissed(true);
        begin(null, "en");
        CredentialManager.setDismissed(false);
        // An empty bundle has no ID token, and the credential after it has both fields but a
        // different type; each gives INVALID_CREDENTIAL.
        CredentialManager.setAccount(new CustomCredential(TYPE, new Bundle()));
        begin(null, "en");
        CredentialManager.setAccount(new CustomCredential("com.example.PASSWORD", google("a", "b").getData()));
        begin(null, "en");

        assertEquals(Arrays.asList("GOOGLE_UNAVAILABLE", "CANCELLED", "INVALID_CREDENTIAL", "INVALID_CREDENTIAL"), results);
    }

    @Test
    public void theLinkDialogSpeaksTheAskedLanguageAndLinkCancelAndBackAnswer() {
        CredentialManager.setAccount(google("player@example.com", "id-token-2"));
        // Each row holds a language tag, then the expected title, positive and negative button
        // texts; "es-MX" still gets the Spanish texts, so a region part does not stop the language
        // match.
        String[][] cases = {
            {"en", "Link Google account", "Link", "Cancel"},
            {"es-MX", "Vincular cuenta de Google", "Vincular", "Cancelar"},
            {"pt", "Vincular conta Google", "Vincular", "Cancelar"},
            {"ru", "Привязать Google", "Привязать", "Отмена"},
        };
        for (int i = 0; i < cases.length; i++) {
            begin("elmerix-42", cases[i][0]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(cases[i][1], shadowOf(dialog).getTitle().toString());
            // The dialog message names the account from the credential, so the player sees which
            // Google account would be linked.
            assertTrue(shadowOf(dialog).getMessage().toString().contains("player@example.com"));
            assertEquals(cases[i][2], dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals(cases[i][3], dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            // Rows 0 and 3 press Link and get the token, row 1 presses Cancel and row 2 cancels
            // the dialog as Back would; both of those give CANCELLED.
            if (i == 1) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            else if (i == 2) dialog.cancel();
            else dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The click's result arrives through the main looper, so it is idled before the next
            // row starts another attempt.
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Arrays.asList("token id-token-2", "CANCELLED", "CANCELLED", "token id-token-2"), results);
    }

    @Test
    public void aSecondBeginIsBusyAndCancelDropsThePendingAttempt() {
        CredentialManager.setAccount(google("player@example.com", "id-token-3"));
        // Not idled, so this attempt is still pending when the helper's begin arrives: that call
        // is answered BUSY at once, and the first then completes with the token.
        ElmerixGoogleNative.begin(activity, "server-client-id", "nonce", null, "en", callback);
        begin(null, "en");
        assertEquals(Arrays.asList("BUSY", "token id-token-3"), results);

        results.clear();
        ElmerixGoogleNative.begin(activity, "server-client-id", "nonce", null, "en", callback);
        // Cancelling before the looper runs means the pending result is dropped rather than
        // delivered.
        ElmerixGoogleNative.cancel(activity);
        shadowOf(Looper.getMainLooper()).idle();
        begin("elmerix-42", "en");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling while the link dialog is up dismisses it and reports nothing, so neither
        // attempt adds to results.
        ElmerixGoogleNative.cancel(activity);

        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(), results);
    }
}
