/*
 * Output stream that keeps every byte written to it in an in-memory list and sends nothing
 * anywhere else. The captured content can then be compared through equals and hashCode, which look
 * only at the list. toString renders it as text, with control bytes shown as percent-escaped hex.
 */
package it.garlevan.tpf.transaction.DummyObjects;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CR_ServletOutputStream extends ServletOutputStream {

    static final Logger logger = LoggerFactory.getLogger(CR_ServletOutputStream.class);
    /**
     * Each element holds one byte as a value from 0 to 255. The 1000 only presizes the list, which
     * grows past it as needed.
     */
    ArrayList<Integer> buffer = new ArrayList<Integer>(1000);

    @Override
    public void write(int i) throws IOException {
        // Masking keeps the low eight bits, so a byte of -1 passed in as an int is stored as 255.
        int intval = i & 0xFF;
        if (intval < 0 || intval > 255) {
            logger.warn("Anomalous value: " + intval);
        }
        buffer.add(intval);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // The hash and equality depend only on the buffer contents, so two streams that received
        // the same bytes in the same order are equal.
        hash = 71 * hash + (this.buffer != null ? this.buffer.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CR_ServletOutputStream other = (CR_ServletOutputStream) obj;
        if (this.buffer != other.buffer && (this.buffer == null || !this.buffer.equals(other.buffer))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buffer.size(); i++) {
            int v = buffer.get(i);
            // Values of 32 and above are appended as the char with that code, including 128 to
            // 255. Lower values become lowercase hex escapes, e.g. 10 gives %0a and 27 gives %1b.
            if (v >= 32) {
                sb.append((char) v);
            } else {
                sb.append("%");
                if (v < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(v));
            }
        }
        return sb.toString();
    }
}
