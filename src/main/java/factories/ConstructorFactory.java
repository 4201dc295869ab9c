/*
 * Supplies Gson with an empty container to fill while deserializing: each construct call returns a
 * new map, set, deque or list of the class that kind selects. Valid kinds are 12 through 20.
 */
package factories;

import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.internal.ObjectConstructor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The default collection and map constructors that StateHolder.constructCollectionOrMap picks by
 * the requested type; kind selects the implementation.
 */
public final class ConstructorFactory implements ObjectConstructor {
    /**
     * Final, so a given factory yields the same class on every call.
     */
    public final int kind;

    public ConstructorFactory(int kind) {
        this.kind = kind;
    }

    /**
     * Builds a new instance on every call, so two deserialized values never share one container.
     */
    @Override
    public Object construct() {
        switch (this.kind) {
            case 12:
                return new ConcurrentHashMap();
            case 13:
                return new TreeMap();
            case 14:
                return new LinkedHashMap();
            case 15:
                return new LinkedTreeMap();
            case 16:
                return new TreeSet();
            case 17:
                return new LinkedHashSet();
            case 18:
                return new ArrayDeque();
            case 19:
                return new ArrayList();
            case 20:
                return new ConcurrentSkipListMap();
            default:
                // An unknown kind is not caught by the constructor; it fails here, on the first
                // construct call.
                throw new IllegalStateException("Unknown constructor kind " + this.kind);
        }
    }
}
