package app.messaging;

import java.nio.ByteBuffer;

/** Answers one binary message; a null reply means "not handled". */
public interface BinaryReply {
    void reply(ByteBuffer reply);
}
