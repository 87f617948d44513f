/*
 * Runs the schedule-plan save, lock and unlock plug-ins and the total-work-centre save plug-in,
 * and checks the errors and the stored records each one leaves behind.
 */
package kd.mmc.mps.opplugin.schedule;

import static kd.mmc.mps.opplugin.HostRun.errors;
import static kd.mmc.mps.opplugin.HostRun.run;
import static kd.mmc.mps.opplugin.HostRun.stored;
import static kd.mmc.mps.opplugin.HostRun.storedField;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class SchedulePlanOpTest {

    @Test
    void saveValidatorPassesEveryPlanAndThePlansAreSaved() throws Exception {
        // A plan with scheduleqty 0 passes validation, as does one with 5.
        JSONObject result = run(MpsScheduleSaveOp.class, "save", "mps_scheduleplan",
                "[{billno:'SP-1', scheduleqty:5}, {billno:'SP-2', scheduleqty:0}]", "{}");
        assertEquals("[[],[]]", errors(result));
        assertEquals("SP-1,SP-2", storedField(result, "mps_scheduleplan", "billno"));
    }

    @Test
    void lockThenUnlockUpdatesOnlyTheLockOfTheStoredPlans() throws Exception {
        String plans = "[{id:5, lock:false}, {id:6, lock:true}]";
        String store = "{mps_scheduleplan:[{id:5, billno:'SP-5', scheduleqty:3, lock:false, entryentity:[{id:51, seq:1}]},"
                + "{id:6, billno:'SP-6', lock:true}, {id:7, billno:'SP-7', lock:false}]}";
        JSONObject result = run(MpsSchedulePlanLockOp.class, "lock", "mps_scheduleplan", plans, store);
        // Only plans 5 and 6, the data entities given, are locked; plan 7 in the store keeps
        // false.
        assertEquals("true,true,false", storedField(result, "mps_scheduleplan", "lock"));
        // Plan 5's stored record keeps its billno, quantity and entry row, though the data entity
        // carried only id and lock, so only the lock field is written.
        assertEquals("{\"id\":5,\"billno\":\"SP-5\",\"scheduleqty\":3,\"lock\":true,\"entryentity\":[{\"id\":51,\"seq\":1}]}",
                stored(result, "mps_scheduleplan").getJSONObject(0).toJSONString());
        store = "{mps_scheduleplan:[{id:5, billno:'SP-5', lock:true}, {id:6, billno:'SP-6', lock:true}, {id:7, billno:'SP-7', lock:true}]}";
        result = run(MpsSchedulePlanUnLockOp.class, "unlock", "mps_scheduleplan", plans, store);
        // Unlock clears plans 5 and 6 and leaves plan 7 locked, and the bill numbers stay as
        // stored.
        assertEquals("false,false,true", storedField(result, "mps_scheduleplan", "lock"));
        assertEquals("SP-5,SP-6,SP-7", storedField(result, "mps_scheduleplan", "billno"));
    }

    @Test
    void totalWorkcenterRejectsTotalsAndChildrenHeldByAnotherBill() throws Exception {
        String store = "{mps_totalworkcenter:[{id:1, number:'TW-1', status:'C', totalworkcenter:{id:100}, entryentity:[{workcenter:{id:101}}]}]}";
        String bills = "[{number:'B-1', status:'A', totalworkcenter:{id:100}, entryentity:[]},"
                + "{number:'B-2', status:'A', totalworkcenter:{id:101}, entryentity:[]},"
                + "{number:'B-3', status:'A', totalworkcenter:{id:200}, entryentity:[{workcenter:{id:101}}]},"
                + "{number:'B-4', status:'A', totalworkcenter:{id:300}, entryentity:[{workcenter:{id:100}}]},"
                + "{number:'B-5', status:'C', totalworkcenter:{id:100}, entryentity:[{workcenter:{id:101}}]},"
                + "{number:'B-6', status:'A', totalworkcenter:{id:400}, entryentity:[{workcenter:{id:401}}]}]";
        JSONObject result = run(MpsTotalWorkcenterSaveOp.class, "save", "mps_totalworkcenter", bills, store);
        // TW-1 has total 100 with child 101. B-1 repeats the total, B-2 uses the child as its
        // total, B-3 repeats the child, and B-4 uses the total as a child. B-5, with status 'C',
        // repeats TW-1 exactly and still passes, and B-6 shares nothing.
        assertEquals("[[\"归总工作中心与编码为：TW-1的归总工作中心重复。\"],[\"归总工作中心与编码为：TW-1的子工作中心重复。\"],"
                + "[\"子工作中心与编码为：TW-1的子工作中心重复。\"],[\"子工作中心与编码为：TW-1的归总工作中心重复。\"],[],[]]", errors(result));
        // The saved bills follow the stored one.
        assertEquals("TW-1,B-5,B-6", storedField(result, "mps_totalworkcenter", "number"));
    }
}
