// Stand-in for the Flutter engine's JSON method codec, on org.json (a stand-in named in the README).
package io.flutter.plugin.common;

import core.MethodCallRequest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the Flutter engine's JSON method codec, on org.json. A call is
 * {"method": name, "args": arguments}; a success envelope is [result]; an error envelope is
 * [code, message, details] with the stack trace as a fourth element when there is one.
 */
public final class JSONMethodCodec implements MethodCodec {
    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    @Override
    public MethodCallRequest decodeMethodCall(ByteBuffer message) {
        Object decoded = decode(message);
        if (!(decoded instanceof Map)) {
            throw new IllegalArgumentException("Invalid method call: " + decoded);
        }
        Map<?, ?> call = (Map<?, ?>) decoded;
        // Objects and arrays in the arguments arrive here as maps and lists, and a method that is
        // not a string fails the cast; Flutter keeps JSONObject and JSONArray arguments and throws
        // IllegalArgumentException for a non-string method.
        return new MethodCallRequest((String) call.get("method"), call.get("args"));
    }

    @Override
    public ByteBuffer encodeErrorEnvelopeWithStacktrace(String errorMessage, String stackTrace) {
        return encode(new JSONArray().put("error").put(wrap(errorMessage)).put(JSONObject.NULL).put(wrap(stackTrace)));
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return encode(new JSONArray().put(wrap(result)));
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return encode(new JSONArray().put(errorCode).put(wrap(errorMessage)).put(wrap(errorDetails)));
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        Object decoded = decode(envelope);
        if (!(decoded instanceof List)) {
            throw new IllegalArgumentException("Invalid envelope: " + decoded);
        }
        List<?> list = (List<?>) decoded;
        if (list.size() == 1) {
            return list.get(0);
        }
        // Any envelope whose length is not one throws IllegalStateException here; Flutter throws
        // FlutterException carrying code, message and details for a three-element error envelope.
        throw new IllegalStateException(list.get(0) + ": " + list.get(1));
    }

    private static Object wrap(Object value) {
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? JSONObject.NULL : wrapped;
    }

    private static ByteBuffer encode(Object json) {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        buffer.flip();
        return buffer;
    }

    private static Object decode(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer copy = message.duplicate();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        try {
            return unwrap(new JSONTokener(new String(bytes, StandardCharsets.UTF_8)).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    /** JSON objects and arrays become maps and lists, JSON null becomes null. */
    private static Object unwrap(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, unwrap(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(unwrap(array.get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
