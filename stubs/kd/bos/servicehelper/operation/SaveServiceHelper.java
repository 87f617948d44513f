// Stand-in for the host platform's saving of records into host.Store.
package kd.bos.servicehelper.operation;

import java.util.Collections;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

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
            DynamicObject stored = Store.all().getOrDefault(obj.getDataEntityType().getName(), Collections.emptyMap()).get(obj.getLong("id"));
            if (stored == null) {
                Store.save(obj);
            } else {
                DynamicObject merged = Store.copy(stored, false);
                obj.getValues().forEach(merged::set);
                Store.save(merged);
            }
        }
    }
}
