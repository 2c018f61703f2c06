/*
 * Encodes values into a tagged byte stream and decodes them back. Each value is a one-byte type
 * tag followed by its payload, and lists and maps are written recursively as a size followed by
 * their elements. encodeMessage and decodeMessage handle whole messages. writeValue and readValue
 * are package-visible so that MethodCodec can put several values and a flag byte into one stream.
 * Multi-byte numbers use the platform's native byte order on both sides, and doubles are padded to
 * an 8-byte boundary counted from the start of the stream.
 */
package app.channel;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The standard binary message codec: null, booleans, 32/64-bit integers, doubles, strings, byte
 * arrays, lists and maps, little-endian, with sizes written as 1, 3 or 5 bytes.
 */
public final class MessageCodecs {
    /**
     * The class has no instance fields, so this one shared instance carries no state between
     * calls.
     */
    public static final MessageCodecs STANDARD = new MessageCodecs();

    /**
     * Tags 5 and 9 to 11 are never written here, and readValue rejects them as corrupted.
     */
    private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 6, STRING = 7,
            BYTES = 8, LIST = 12, MAP = 13;

    public ByteBuffer encodeMessage(Object message) {
        // A null message becomes a null buffer rather than a NULL tag, and decodeMessage maps a
        // null buffer back to null.
        if (message == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeValue(out, message);
        return ByteBuffer.wrap(out.toByteArray());
    }

    public Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        // The order must match writeLong's native order, or getInt, getLong, getChar and getDouble
        // would read the bytes reversed.
        message.order(ByteOrder.nativeOrder());
        Object value = readValue(message);
        // Bytes left over after one complete value mean the buffer is not a single message, so it
        // is rejected.
        if (message.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        return value;
    }

    void writeValue(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            out.write(NULL);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.write(INT);
            writeLong(out, ((Number) value).intValue(), 4);
        } else if (value instanceof Long) {
            out.write(LONG);
            writeLong(out, (Long) value, 8);
        } else if (value instanceof Float || value instanceof Double) {
            out.write(DOUBLE);
            // Padding counts from out.size(), which includes the tag. A tag at offset 0 leaves
            // size 1, so 7 zero bytes follow and the double starts at offset 8.
            writeAlignment(out, 8);
            writeLong(out, Double.doubleToLongBits(((Number) value).doubleValue()), 8);
        } else if (value instanceof CharSequence) {
            out.write(STRING);
            // The size is the UTF-8 byte count, not the character count; "é" is written with size
            // 2.
            writeBytes(out, value.toString().getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            out.write(BYTES);
            writeBytes(out, (byte[]) value);
        } else if (value instanceof List) {
            List list = (List) value;
            out.write(LIST);
            writeSize(out, list.size());
            for (Object item : list) {
                writeValue(out, item);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.write(MAP);
            writeSize(out, map.size());
            // Entries go out in the map's iteration order, each key directly followed by its
            // value.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else {
            // Any other type throws, for example a Character or an int[].
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    Object readValue(ByteBuffer buffer) {
        // Only a buffer that ends before a tag is caught here; a payload cut short fails inside
        // the ByteBuffer get calls with BufferUnderflowException.
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        byte type = buffer.get();
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return true;
            case FALSE:
                return false;
            case INT:
                return buffer.getInt();
            case LONG:
                return buffer.getLong();
            case DOUBLE:
                // Skips the same padding the writer added, which holds only if the buffer position
                // is counted from the same origin as the writer's stream.
                readAlignment(buffer, 8);
                return buffer.getDouble();
            case STRING:
                return new String(readBytes(buffer), StandardCharsets.UTF_8);
            case BYTES:
                return readBytes(buffer);
            case LIST: {
                int size = readSize(buffer);
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(buffer));
                }
                return list;
            }
            case MAP: {
                int size = readSize(buffer);
                // If a key repeats, the later value overwrites the earlier one, and the map does
                // not keep the written order.
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    Object key = readValue(buffer);
                    map.put(key, readValue(buffer));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted");
        }
    }

    private static void writeLong(ByteArrayOutputStream out, long value, int bytes) {
        // Little-endian writes the lowest byte first; 258 in 4 bytes becomes 02 01 00 00.
        boolean little = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
        for (int i = 0; i < bytes; i++) {
            int shift = little ? i * 8 : (bytes - 1 - i) * 8;
            out.write((int) (value >>> shift) & 0xff);
        }
    }

    private static void writeSize(ByteArrayOutputStream out, int size) {
        // Sizes below 254 take one byte, sizes up to 65535 take marker 254 plus 2 bytes, and
        // larger ones take 255 plus 4 bytes; 300 (0x012C) is written as FE 2C 01 on a
        // little-endian device.
        if (size < 254) {
            out.write(size);
        } else if (size <= 0xffff) {
            out.write(254);
            writeLong(out, size, 2);
        } else {
            out.write(255);
            writeLong(out, size, 4);
        }
    }

    private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
        writeSize(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeAlignment(ByteArrayOutputStream out, int alignment) {
        int mod = out.size() % alignment;
        // If mod is 0 nothing is written; if mod is 3, 5 zero bytes are written.
        for (int i = 0; mod != 0 && i < alignment - mod; i++) {
            out.write(0);
        }
    }

    private static int readSize(ByteBuffer buffer) {
        // The mask reads the marker as unsigned, because 254 and 255 are negative as a signed
        // byte.
        int value = buffer.get() & 0xff;
        if (value < 254) {
            return value;
        }
        // getChar reads an unsigned 16-bit value, which matches the 2-byte form up to 65535.
        return value == 254 ? buffer.getChar() : buffer.getInt();
    }

    private static byte[] readBytes(ByteBuffer buffer) {
        // The array is sized straight from the decoded size, then filled from the buffer.
        byte[] bytes = new byte[readSize(buffer)];
        buffer.get(bytes);
        return bytes;
    }

    private static void readAlignment(ByteBuffer buffer, int alignment) {
        int mod = buffer.position() % alignment;
        if (mod != 0) {
            buffer.position(buffer.position() + alignment - mod);
        }
    }
}
