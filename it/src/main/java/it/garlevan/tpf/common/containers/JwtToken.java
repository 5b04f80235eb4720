/*
 * Splits a raw JWT string on its dots into header, payload and signature, and keeps the raw string
 * alongside. build is the only method that fills the public fields: it decodes the first two
 * chunks from base64url into text and stores the third unchanged. equals, hashCode and toString
 * all cover the same four fields.
 */
package it.garlevan.tpf.common.containers;

import java.util.Base64;
import java.util.Objects;

/**
 ***************************************************************************
 *
 * <h3>JwtToken</h3>
 *
 * Container for JWT tokens.
 * They all match the form:
 *
 * HEADER.PAYLOAD.SIGNATURE
 *
 * ***************************************************************************
 */
public class JwtToken {
    public String token     = "";
    public String header    = "";
    public String payload   = "";
    public String signature = "";

    /**
     * Returns a JwtToken defining the
     * important chunks of the string token,
     * decoding the first two chunks to readable strings.
     *
     * @param sJwt        The raw stringified JWT token.
     * @return
     * @throws IllegalArgumentException
     */
    public static JwtToken build(String sJwt) throws IllegalArgumentException{
        JwtToken tjt = new JwtToken();

        // String.split drops trailing empty strings, so "h.p." yields two chunks and an empty
        // signature, while "h.p.s.x" yields four chunks and is rejected.
        String[] aParts = sJwt.split("\\.");
        if ((aParts.length != 2) && aParts.length != 3) {
            throw new IllegalArgumentException("Expecting 2 or 3 chunks in JWT token, got: " + aParts.length);
        }

        tjt.token      = sJwt;
        tjt.header     = chunkToString(aParts, 0);
        tjt.payload    = chunkToString(aParts, 1);
        // With only two chunks, getChunkAt returns an empty string instead of indexing past the
        // end of the array.
        tjt.signature  = getChunkAt(aParts, 2);

        return tjt;
    }

    private static String chunkToString(String[] aParts, int iPos) {
        String sChunk = aParts[iPos];
        System.out.println("Chunk " + iPos  + " : " + sChunk);

        // An empty chunk, as the header in ".p.s", becomes an empty string. Malformed base64url
        // makes decode throw IllegalArgumentException, which reaches the caller of build.
        if (sChunk.length() > 0) {
            // JWT chunks are base64url encoded
            Base64.Decoder decoder = Base64.getUrlDecoder();
            return new String(decoder.decode(sChunk));
        }

        return "";
    }

    private static String getChunkAt(String[] aParti, int iPos){
        if (iPos >= aParti.length) {
            return "";
        } else {
            return aParti[iPos];
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JwtToken jwtToken = (JwtToken) o;
        return token.equals(jwtToken.token) &&
                header.equals(jwtToken.header) &&
                payload.equals(jwtToken.payload) &&
                signature.equals(jwtToken.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(token, header, payload, signature);
    }

    @Override
    public String toString() {
        return "JwtToken{" +
                "token='" + token + '\'' +
                ", header='" + header + '\'' +
                ", payload='" + payload + '\'' +
                ", signature='" + signature + '\'' +
                '}';
    }
}
