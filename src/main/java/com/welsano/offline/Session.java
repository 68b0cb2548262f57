package com.welsano.offline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * State kept for one client across requests: a queue of outgoing messages and free-form values.
 */
public final class Session {

    private final LinkedList<Msg> outbox = new LinkedList<>();

    /** Free-form per-session values. */
    public final Map<String, Object> vars = new HashMap<>();

    /** Queues a message for later delivery. */
    public synchronized void push(Msg message) {
        outbox.add(message);
    }

    /** Take up to {@code max} queued messages. */
    synchronized List<Msg> drain(int max) {
        // Messages come out in the order they were pushed. A max of zero or less returns an empty
        // list and leaves the queue untouched.
        List<Msg> out = new ArrayList<>();
        while (out.size() < max && !outbox.isEmpty()) {
            out.add(outbox.removeFirst());
        }
        return out;
    }

    public synchronized int pending() {
        return outbox.size();
    }
}
