package kd.mmc.mps.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 排产计划工具
 */
public class MPSScheduleUtils {

    private static final String ORDER_POOL = "mps_orderpool";

    /**
     * For the work centre and schedule date of each plan, the highest level sequence among the
     * stored plans of that work centre and date. Stored plans listed in excludeIds are left out;
     * a given org or bill status narrows the stored plans to it.
     */
    public static Map<String, Integer> getMaxLevelSequence(DynamicObject[] plans, List<Long> excludeIds, Long orgId, String billStatus) {
        Map<String, Integer> maxLevelSequence = new HashMap<>(16);
        for (DynamicObject plan : plans) {
            String key = getLevelKey(plan);
            if (maxLevelSequence.containsKey(key)) {
                continue;
            }
            QFilter filter = new QFilter("workcentre", "=", plan.getLong("workcentre.id")).and("sheduledate", "=", plan.getDate("sheduledate"));
            if (excludeIds != null && !excludeIds.isEmpty()) {
                filter.and("id", "not in", excludeIds);
            }
            if (orgId != null) {
                filter.and("org", "=", orgId);
            }
            if (billStatus != null && !billStatus.isEmpty()) {
                filter.and("billstatus", "=", billStatus);
            }
            int max = 0;
            for (DynamicObject row : QueryServiceHelper.query("mps_scheduleplan", "levelsequence", filter.toArray())) {
                max = Math.max(max, row.getInt("levelsequence"));
            }
            maxLevelSequence.put(key, max);
        }
        return maxLevelSequence;
    }

    /**
     * Gives each plan the next level sequence after the maximum of its work centre and date, so new
     * plans queue behind the stored ones. Without overwrite, a plan that has one keeps it; a given
     * org or bill status narrows the plans numbered to it.
     */
    public static void setMaxSeqNoByExitEntry(Map<String, Integer> maxLevelSequence, DynamicObject[] plans, boolean overwrite, Long orgId, String billStatus) {
        for (DynamicObject plan : plans) {
            if ((orgId != null && orgId != plan.getLong("org_id")) || (billStatus != null && !billStatus.isEmpty() && !billStatus.equals(plan.getString("billstatus")))
                    || (!overwrite && plan.getInt("levelsequence") != 0)) {
                continue;
            }
            String key = getLevelKey(plan);
            int levelSequence = maxLevelSequence.getOrDefault(key, 0) + 1;
            plan.set("levelsequence", levelSequence);
            maxLevelSequence.put(key, levelSequence);
        }
    }

    /**
     * Keeps the order pool in step with the plans: submit puts each plan's entry rows into the
     * pool, unaudit takes out the entry ids listed for the plan.
     */
    public static void writeOrderPool(DynamicObject[] plans, String opKey, Map<Long, List<Long>> removedEntryIds) {
        if ("submit".equals(opKey)) {
            Set<Long> planIds = new HashSet<>(16);
            for (DynamicObject plan : plans) {
                planIds.add(plan.getLong("id"));
            }
            Set<Long> pooled = new HashSet<>(16);
            for (DynamicObject row : QueryServiceHelper.query(ORDER_POOL, "entryid", new QFilter[]{new QFilter("scheduleplanid", "in", planIds)})) {
                pooled.add(row.getLong("entryid"));
            }
            List<DynamicObject> poolRows = new ArrayList<>(16);
            for (DynamicObject plan : plans) {
                for (DynamicObject entry : plan.getDynamicObjectCollection("entryentity")) {
                    if (pooled.add(entry.getLong("id"))) {
                        DynamicObject poolRow = BusinessDataServiceHelper.newDynamicObject(ORDER_POOL);
                        poolRow.set("scheduleplanid", plan.getLong("id"));
                        poolRow.set("entryid", entry.getLong("id"));
                        poolRows.add(poolRow);
                    }
                }
            }
            SaveServiceHelper.save(poolRows.toArray(new DynamicObject[0]));
        } else if ("unaudit".equals(opKey)) {
            for (DynamicObject plan : plans) {
                List<Long> entryIds = removedEntryIds.get(plan.getLong("id"));
                if (entryIds != null && !entryIds.isEmpty()) {
                    DeleteServiceHelper.delete(ORDER_POOL, new QFilter("scheduleplanid", "=", plan.getLong("id")).and("entryid", "in", entryIds).toArray());
                }
            }
        }
    }

    private static String getLevelKey(DynamicObject plan) {
        return plan.getLong("workcentre.id") + "_" + new SimpleDateFormat("yyyy-MM-dd").format(plan.getDate("sheduledate"));
    }
}
