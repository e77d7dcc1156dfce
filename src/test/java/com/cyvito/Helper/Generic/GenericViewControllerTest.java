/*
 * Exercises two helpers that every screen inherits, through a login screen instance that is only
 * created and never started. The first reads a date string and accepts only the T-separated form,
 * with or without a fraction. The second signs a token as Base64 HMAC-SHA256 under a fixed key.
 */
package com.cyvito.Helper.Generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.cyvito.Views.Login.LoginViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.GregorianCalendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class GenericViewControllerTest {

    private final GenericViewController screen = Robolectric.buildActivity(LoginViewController.class).get();

    @Test
    public void getDateStringReadsTheTFormWithOrWithoutMillisOnly() {
        // GregorianCalendar counts months from zero, so 2 is the third month, matching the 03 in
        // the string. Both sides are built in the default time zone.
        assertEquals(new GregorianCalendar(2024, 2, 10, 8, 5, 30).getTime(), screen.getDateString("2024-03-10T08:05:30"));
        assertEquals(new GregorianCalendar(2024, 2, 10, 23, 59, 59).getTimeInMillis(),
                screen.getDateString("2024-03-10T23:59:59.500").getTime(), 999);
        assertNull(screen.getDateString("2024-03-10 08:05:30"));
        assertNull(screen.getDateString(""));
        assertNull(screen.getDateString(null));
    }

    @Test
    public void getKeySignatureIsTheBase64HmacSha256OfTheToken() throws Exception {
        String token = "3f2b8c1e-5a7d-4e90-b1c2-9d8e7f6a5b4c";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("YOUR_SECRET_KEY".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(token.getBytes(StandardCharsets.UTF_8)));

        String signature = screen.GetKeySignature(token);
        assertEquals(expected, signature);
        // 32 HMAC bytes encode to 44 Base64 characters: 11 groups of 4, with the last one padded.
        assertEquals(44, signature.length());
        assertFalse(signature.contains("\n"));
        // A null token gives an empty string rather than an exception.
        assertEquals("", screen.GetKeySignature(null));
    }
}
