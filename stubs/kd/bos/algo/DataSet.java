// Stand-in for the host platform's data set: flat rows, read once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class DataSet {
    private final List<DynamicObject> rows;
    private int next;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public DataSet copy() {
        return new DataSet(rows);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows, fields);
    }

    /** Keeps the rows where "field = value". */
    public DataSet filter(String expression) {
        // Only a single field = value expression is understood, and the value text is compared
        // through Store.eq. The platform's data set filter accepts a full expression language with
        // other operators and connectives.
        String[] parts = expression.split("=", 2);
        List<DynamicObject> kept = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (Store.eq(row.get(parts[0].trim()), parts[1].trim())) {
                kept.add(row);
            }
        }
        return new DataSet(kept);
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++));
    }
}
