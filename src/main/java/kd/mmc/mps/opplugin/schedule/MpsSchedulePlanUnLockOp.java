/*
 * Mirror of the lock operation: before the operation transaction it sets lock to false on every
 * entity and writes them with SaveServiceHelper.update, after registering lock as a loaded field.
 */
package kd.mmc.mps.opplugin.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 排程计划解锁执行操作
 */
public class MpsSchedulePlanUnLockOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("lock");
	}

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // The update is only called when there is at least one entity.
        if (dynamicObjects != null && dynamicObjects.length>0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("lock",false);
            }
            SaveServiceHelper.update(dynamicObjects);
        }
    }
}
