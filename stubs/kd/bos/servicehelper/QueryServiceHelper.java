// Stand-in for the host platform's queries: flat rows out of host.Store.
package kd.bos.servicehelper;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters);
    }

    /**
     * orderBys is ignored here; the platform sorts rows by it.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(Store.query(entityName, selectFields, filters));
    }
}
