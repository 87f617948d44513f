/*
 * Repairs the source links of one target bill's entry rows. It loads the target by id and the
 * source by bill number, and finds the id of the source entry row with the wanted seq. It then
 * writes the source entity, id, number and entry id onto each matching target row and saves the
 * target.
 */
package kd.mmc.mps.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 修复下游单据分录与源单的关联
 */
public class MpsBotpRowLinkUtils {

    /**
     * Links the target bill's entry rows whose source entry seq holds the source bill id to that
     * source bill and to the source's entry row of the given seq, then saves the target.
     */
    public static void fixRowLinkDB(String targetEntity, String targetEntryKey, String sourceEntity, String sourceEntryKey,
                                    String sourceEntrySeq, Long targetBillId, String sourceBillNo) {
        // Without a target id there is nothing to load, so the method returns before any query.
        if (targetBillId == null) {
            return;
        }
        DynamicObject[] targetBills = BusinessDataServiceHelper.load(new Object[]{targetBillId}, EntityMetadataCache.getDataEntityType(targetEntity));
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load(sourceEntity, "id,billno," + sourceEntryKey + ".seq",
                new QFilter[]{new QFilter("billno", "=", sourceBillNo)});
        // If either bill is missing, the method ends without writing. When several source bills
        // share the number, only the first is used.
        if (targetBills.length == 0 || sourceBills.length == 0) {
            return;
        }
        Long sourceBillId = sourceBills[0].getLong("id");
        Object sourceEntryId = null;
        for (DynamicObject sourceEntry : sourceBills[0].getDynamicObjectCollection(sourceEntryKey)) {
            // The loop does not stop at a match, so the last row with that seq wins. With no match
            // the entry id stays null, and null is written.
            if (sourceEntrySeq.equals(sourceEntry.getString("seq"))) {
                sourceEntryId = sourceEntry.get("id");
            }
        }
        for (DynamicObject targetEntry : targetBills[0].getDynamicObjectCollection(targetEntryKey)) {
            // Rows are matched by comparing sourceentryseq with the source bill id as text; for
            // example, source id 501 matches '501'.
            if (String.valueOf(sourceBillId).equals(targetEntry.getString("sourceentryseq"))) {
                targetEntry.set("srcbillentity", sourceEntity);
                targetEntry.set("srcbillid", sourceBillId);
                targetEntry.set("srcbillnumber", sourceBillNo);
                targetEntry.set("srcbillentryid", sourceEntryId);
            }
        }
        // The target is saved even when no row matched.
        SaveServiceHelper.save(targetBills);
    }
}
