// Stand-in for the host platform's grouping of a data set, with min and max of fields; nulls are left out.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Only min and max can be asked for here, while the platform's GroupbyDataSet also offers sum and
 * count.
 */
public class GroupbyDataSet {
    private final List<DynamicObject> rows;
    private final String[] groupFields;
    private final Map<String, Integer> aggregates = new LinkedHashMap<>();

    GroupbyDataSet(List<DynamicObject> rows, String[] groupFields) {
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet min(String field) {
        aggregates.put(field, -1);
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggregates.put(field, 1);
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet finish() {
        Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : groupFields) {
                key.add(row.get(field));
            }
            DynamicObject group = groups.computeIfAbsent(key, k -> new DynamicObject(null));
            for (String field : groupFields) {
                group.set(field, row.get(field));
            }
            for (Map.Entry<String, Integer> aggregate : aggregates.entrySet()) {
                Comparable v = (Comparable) row.get(aggregate.getKey());
                Comparable held = (Comparable) group.get(aggregate.getKey());
                if (v != null && (held == null || v.compareTo(held) * aggregate.getValue() > 0)) {
                    group.set(aggregate.getKey(), v);
                }
            }
        }
        return new DataSet(new ArrayList<>(groups.values()));
    }
}
