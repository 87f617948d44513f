/*
 * Registers the schedule fields to load with each entity and attaches
 * MpsScheduleImportSaveValidator to the save operation. The fields include org, materiel,
 * workcentre, quantities, cancel, lock and totalworkcenter.
 */
package kd.mmc.mps.opplugin.schedule;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.mps.opplugin.schedule.validator.MpsScheduleImportSaveValidator;

/**
 * 排程计划单保存执行操作
 */
public class MpsScheduleSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		 // The list is the one held by the event, so adding to it registers the fields directly.
		 List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("org");
		fieldKeys.add("materiel");
        fieldKeys.add("workcentre");
        fieldKeys.add("sourcebilltypeid");
        fieldKeys.add("sourcebillno");
        fieldKeys.add("tracknumber");
        fieldKeys.add("configuredcode");
        fieldKeys.add("scheduleqty");
        fieldKeys.add("orderqty");
        fieldKeys.add("cancel");
        fieldKeys.add("lock");
        fieldKeys.add("totalworkcenter");
		}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new MpsScheduleImportSaveValidator());
	}

}
