/*
 * Checks that U.bytesToHex writes each byte as two uppercase hex digits, negative bytes included.
 */
package it.garlevan.tpf;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UTest {

    @Test
    public void bytesToHexGivesTwoDigitsForEachByte() {
        assertEquals("00FF0A80", U.bytesToHex(new byte[] {0, -1, 10, -128}));
    }
}
