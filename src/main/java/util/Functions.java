package util;

import android.os.SystemClock;

import java.util.UUID;

import app.functions.ValueProvider;

/** Suppliers chosen by kind: 2 and 5 the wall clock in ms, 3 a new event id, 4 the elapsed-realtime clock. */
public final class Functions implements ValueProvider {
    public final int kind;

    public Functions(int kind) {
        this.kind = kind;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 3:
                return UUID.randomUUID().toString();
            case 4:
                return SystemClock.elapsedRealtime();
            default:
                return System.currentTimeMillis();
        }
    }
}
