/*
 * Save-operation plug-in for process change rules. It adds the entry rows' before and after groups
 * and seq, plus the creating org, control strategy and work center, to the loaded fields, then
 * registers MpsProchangeRulesSaveValidator on the save.
 */
package kd.mmc.mps.opplugin.schedule;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @description 工序切换规则保存前准备字段
 */
public class MpsProchangeRulesSaveOp extends AbstractOperationServicePlugIn {

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity.beforegroup");
        fieldKeys.add("entryentity.aftergroup");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("createorg");
        fieldKeys.add("ctrlstrategy");
        fieldKeys.add("workcenter");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new MpsProchangeRulesSaveValidator());
    }

}
