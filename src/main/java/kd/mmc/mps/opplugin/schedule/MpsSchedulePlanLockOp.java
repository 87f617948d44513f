/*
 * Sets the lock field to true on every entity of the operation and saves them through
 * SaveServiceHelper.update before the operation transaction runs; onPreparePropertys makes lock
 * one of the loaded fields so it can be set.
 */
package kd.mmc.mps.opplugin.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 排程计划锁定执行操作
 */
public class MpsSchedulePlanLockOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("lock");
	}
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dynamicObjects = e.getDataEntities();
		// Null or empty input skips the update.
		if (dynamicObjects!=null && dynamicObjects.length>0) {
		    for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("lock",true);
            }
            SaveServiceHelper.update(dynamicObjects);
        }
	}
}
