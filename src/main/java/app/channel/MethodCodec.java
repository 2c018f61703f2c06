/*
 * Frames method calls and their answers by writing several standard values into one stream through
 * MessageCodecs' writeValue and readValue. A call is the method name followed by its arguments. An
 * answer starts with a raw flag byte, and decodeEnvelope turns an error answer into an exception.
 */
package app.channel;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.calls.MethodCall;

/**
 * Method calls as [method, arguments] and answers as an envelope: 0 and the value, or 1 and
 * code, message and details, all in the standard message format.
 */
public final class MethodCodec {
    public static final MethodCodec STANDARD = new MethodCodec(MessageCodecs.STANDARD);

    public final MessageCodecs messageCodec;

    public MethodCodec(MessageCodecs messageCodec) {
        this.messageCodec = messageCodec;
    }

    public ByteBuffer encodeMethodCall(MethodCall call) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The method goes first and the arguments second, the order decodeMethodCall reads them
        // back in.
        messageCodec.writeValue(out, call.method);
        messageCodec.writeValue(out, call.arguments);
        return wrap(out);
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        message.order(ByteOrder.nativeOrder());
        Object method = messageCodec.readValue(message);
        Object arguments = messageCodec.readValue(message);
        // Both values are read first. The call is rejected if the method is not a String or if
        // bytes are left over.
        if (!(method instanceof String) || message.hasRemaining()) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return new MethodCall((String) method, arguments);
    }

    public ByteBuffer encodeSuccess(Object result) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The flag is a raw byte, not a tagged value, so it takes exactly one byte before the
        // result.
        out.write(0);
        messageCodec.writeValue(out, result);
        return wrap(out);
    }

    public ByteBuffer encodeError(String errorCode, String errorMessage, Object errorDetails) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        messageCodec.writeValue(out, errorCode);
        messageCodec.writeValue(out, errorMessage);
        messageCodec.writeValue(out, errorDetails);
        return wrap(out);
    }

    /** The value of a success envelope; an error envelope throws with "code: message". */
    public Object decodeEnvelope(ByteBuffer envelope) {
        envelope.order(ByteOrder.nativeOrder());
        // A flag of 0 needs the value to end the buffer. A 0 with trailing bytes, or any flag
        // other than 0 and 1, ends as corrupted. With flag 1 the value is the code and the next
        // value the message, and details are not read; code "error" with message "boom" throws
        // "error: boom".
        byte flag = envelope.get();
        Object value = messageCodec.readValue(envelope);
        if (flag == 0 && !envelope.hasRemaining()) {
            return value;
        }
        if (flag == 1) {
            Object message = messageCodec.readValue(envelope);
            throw new IllegalStateException(value + ": " + message);
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }

    private static ByteBuffer wrap(ByteArrayOutputStream out) {
        return ByteBuffer.wrap(out.toByteArray());
    }
}
