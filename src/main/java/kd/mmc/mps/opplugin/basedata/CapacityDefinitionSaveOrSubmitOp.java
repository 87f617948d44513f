package kd.mmc.mps.opplugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 *
 * mmc-mps 产能定义保存和提交操作插件
 *
 * <p>该类是保存和提交操作的基础操作，用于提供操作中共用的属性，如（number，seq等）</p>
 *
 */
public class CapacityDefinitionSaveOrSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator reads entry seq, group, startdate and enddate, so these fields are listed
        // here to be loaded before it runs.
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("entryentity.date");
        e.getFieldKeys().add("entryentity.group");
        e.getFieldKeys().add("entryentity.startdate");
        e.getFieldKeys().add("entryentity.enddate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CapacityDefinitionValidator());
    }
}
