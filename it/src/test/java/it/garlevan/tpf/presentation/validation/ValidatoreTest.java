/*
 * Checks that Validatore.getAuthCode gives the same code for equal inputs, and a different code
 * when the data, session or host argument changes.
 */
package it.garlevan.tpf.presentation.validation;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class ValidatoreTest {

    @Test
    public void authCodeDependsOnTheDataSessionAndHost() {
        String code = Validatore.getAuthCode("42", "s1", "h1");
        assertEquals(code, Validatore.getAuthCode("42", "s1", "h1"));
        // Each of these calls changes exactly one of the three arguments.
        assertNotEquals(code, Validatore.getAuthCode("43", "s1", "h1"));
        assertNotEquals(code, Validatore.getAuthCode("42", "s2", "h1"));
        assertNotEquals(code, Validatore.getAuthCode("42", "s1", "h2"));
    }
}
