/*
 * Rejects total-workcenter records whose total or child workcenters are already used. A workcenter
 * id may appear once, either as some record's total workcenter or as one child entry. Stored
 * records seed two maps from workcenter id to record number, except those being saved outside
 * status "C". Each record being saved, skipping status "C", is then checked against these maps in
 * array order, and its clean ids are added, so later records in the same batch also see them.
 */
package kd.mmc.mps.opplugin.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 归总工作中心保存校验
 */
public class MpsTotalWorkcenterSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        Map<Long,String> totalWorkcenter = new HashMap<>(16);
        Map<Long,String> childWorkcenter = new HashMap<>(16);
        List<Long> idList = new ArrayList<>(16);
        // Ids of records being saved outside status C; their stored copies are left out of the
        // maps below and replaced by the current values.
        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String status = dataEntity.getString("status");
            if(!"C".equals(status)){
                idList.add(dataEntity.getLong("id"));
            }
        }

        // Each result row gives a record's total workcenter and one entry workcenter; repeated
        // rows of the same record rewrite the same keys with the same number.
        DynamicObjectCollection query = QueryServiceHelper.query("mps_totalworkcenter", "id,number,totalworkcenter,entryentity.workcenter",
                new QFilter[]{new QFilter("id","!=",0L)});

        for (DynamicObject dynamicObject : query) {
            Long id = dynamicObject.getLong("id");
            if (!idList.contains(id)) {
                totalWorkcenter.put(dynamicObject.getLong("totalworkcenter"), dynamicObject.getString("number"));
                childWorkcenter.put(dynamicObject.getLong("entryentity.workcenter"), dynamicObject.getString("number"));
            }
        }

        childLoop:
        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String status = dataEntity.getString("status");
            if(!"C".equals(status)){
                DynamicObject totalworkcenterDny = dataEntity.getDynamicObject("totalworkcenter");
                // Records without a total workcenter are skipped, entries included.
                if (totalworkcenterDny != null) {
                    Long totalworkcenterId = totalworkcenterDny.getLong("id");
                    String number = dataEntity.getString("number");
                    // A total already held as a total ends this record's checks. One held as a
                    // child is reported, but the entries are still checked and the total is not
                    // registered.
                    if (!totalWorkcenter.containsKey(totalworkcenterId)) {
                        if (childWorkcenter.containsKey(totalworkcenterId)) {
                            this.addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString("归总工作中心与编码为：%1$s的子工作中心重复。", "MpsTotalWorkcenterSaveValidator_0", "mmc-mps-opplugin", new Object[0]),childWorkcenter.get(totalworkcenterId)));
                        } else {
                            totalWorkcenter.put(totalworkcenterId,number);
                        }
                    } else {
                        this.addErrorMessage(extendedDataEntity,
                                String.format(ResManager.loadKDString("归总工作中心与编码为：%1$s的归总工作中心重复。", "MpsTotalWorkcenterSaveValidator_1", "mmc-mps-opplugin", new Object[0]),totalWorkcenter.get(totalworkcenterId)));
                        continue;
                    }


                    // The record's own total is registered before its entries, so an entry equal
                    // to it fails as a total clash naming this record's number. Example: total 7
                    // with entries 8, 8 adds 8 first, then the second 8 hits the child map.
                    DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        DynamicObject workcenterDny = dynamicObject.getDynamicObject("workcenter");
                        if (workcenterDny != null) {
                            Long workcenterId = workcenterDny.getLong("id");
                            if (childWorkcenter.containsKey(workcenterId)) {
                                this.addErrorMessage(extendedDataEntity,
                                        String.format(ResManager.loadKDString("子工作中心与编码为：%1$s的子工作中心重复。", "MpsTotalWorkcenterSaveValidator_2", "mmc-mps-opplugin", new Object[0]),childWorkcenter.get(workcenterId)));
                                // A child clash skips the record's remaining entries, while a
                                // total clash below skips only that entry.
                                continue childLoop;
                            }
                            if (totalWorkcenter.containsKey(workcenterId)) {
                                this.addErrorMessage(extendedDataEntity,
                                        String.format(ResManager.loadKDString("子工作中心与编码为：%1$s的归总工作中心重复。", "MpsTotalWorkcenterSaveValidator_3", "mmc-mps-opplugin", new Object[0]),totalWorkcenter.get(workcenterId)));
                                continue;
                            }
                            childWorkcenter.put(workcenterId,number);
                        }
                    }
                }

            }
        }
    }

}
