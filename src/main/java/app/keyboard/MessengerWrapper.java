package app.keyboard;

import app.messaging.MessengerHandle;

/** The messenger that the key-data responder sends on. */
public final class MessengerWrapper {
    public final MessengerHandle messenger;

    public MessengerWrapper(MessengerHandle messenger) {
        this.messenger = messenger;
    }
}
