/*
 * Builds one operate-log record per field map, copies every entry of the map onto it by field
 * name, and saves all records in one call after the loop.
 */
package kd.mmc.mps.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 排产操作日志
 */
public class OperateLogHelper {

    /**
     * Saves one mps_operatelog record per map, its fields the map's keys.
     */
    public static void genOperateLog(List<Map<String, Object>> fieldsMapList) {
        DynamicObject[] logs = new DynamicObject[fieldsMapList.size()];
        for (int i = 0; i < logs.length; i++) {
            logs[i] = BusinessDataServiceHelper.newDynamicObject("mps_operatelog");
            for (Map.Entry<String, Object> field : fieldsMapList.get(i).entrySet()) {
                logs[i].set(field.getKey(), field.getValue());
            }
        }
        // An empty list still reaches the save call, with an empty array.
        SaveServiceHelper.save(logs);
    }
}
