/*
 * Technical exception holding an HTTP response code and an info text; toString returns just that
 * text.
 */
package it.garlevan.tpf.common.exceptions;

public class JsonRenderException extends TechException  {

    public final String stInfo;

    public final int httpRespCode;

    public JsonRenderException(int resp, String st) {
        super(st);
        stInfo = st;
        httpRespCode = resp;
    }

    @Override
    public String toString() {
        return stInfo;
    }
}
