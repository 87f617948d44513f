// Stand-in for the host platform's query filter: conditions joined by and, matched by host.Store.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions can only be joined with and here, unlike the platform's QFilter, which also offers
 * or.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilter> getNests() {
        return nests;
    }
}
