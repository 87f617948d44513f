/*
 * Checks production rules on save and submit. validate makes three passes over the data entities:
 * the first requires allocation rows when productiontype is A and checks upper limits in
 * checkData, the second rejects repeated groups in repeatOrNot, and the third caps the ratio total
 * at 100 in checkSumE_ratio. Each failure becomes an error message on the entity, and a failing
 * pass does not stop the next ones.
 */
package kd.mmc.mps.opplugin.basedata.mainproductplan;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * ProductIonRules保存校验插件<br />
 */
public class ProductIonRulesSaveValidator extends AbstractValidator {


    @Override
    public void validate() {
        String opKey = this.getOperateKey();
        if ("save".equals(opKey) || "submit".equals(opKey)) {
            ExtendedDataEntity[] dataEntitys = getDataEntities();
                   for (ExtendedDataEntity data : dataEntitys){
                       DynamicObject dataEntity = data.getDataEntity();
                       DynamicObjectCollection eEntryentity = dataEntity.getDynamicObjectCollection("e_entryentity");
                       // An empty allocation table is an error only for productiontype A;
                       // checkData still runs and finds nothing to check.
                       if("A".equals(dataEntity.getString("productiontype"))&&eEntryentity.size()<=0){
                           String errorMessage = ResManager.loadKDString("单据体“分配比例”：集约分组、分配占比（%）字段必填。",
                                   "ProductIonRulesValidator_6", "mmc-mps-opplugin");
                           this.addErrorMessage(data, errorMessage);
                       }
                       checkData(eEntryentity, data);
                   }
            // Each pass covers all entities before the next starts, so messages are grouped by
            // check rather than by entity.
            for (ExtendedDataEntity data : dataEntitys){
                DynamicObject dataEntity = data.getDataEntity();
                DynamicObjectCollection eEntryentity = dataEntity.getDynamicObjectCollection("e_entryentity");
                repeatOrNot(eEntryentity,data);
            }
            for (ExtendedDataEntity data : dataEntitys){
                DynamicObject dataEntity = data.getDataEntity();
                DynamicObjectCollection eEntryentity = dataEntity.getDynamicObjectCollection("e_entryentity");
                checkSumE_ratio(eEntryentity,data);
            }
        }
    }

    private void checkSumE_ratio(DynamicObjectCollection eEntryentity, ExtendedDataEntity data) {
        int sumE_ratio = 0;
        for (DynamicObject object : eEntryentity) {
            int e_ratio = (int) object.get("e_ratio");
            sumE_ratio += e_ratio;
        }
        // Exactly 100 passes; for example, ratios 60 and 50 sum to 110 and give one error for the
        // entity.
        if (sumE_ratio>100){
            String errorMessage = ResManager.loadKDString("分配比例页签中百分比总和需小于等于100。",
                    "ProductIonRulesValidator_5", "mmc-mps-opplugin");
            this.addErrorMessage(data, errorMessage);
        }
    }

    private void repeatOrNot(DynamicObjectCollection eEntryentity, ExtendedDataEntity data) {
        // One set is shared by the allocation groups and the sub-entry groups of every row, so a
        // group repeated at either level, or across the two levels, is caught.
        HashSet<String> groups = new HashSet<>();
        for (DynamicObject object : eEntryentity) {
            // A duplicate shows up when add leaves the set size unchanged.
            int size = groups.size();
            String e_group = object.getString("e_group");
            groups.add(e_group);
            if(groups.size() == size){
                String errorMessage = ResManager.loadKDString("单据体“分配比例”与“特殊分组”中的“集约分组”不可重复。",
                        "ProductIonRulesValidator_4", "mmc-mps-opplugin");
                this.addErrorMessage(data, errorMessage);
                // This break stops the whole scan, so no message follows it for this entity.
                break;
            }
            DynamicObjectCollection subentryentity = object.getDynamicObjectCollection("subentryentity");
            for (DynamicObject obj : subentryentity) {
                int size2 = groups.size();
                String s_group = obj.getString("s_group");
                groups.add(s_group);
                if(groups.size() == size2){
                    String errorMessage = ResManager.loadKDString("单据体“特殊分组”与“分配比例”中的“集约分组”不可重复。",
                            "ProductIonRulesValidator_4", "mmc-mps-opplugin");
                    this.addErrorMessage(data, errorMessage);
                    // This break leaves only the current sub-entry loop; the scan resumes with the
                    // next allocation row, so several sub-level messages can be added.
                    break;
                }
            }
        }
    }

    /**
     * Applies the same limit rules to allocation rows and then to their sub-entry rows: type A
     * needs a value above 0, type B a value above 0 and at most 100, and any other type is not
     * checked.
     */
    private  void checkData(DynamicObjectCollection eEntryentity, ExtendedDataEntity data){
        for (DynamicObject object : eEntryentity) {
            String e_type = object.getString("e_type");
            Long e_max = object.getLong("e_max");
            if ("A".equals(e_type) && e_max <= 0) {
                String errorMessage = ResManager.loadKDString("当单据体“分配比例”中“排产上限类型”=固定值时，“上限数值”必须大于0。", "ProductIonRulesValidator_0", "mmc-mps-opplugin");
                this.addErrorMessage(data, errorMessage);
            }
            // Example: type B with 150 fails the upper bound and with 0 the lower bound; each
            // failing row adds its own message.
            if ("B".equals(e_type) && (e_max <= 0 || e_max > 100L)) {
                String errorMessage = ResManager.loadKDString("当单据体“分配比例”中“排产上限类型”=百分比时，“上限百分比”必须大于0小于等于100。", "ProductIonRulesValidator_1", "mmc-mps-opplugin");
                this.addErrorMessage(data, errorMessage);
            }
        }
        // Sub-entry rows are checked in a second loop, so all allocation-level messages come
        // before sub-level ones.
        for (DynamicObject obj : eEntryentity) {
            DynamicObjectCollection subentryentity = obj.getDynamicObjectCollection("subentryentity");
            for (DynamicObject object : subentryentity) {
                String s_type = object.getString("s_type");
                Long s_max = object.getLong("s_max");
                if ("A".equals(s_type) && s_max <= 0) {
                    String errorMessage = ResManager.loadKDString("单据体“特殊分组”中，当“排产上限类型”=“固定值”时，“上限数值”必须大于0。", "ProductIonRulesValidator_2", "mmc-mps-opplugin");
                    this.addErrorMessage(data, errorMessage);
                }
                if ("B".equals(s_type) && (s_max <= 0 || s_max > 100L)) {
                    String errorMessage = ResManager.loadKDString("单据体“特殊分组”中，当“排产上限类型”=“百分比”时，“上限百分比”必须大于0小于等于100。", "ProductIonRulesValidator_3", "mmc-mps-opplugin");
                    this.addErrorMessage(data, errorMessage);
                }
            }
        }
    }
}
