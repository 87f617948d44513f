/*
 * Rejects capacity definitions in which two entry rows of the same group have overlapping
 * effective periods. For save and submit, validate passes each data entity to checkData, which
 * compares every pair of entry rows once and records an error naming both rows by seq.
 */
package kd.mmc.mps.opplugin.basedata;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 排产产能定义保存校验插件<br />
 */
public class CapacityDefinitionValidator extends AbstractValidator {
    @Override
    public void validate() {
        String  opKey = this.getOperateKey();
        if ("save".equals(opKey) || "submit".equals(opKey)) {
            ExtendedDataEntity [] dataEntitys = getDataEntities();
            for (ExtendedDataEntity data : dataEntitys){
                checkData(data);
            }
        }
    }
    private void checkData(ExtendedDataEntity data){
        DynamicObject obj = data.getDataEntity();
        DynamicObjectCollection col = obj.getDynamicObjectCollection("entryentity");
        // i stops one before the end and j starts at i + 1, so each pair is compared once; zero or
        // one entry means no comparison runs.
        for (int i = 0; i < col.size()-1; i++) {
            DynamicObject entry = col.get(i);
            Date beginDate = entry.getDate("startdate");
            Date endDate = entry.getDate("enddate");
            for (int j = i + 1; j < col.size(); j++) {
                DynamicObject targetEntry = col.get(j);
                Date targetBeginDate = targetEntry.getDate("startdate");
                Date targetEndDate = targetEntry.getDate("enddate");
                Long group = entry.getLong("group.id");
                Long targetGroup = targetEntry.getLong("group.id");
                // Rows in different groups may share dates without error.
                if (group.longValue() == targetGroup.longValue()){
                    // With inclusive ends, the three branches catch this row starting inside the
                    // other, ending inside it, or enclosing it, and the else-if chain gives at
                    // most one message per pair. Example: days 1–10 against 5–20 fails the first
                    // test and matches the second, since 10 lies within 5–20.
                    if (beginDate.compareTo(targetBeginDate) >= 0 && beginDate.compareTo(targetEndDate) <= 0){
                        this.addErrorMessage(data, String.format(ResManager.loadKDString("第[%1$s]行分录与第[%2$s]行分录生效期间重叠。", "CapacityDefinitionValidator_0", "mmc-mps-opplugin", new Object[0]), entry.getInt("seq"), targetEntry.getInt("seq")));
                    }else if (endDate.compareTo(targetBeginDate) >= 0 && endDate.compareTo(targetEndDate) <= 0){
                        this.addErrorMessage(data, String.format(ResManager.loadKDString("第[%1$s]行分录与第[%2$s]行分录生效期间重叠。", "CapacityDefinitionValidator_0", "mmc-mps-opplugin", new Object[0]), entry.getInt("seq"), targetEntry.getInt("seq")));
                    }else if (beginDate.compareTo(targetBeginDate) <= 0 && endDate.compareTo(targetEndDate) >= 0){
                        this.addErrorMessage(data, String.format(ResManager.loadKDString("第[%1$s]行分录与第[%2$s]行分录生效期间重叠。", "CapacityDefinitionValidator_0", "mmc-mps-opplugin", new Object[0]), entry.getInt("seq"), targetEntry.getInt("seq")));
                    }
                }
            }
        }
    }
}
