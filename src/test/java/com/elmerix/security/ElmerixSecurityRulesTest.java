/*
 * Tests the matching rule: a package name must equal a listed name exactly, case included, while a
 * label matches a listed name as a whole, ignoring case and ordinary, no-break and zero-width
 * spaces. Null for either argument is allowed.
 */
package com.elmerix.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ElmerixSecurityRulesTest {

    @Test
    public void packagesMatchExactly() {
        assertTrue(ElmerixSecurityRules.blocked("com.android.vending.billing.InAppBillingService.LUCK", null));
        assertFalse(ElmerixSecurityRules.blocked("com.gameguardian.helper", null));
        assertFalse(ElmerixSecurityRules.blocked("COM.GAMEGUARDIAN", null));
        assertFalse(ElmerixSecurityRules.blocked(null, null));
    }

    @Test
    public void labelsMatchWholeIgnoringCaseAndSpaces() {
        assertTrue(ElmerixSecurityRules.blocked(null, "Lucky Patcher"));
        // The no-break space, zero-width space and trailing space are all dropped before the label
        // is compared.
        assertTrue(ElmerixSecurityRules.blocked("com.other", "Game\u00A0Guar\u200Bdian "));
        assertFalse(ElmerixSecurityRules.blocked(null, "GameGuardian Pro"));
    }
}
