// Stand-in for the host platform's database: records of each entity by id, kept in memory.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class Store {
    private static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    private static long maxId;

    public static void clear() {
        DATA.clear();
        maxId = 0;
    }

    public static Map<String, Map<Long, DynamicObject>> all() {
        return DATA;
    }

    public static long genId() {
        return ++maxId;
    }

    /** Saves a copy of the record, first giving the record and its entry rows ids where they have none. */
    public static void save(DynamicObject obj) {
        giveIds(obj);
        DATA.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(obj.getLong("id"), copy(obj, false));
    }

    private static void giveIds(DynamicObject obj) {
        long id = obj.getLong("id");
        if (id == 0) {
            obj.set("id", genId());
        }
        maxId = Math.max(maxId, id);
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                ((DynamicObjectCollection) v).forEach(Store::giveIds);
            }
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = find(entity, filters);
        found.forEach(obj -> DATA.get(entity).remove(obj.getLong("id")));
        return found.size();
    }

    public static DynamicObject copy(DynamicObject obj, boolean clearRowIds) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType().getName());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                v = copy((DynamicObject) v, false);
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = v instanceof MulBasedataDynamicObjectCollection ? new MulBasedataDynamicObjectCollection() : new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject rowCopy = copy(row, clearRowIds);
                    if (clearRowIds) {
                        rowCopy.getValues().remove("id");
                    }
                    rows.add(rowCopy);
                }
                v = rows;
            }
            copy.set(e.getKey(), v);
        }
        return copy;
    }

    /** Copies of the records that match every filter, holding only the entry rows that match. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject rec : DATA.getOrDefault(entity, Collections.emptyMap()).values()) {
            DynamicObject copy = copy(rec, false);
            if (filters == null || matchAll(copy, filters)) {
                found.add(copy);
            }
        }
        return found;
    }

    private static boolean matchAll(DynamicObject rec, QFilter[] filters) {
        for (QFilter filter : filters) {
            // Every nested filter must match as well, so nests always act as an and. The
            // platform's QFilter can also join filters with or, where only one side needs to
            // match.
            if (filter != null && (!match(rec, filter) || !matchAll(rec, filter.getNests().toArray(new QFilter[0])))) {
                return false;
            }
        }
        return true;
    }

    private static boolean match(DynamicObject rec, QFilter filter) {
        String property = filter.getProperty();
        int dot = property.indexOf('.');
        if (dot > 0 && rec.getValues().get(property.substring(0, dot)) instanceof DynamicObjectCollection) {
            QFilter rowFilter = new QFilter(property.substring(dot + 1), filter.getCP(), filter.getValue());
            DynamicObjectCollection rows = (DynamicObjectCollection) rec.getValues().get(property.substring(0, dot));
            rows.removeIf(row -> !match(row, rowFilter));
            return !rows.isEmpty();
        }
        Object v = rec.get(property);
        Object value = filter.getValue();
        switch (filter.getCP()) {
            case "=":
                return eq(v, value);
            case "!=":
                return !eq(v, value);
            case "in":
                return in(v, value);
            case "not in":
                return !in(v, value);
            case "is not null":
                return v != null;
            // Only =, !=, in, not in and is not null are matched. Any other comparison that the
            // platform's filters support, such as > or like, throws here.
            default:
                throw new UnsupportedOperationException(filter.getCP());
        }
    }

    private static boolean in(Object v, Object values) {
        Collection<?> list = values instanceof Object[] ? List.of((Object[]) values) : (Collection<?>) values;
        return list.stream().anyMatch(o -> eq(v, o));
    }

    public static boolean eq(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return isTrue(a) == isTrue(b);
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static boolean isTrue(Object o) {
        return "1".equals(o.toString()) || "true".equals(o.toString());
    }

    /** One flat row per entry row of each matching record (one row when it has none); a reference gives its id. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        List<String> names = new ArrayList<>();
        for (String name : fields.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        for (DynamicObject rec : find(entity, filters)) {
            String entry = null;
            for (String name : names) {
                int dot = name.indexOf('.');
                if (dot > 0 && rec.getValues().get(name.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = name.substring(0, dot);
                }
            }
            List<DynamicObject> rows = entry == null ? Collections.emptyList() : rec.getDynamicObjectCollection(entry);
            for (int i = 0; i < Math.max(1, rows.size()); i++) {
                DynamicObject row = i < rows.size() ? rows.get(i) : null;
                DynamicObject flat = new DynamicObject(entity);
                for (String name : names) {
                    Object v = entry != null && name.startsWith(entry + ".") ? (row == null ? null : row.get(name.substring(entry.length() + 1))) : rec.get(name);
                    flat.set(name, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                result.add(flat);
            }
        }
        return result;
    }
}
