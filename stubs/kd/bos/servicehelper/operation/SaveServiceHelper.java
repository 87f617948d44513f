// Stand-in for the host platform's saving of records into host.Store.
package kd.bos.servicehelper.operation;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.save(obj);
        }
        return dataEntities;
    }

    /** Puts the values that each bill carries over its stored record; a bill not stored yet is saved as it is. */
    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            List<DynamicObject> stored = Store.find(obj.getDataEntityType().getName(), new QFilter("id", "=", obj.getPkValue()).toArray());
            if (stored.isEmpty()) {
                Store.save(obj);
            } else {
                obj.getValues().forEach(stored.get(0)::set);
                Store.save(stored.get(0));
            }
        }
    }
}
