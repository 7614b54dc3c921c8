// Stand-in for the Firebase Realtime Database client (not served): the one in-memory tree of the
// process, the listeners attached to it, and the delivery of their events on the main thread
// (a Handler on the main Looper). Inner nodes are maps ordered by key; leaves are String, Long,
// Double or Boolean. A node left without children is removed.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

class Repo {

    /**
     * Keys that are 32-bit integers come first, in numeric order; the others follow as strings.
     */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer intA = asInt(a);
            Integer intB = asInt(b);

            if (intA != null && intB != null) {
                int result = intA.compareTo(intB);
                return result != 0 ? result : a.compareTo(b);
            } else if (intA != null) {
                return -1;
            } else if (intB != null) {
                return 1;
            }

            return a.compareTo(b);
        }
    };

    // in ASCII order, so push ids compare as strings in the order they were made
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    // the view of a listener that has not been told anything yet
    private static final Object NOTHING_SENT = new Object();

    private final Map<String, Object> root = newNode();
    private final Map<String, Object> info = newNode();
    private final List<Registration> registrations = new ArrayList<>();
    private final Map<List<String>, Object> onDisconnectWrites = new LinkedHashMap<>();

    private final Random random = new Random();
    private final int[] lastRandomChars = new int[12];
    private long lastPushTime = -1;

    /**
     * ".info/connected" is fixed at true and nothing else lives under .info here, while the
     * Firebase client updates connected as the link drops and returns, and also keeps
     * serverTimeOffset there.
     */
    Repo() {
        // this client is always connected to its own tree
        info.put("connected", true);
    }

    static long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    static Map<String, Object> newNode() {
        return new TreeMap<>(KEY_ORDER);
    }

    static List<String> parsePath(String path) {
        List<String> segments = new ArrayList<>();

        // Segments are taken as written, dropping only empty ones from doubled or trailing
        // slashes, while the Firebase client rejects paths holding '.', '#', '$', '[' or ']'
        // outside .info.
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }

        return segments;
    }

    /**
     * A deep copy of a stored value (maps keep their order).
     */
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }

        Map<String, Object> copy = value instanceof TreeMap ? newNode() : new LinkedHashMap<String, Object>();

        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }

        return copy;
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    synchronized String generatePushId() {
        long time = now();
        boolean sameTime = time == lastPushTime;
        lastPushTime = time;

        char[] id = new char[20];

        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }

        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                lastRandomChars[i] = random.nextInt(64);
            }
        } else {
            // same millisecond: one more than the previous id, so the order still holds
            int i = 11;
            while (i >= 0 && lastRandomChars[i] == 63) {
                lastRandomChars[i] = 0;
                i--;
            }
            if (i >= 0) {
                lastRandomChars[i]++;
            }
        }

        for (int i = 0; i < 12; i++) {
            id[8 + i] = PUSH_CHARS.charAt(lastRandomChars[i]);
        }

        return new String(id);
    }

    // reading

    private Object get(List<String> path) {
        Object node = root;
        int start = 0;

        if (!path.isEmpty() && path.get(0).equals(".info")) {
            node = info;
            start = 1;
        }

        for (int i = start; i < path.size(); i++) {
            node = node instanceof Map ? ((Map) node).get(path.get(i)) : null;
        }

        return node;
    }

    /**
     * A copy of what the query sees now: the value at its location, or, for a query that orders
     * or limits, the selected children in its order (null when there are none).
     */
    private Object view(Query query) {
        Object value = get(query.path);

        if (!query.selectsChildren()) {
            return copy(value);
        }

        if (!(value instanceof Map)) {
            return null;
        }

        Map<String, Object> selected = query.select((Map<String, Object>) value);

        if (selected.isEmpty()) {
            return null;
        }

        for (Map.Entry<String, Object> entry : selected.entrySet()) {
            entry.setValue(copy(entry.getValue()));
        }

        return selected;
    }

    private static Map<String, Object> children(Object view) {
        return view instanceof Map ? (Map<String, Object>) view : Collections.<String, Object>emptyMap();
    }

    // writing

    /**
     * Writes every value (already in stored form, null removes) at its path, then tells the
     * listeners whose view changed and finally the completion listener, on the main thread.
     */
    void write(Map<List<String>, Object> writes, final DatabaseReference.CompletionListener listener, final DatabaseReference ref) {
        List<Runnable> events = new ArrayList<>();

        synchronized (this) {
            for (Map.Entry<List<String>, Object> entry : writes.entrySet()) {
                List<String> path = entry.getKey();

                if (path.isEmpty()) {
                    root.clear();

                    if (entry.getValue() instanceof Map) {
                        root.putAll((Map<String, Object>) entry.getValue());
                    }
                } else {
                    writeInto(root, path, 0, entry.getValue());
                }
            }

            for (Registration registration : registrations) {
                registration.refresh(events);
            }
        }

        // The completion listener runs right after the local events with a null error, since no
        // server acknowledges anything here, while the Firebase client waits for the server's
        // answer.
        if (listener != null) {
            events.add(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, ref);
                }
            });
        }

        post(events);
    }

    // returns true when node is left empty
    private static boolean writeInto(Map<String, Object> node, List<String> path, int index, Object value) {
        String key = path.get(index);

        if (index == path.size() - 1) {
            if (value == null) {
                node.remove(key);
            } else {
                node.put(key, value);
            }
        } else {
            Object child = node.get(key);

            if (!(child instanceof Map)) {
                if (value == null) {
                    return node.isEmpty();
                }

                child = newNode();
                node.put(key, child);
            }

            if (writeInto((Map<String, Object>) child, path, index + 1, value)) {
                node.remove(key);
            }
        }

        return node.isEmpty();
    }

    synchronized void recordOnDisconnect(List<String> path, Object value) {
        // The value is recorded as given, with no conversion or check, while the Firebase client
        // converts it as setValue does and throws for values it cannot store.
        onDisconnectWrites.put(path, value);
    }

    synchronized void cancelOnDisconnect(List<String> path) {
        Iterator<List<String>> paths = onDisconnectWrites.keySet().iterator();

        while (paths.hasNext()) {
            List<String> recorded = paths.next();

            if (recorded.size() >= path.size() && recorded.subList(0, path.size()).equals(path)) {
                paths.remove();
            }
        }
    }

    // listening

    void addListener(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
        List<Runnable> events = new ArrayList<>();

        synchronized (this) {
            Registration registration = new Registration(query, valueListener, childListener);
            registrations.add(registration);
            registration.refresh(events);
        }

        post(events);
    }

    void readOnce(Query query, final ValueEventListener listener) {
        final DataSnapshot snapshot;

        synchronized (this) {
            snapshot = new DataSnapshot(query.getKey(), view(query));
        }

        post(Collections.<Runnable>singletonList(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        }));
    }

    synchronized void removeListener(Query query, Object listener) {
        Iterator<Registration> iterator = registrations.iterator();

        while (iterator.hasNext()) {
            Registration registration = iterator.next();

            if ((registration.valueListener == listener || registration.childListener == listener)
                    && registration.query.path.equals(query.path)) {
                registration.active = false;
                iterator.remove();
            }
        }
    }

    private static void post(final List<Runnable> events) {
        if (events.isEmpty()) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Runnable event : events) {
                    event.run();
                }
            }
        });
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        // what the listener has been told so far
        Object view = NOTHING_SENT;
        // cleared on removal, so events already posted are dropped
        volatile boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        // called with the Repo locked
        void refresh(List<Runnable> events) {
            Object oldView = view;
            Object newView = query.repo.view(query);
            view = newView;

            if (valueListener != null) {
                if (!Objects.equals(oldView, newView)) {
                    final DataSnapshot snapshot = new DataSnapshot(query.getKey(), newView);

                    events.add(new Runnable() {
                        @Override
                        public void run() {
                            if (active) {
                                valueListener.onDataChange(snapshot);
                            }
                        }
                    });
                }
            } else {
                childEvents(children(oldView), children(newView), events);
            }
        }

        private void childEvents(Map<String, Object> oldChildren, Map<String, Object> newChildren, List<Runnable> events) {
            for (Map.Entry<String, Object> entry : oldChildren.entrySet()) {
                if (!newChildren.containsKey(entry.getKey())) {
                    events.add(childEvent(ChildEvent.REMOVED, entry.getKey(), entry.getValue(), null));
                }
            }

            // the child before each child that is in both views, before and after
            Map<String, String> oldPrevious = previousKeys(oldChildren, newChildren);
            Map<String, String> newPrevious = previousKeys(newChildren, oldChildren);

            String previous = null;

            for (Map.Entry<String, Object> entry : newChildren.entrySet()) {
                String key = entry.getKey();

                if (!oldChildren.containsKey(key)) {
                    events.add(childEvent(ChildEvent.ADDED, key, entry.getValue(), previous));
                } else if (!Objects.equals(oldChildren.get(key), entry.getValue())) {
                    events.add(childEvent(ChildEvent.CHANGED, key, entry.getValue(), previous));

                    if (!Objects.equals(oldPrevious.get(key), newPrevious.get(key))) {
                        events.add(childEvent(ChildEvent.MOVED, key, entry.getValue(), previous));
                    }
                }

                previous = key;
            }
        }

        private static Map<String, String> previousKeys(Map<String, Object> children, Map<String, Object> others) {
            Map<String, String> previousKeys = new HashMap<>();
            String previous = null;

            for (String key : children.keySet()) {
                if (others.containsKey(key)) {
                    previousKeys.put(key, previous);
                    previous = key;
                }
            }

            return previousKeys;
        }

        private Runnable childEvent(final ChildEvent type, String key, Object value, final String previousChildName) {
            final DataSnapshot snapshot = new DataSnapshot(key, value);

            return new Runnable() {
                @Override
                public void run() {
                    if (!active) {
                        return;
                    }

                    switch (type) {
                        case ADDED:
                            childListener.onChildAdded(snapshot, previousChildName);
                            break;
                        case CHANGED:
                            childListener.onChildChanged(snapshot, previousChildName);
                            break;
                        case REMOVED:
                            childListener.onChildRemoved(snapshot);
                            break;
                        case MOVED:
                            childListener.onChildMoved(snapshot, previousChildName);
                            break;
                    }
                }
            };
        }
    }

    private enum ChildEvent { ADDED, CHANGED, REMOVED, MOVED }
}
