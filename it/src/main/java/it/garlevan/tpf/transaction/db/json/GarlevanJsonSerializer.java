/*
 * Converts objects to and from indented JSON through one shared Jackson ObjectMapper, which is
 * configured once in the static block. That block also registers a custom serializer so that
 * LTable values are written as arrays of string rows. Failures in every direction are rethrown as
 * JsonRenderException with code 500. getMapper exposes the same configured mapper to callers that
 * parse JSON directly.
 */
package it.garlevan.tpf.transaction.db.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.JsonRenderException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GarlevanJsonSerializer {
    private static final ObjectMapper mapper = new ObjectMapper();
    static {
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Register my own translator from LTable
        SimpleModule module = new SimpleModule();
        // An LTable value reached during serialization, at the top level or nested inside maps and
        // lists, is written by LTableJsonSerializer instead of by Jackson's bean introspection.
        module.addSerializer(LTable.class, new LTableJsonSerializer());
        mapper.registerModule(module);
    }

    public static String toJson(Object obj) throws JsonRenderException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            mapper.writeValue(bos, obj);

            // The stream holds the bytes Jackson wrote, which are UTF-8 by default, so they are
            // decoded with the same charset.
            return bos.toString("UTF-8");
        } catch (Throwable e) {
            // Throwable is caught, so runtime errors also end up as a 500 JsonRenderException
            // carrying the exception's toString text.
            throw new JsonRenderException(500, e.toString());
        }
    }

    public static <T> T fromJson (String json, Class<T> t) throws JsonRenderException {
        try {
            return mapper.readValue(json, t);
        } catch (IOException e) {
            throw new JsonRenderException(500, U.stringifyException(e));
        }
    }

    public static <T> T fromJson (String json, TypeReference tr) throws JsonRenderException {
        try {
            // The cast is unchecked, so a mismatch between T and the type reference shows up only
            // where the caller assigns the result.
            return (T) mapper.readValue(json, tr);
        } catch (IOException e) {
            throw new JsonRenderException(500, U.stringifyException(e));
        }
    }

    public static ObjectMapper getMapper () {
        return mapper;
    }

    public static class LTableJsonSerializer extends JsonSerializer<LTable> {
        @Override
        public void serialize(LTable t, JsonGenerator jgen, SerializerProvider serializerProvider)
                throws IOException, JsonProcessingException {
            // Every cell is written as a string through getS and no column titles are emitted. For
            // example, a table with 2 rows and 3 columns becomes [["a","b","c"],["d","e","f"]].
            int nRows = t.numRows(), nCols = t.nCols();

            jgen.writeStartArray();
            for (int i=0; i<nRows; i++) {
                jgen.writeStartArray();
                for (int j=0; j<nCols; j++) {
                    jgen.writeString(t.getS(i, j));
                }
                jgen.writeEndArray();
            }
            jgen.writeEndArray();
        }
    }
}
