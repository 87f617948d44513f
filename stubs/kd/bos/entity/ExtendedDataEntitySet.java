// Stand-in for the host platform's set of target bills made by a conversion, by entity.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, ExtendedDataEntity[]> entities = new HashMap<>();

    public void AddExtendedDataEntities(String entityKey, ExtendedDataEntity[] rows) {
        entities.put(entityKey, rows);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.getOrDefault(entityKey, new ExtendedDataEntity[0]);
    }
}
