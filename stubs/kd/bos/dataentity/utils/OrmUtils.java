// Stand-in for the host platform's OrmUtils: a deep copy whose entry rows have no ids.
package kd.bos.dataentity.utils;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class OrmUtils {
    public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return Store.copy(obj, clearPrimaryKeyValue);
    }
}
