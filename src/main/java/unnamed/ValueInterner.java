package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Two-way map between values and sequential integer ids starting at 1. intern reuses the id of an
 * equal value already present, which depends on Value's equals and hashCode. getValue hands out a
 * fresh copy each time.
 */
public final class ValueInterner {
    private Map<Value, Integer> idsByValue;
    private Map<Integer, Value> valuesById;

    private AtomicInteger nextId;

    public ValueInterner() {
        idsByValue = new HashMap<>();
        valuesById = new TreeMap<>();
        nextId = new AtomicInteger(1);
    }

    public final Integer getId(Value value) {
        // Returns null for a value never interned.
        return idsByValue.get(value);
    }

    public final Value getValue(Integer id) {
        Value val = valuesById.get(id);
        return val != null ? val.copy() : null;
    }

    public final Integer intern(Value value) {
        Integer id = getId(value);
        if (id == null) {
            id = nextId.getAndIncrement();
            // A copy is stored, so later changes to the caller's value cannot alter a map key or
            // the stored value.
            Value copy = value.copy();
            idsByValue.put(copy, id);
            valuesById.put(id, copy);
        }
        return id;
    }
}
