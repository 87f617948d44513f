/*
 * Loads downstreamentryid, org and billno with each entity and attaches
 * MpsSchedulePlanCancelValidator, so the validator can read those fields when the cancel operation
 * runs.
 */
package kd.mmc.mps.opplugin.schedule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.mps.opplugin.schedule.validator.MpsSchedulePlanCancelValidator;

/**
 * 排程计划取消执行操作
 */
public class MpsSchedulePlanCancelOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("downstreamentryid");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("billno");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new MpsSchedulePlanCancelValidator());
	}
	
}
