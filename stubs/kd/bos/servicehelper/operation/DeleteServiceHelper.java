// Stand-in for the host platform's deleting of records from host.Store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, filters);
    }
}
