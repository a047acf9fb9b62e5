// Part of the stand-in for the app's backend: one stored record or answer object.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A stored record or an answer object: field name to value, in insertion order. */
@SuppressWarnings("serial")
final class Row extends LinkedHashMap<String, Object> {
    static Row of(Object... kv) {
        Row r = new Row();
        for (int i = 0; i + 1 < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    Row with(String k, Object v) {
        put(k, v);
        return this;
    }

    String s(String k) {
        Object v = get(k);
        return v == null ? "" : String.valueOf(v);
    }

    boolean is(String k, String v) {
        return s(k).equals(v);
    }

    @SuppressWarnings("unchecked")
    Set<String> set(String k) {
        return (Set<String>) computeIfAbsent(k, x -> new LinkedHashSet<String>());
    }

    @SuppressWarnings("unchecked")
    List<Row> list(String k) {
        return (List<Row>) computeIfAbsent(k, x -> new ArrayList<Row>());
    }

    /** A copy with only the fields named (space separated); a missing field becomes "". */
    Row pick(String keys) {
        Row r = new Row();
        for (String k : keys.split(" ")) r.put(k, getOrDefault(k, ""));
        return r;
    }
}
