/*
 * Adds MpsSchedulePlanSplitValidator to the split operation's validators, so its checks apply to
 * the bills the operation receives.
 */
package kd.mmc.mps.opplugin.schedule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 排产计划拆分执行操作
 */
public class MpsSchedulePlanSplitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MpsSchedulePlanSplitValidator());
    }
}
