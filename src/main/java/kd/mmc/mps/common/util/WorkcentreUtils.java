package kd.mmc.mps.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 排产工作中心工具
 */
public class WorkcentreUtils {

    /**
     * org id → total work centre id → ids of its child work centres, from the stored total work centres.
     */
    public static Map<Long, Map<Long, Set<Long>>> getOrgWorkcenter() {
        Map<Long, Map<Long, Set<Long>>> orgWorkcenter = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("mps_totalworkcenter", "createorg,totalworkcenter,entryentity.workcenter", null)) {
            Set<Long> children = orgWorkcenter.computeIfAbsent(row.getLong("createorg"), k -> new HashMap<>(16))
                    .computeIfAbsent(row.getLong("totalworkcenter"), k -> new HashSet<>(16));
            if (row.getLong("entryentity.workcenter") != 0L) {
                children.add(row.getLong("entryentity.workcenter"));
            }
        }
        return orgWorkcenter;
    }

    /**
     * The total work centre of the org whose children hold the work centre, else null.
     */
    public static Long getTotalWorkcenter(Map<Long, Map<Long, Set<Long>>> orgWorkcenter, Long workcentreId, long orgId) {
        for (Map.Entry<Long, Set<Long>> total : orgWorkcenter.getOrDefault(orgId, new HashMap<>(0)).entrySet()) {
            if (total.getValue().contains(workcentreId)) {
                return total.getKey();
            }
        }
        return null;
    }

    public static DynamicObject getWorkCenter(Long id) {
        return BusinessDataServiceHelper.loadFromCache(new Object[]{id}, "mpdm_workcentre").get(id);
    }
}
