/*
 * Save-operation plug-in for process mutex rules. Before the save it adds the entry rows' type,
 * group, range and seq, plus the creating org and control strategy, to the loaded fields, because
 * MpsMutexRulesSaveValidator reads exactly these fields. Then it registers that validator.
 */
package kd.mmc.mps.opplugin.schedule;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @description 工序互斥规则保存前准备字段
 */
public class MpsMutexRulesSaveOp extends AbstractOperationServicePlugIn {

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity.type");
        fieldKeys.add("entryentity.group");
        fieldKeys.add("entryentity.range");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("createorg");
        fieldKeys.add("ctrlstrategy");
    }

    /**
     * @description 添加校验器
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new MpsMutexRulesSaveValidator());
    }
}
