// Stand-in for Google Play services and the watch (stubs/play-services): the host's part. A test or
// a run marks Play services unavailable, connects a watch by its node id and reads what each watch
// received. By default Play services is available and no watch is connected.
package com.google.android.gms.common;

import com.google.android.gms.wearable.MessageEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayServicesHost {
    private static boolean available = true;
    private static final Map<String, List<MessageEvent>> watches = new LinkedHashMap<>();

    public static synchronized void reset() {
        available = true;
        watches.clear();
    }

    public static synchronized void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public static synchronized boolean isAvailable() {
        return available;
    }

    public static synchronized void connectWatch(String nodeId) {
        watches.put(nodeId, new ArrayList<MessageEvent>());
    }

    public static synchronized List<String> connectedWatches() {
        return new ArrayList<>(watches.keySet());
    }

    /** What the watch received from the phone, oldest first; null for a watch never connected. */
    public static synchronized List<MessageEvent> received(String nodeId) {
        List<MessageEvent> inbox = watches.get(nodeId);
        return inbox == null ? null : new ArrayList<>(inbox);
    }

    /** Hands a message to a connected watch; false when no such watch is connected. */
    public static synchronized boolean deliver(String nodeId, MessageEvent message) {
        List<MessageEvent> inbox = watches.get(nodeId);
        if (inbox == null) {
            return false;
        }
        inbox.add(message);
        return true;
    }
}
