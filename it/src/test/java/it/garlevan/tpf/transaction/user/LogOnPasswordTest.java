/*
 * Tests LogOn password checks at plaintext level 1 and salted SHA-256 level 2, and the limits set
 * by the constructor's minimum and storage levels.
 */
package it.garlevan.tpf.transaction.user;

import it.garlevan.tpf.U;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LogOnPasswordTest {

    @Test
    public void plaintextAndSaltedPasswordsAreCheckedAtTheirLevel() {
        LogOn lo = new LogOn(null, LogOn.PASSWD_LVL_PLAINTEXT, LogOn.PASSWD_LVL_SHA256);
        // The plaintext comparison is case-sensitive, so "Secret" and "secret" do not match.
        assertEquals(LogOn.PasswdCheck.KO, lo.checkPasswordFromDb("Secret", 1, "", "secret"));
        assertEquals(LogOn.PasswdCheck.OK, lo.checkPasswordFromDb("Secret", 1, "", "Secret"));
        assertEquals(LogOn.PasswdCheck.KO, lo.checkPasswordFromDb("secret", 1, "", "other"));
        // Level 2 stores the SHA-256 of the salt followed by the password, so a wrong salt fails.
        String stored = U.sha256("salt" + "pw");
        assertEquals(LogOn.PasswdCheck.OK, lo.checkPasswordFromDb(stored, 2, "salt", "pw"));
        assertEquals(LogOn.PasswdCheck.KO, lo.checkPasswordFromDb(stored, 2, "other", "pw"));
    }

    @Test
    public void levelsBelowTheMinimumAreRefused() {
        LogOn lo = new LogOn(null, LogOn.PASSWD_LVL_SHA256, LogOn.PASSWD_LVL_SHA256);
        assertEquals(LogOn.PasswdCheck.LEVEL_NOT_ALLOWED, lo.checkPasswordFromDb("pw", 1, "", "pw"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void storingBelowTheMinimumIsRejected() {
        // A storage level below the minimum is refused when the object is built.
        new LogOn(null, LogOn.PASSWD_LVL_SHA256, LogOn.PASSWD_LVL_PLAINTEXT);
    }
}
