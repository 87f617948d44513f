package kd.mmc.mps.opplugin.schedule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 归总工作中心保存执行操作
 */
public class MpsTotalWorkcenterSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator reads the total workcenter, number, entry workcenters and status. Without
        // these fields the duplicate checks would see empty values.
        e.getFieldKeys().add("totalworkcenter");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("entryentity.workcenter");
        e.getFieldKeys().add("status");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MpsTotalWorkcenterSaveValidator());
    }
}
