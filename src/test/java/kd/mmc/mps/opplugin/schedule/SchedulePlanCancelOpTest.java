/*
 * Runs the cancel plug-in on six schedule plans against one production order. It checks the errors
 * for each plan, the operate logs written and the closed flags of the order rows.
 */
package kd.mmc.mps.opplugin.schedule;

import static kd.mmc.mps.opplugin.HostRun.errors;
import static kd.mmc.mps.opplugin.HostRun.run;
import static kd.mmc.mps.opplugin.HostRun.stored;
import static kd.mmc.mps.opplugin.HostRun.storedField;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class SchedulePlanCancelOpTest {

    @Test
    void cancelClosesOpenOrderRowsAndLogsEachUnlockedPlan() throws Exception {
        String store = "{pom_mftorder:[{id:301, billno:'MO-1', treeentryentity:[{id:3011, seq:1, closed:false}, {id:3012, seq:2, closed:true}]}]}";
        String plans = "[{id:101, billno:'SP-1', org:{id:1}, downbilltype:'pom_mftorder_BT_S', downstreamentryid:0, lock:false},"
                + "{id:102, billno:'SP-2', org:{id:1}, downbilltype:'pom_mftorder_BT_S', downstreamentryid:3011, lock:false},"
                + "{id:103, billno:'SP-3', org:{id:1}, downbilltype:'pom_mftorder_BT_S', downstreamentryid:3012, lock:false},"
                + "{id:104, billno:'SP-4', org:{id:1}, downbilltype:'pom_mftorder_BT_S', downstreamentryid:3999, lock:false},"
                + "{id:105, billno:'SP-5', org:{id:1}, downbilltype:'pom_mftorder_BT_S', downstreamentryid:0, lock:true},"
                + "{id:106, billno:'SP-6', org:{id:1}, downbilltype:'pom_planorder', downstreamentryid:3012, lock:false}]";
        JSONObject result = run(MpsSchedulePlanCancelOp.class, "cancel", "mps_scheduleplan", plans, store);
        // SP-1 has no order row and SP-2 an open one, and both cancel. SP-3 points at a row that
        // is already closed and SP-4 at a missing one, and each gets its error. SP-5 is locked and
        // SP-6 points at a plan order; both pass with no error and no log.
        assertEquals("[[],[],[\"MO-1第2行分录已关闭。\"],[\"生产订单分录3999不存在。\"],[],[]]", errors(result));
        assertEquals("排产计划单：SP-1取消成功。,排产计划单：SP-2取消成功。", storedField(result, "mps_operatelog", "operatedesc"));
        // Sorting the keys in a TreeMap makes the comparison string independent of key order. The
        // generated id is dropped because its value is not fixed.
        TreeMap<String, Object> log = new TreeMap<>(stored(result, "mps_operatelog").getJSONObject(0));
        log.remove("id");
        assertEquals("{createorg=1, opentityid=101, operatedesc=排产计划单：SP-1取消成功。, operateentity=mps_scheduleplan, operatename=取消, "
                + "operatenum=cancel}", log.toString());
        // Cancelling SP-2 closes row 3011; row 3012 was already closed and stays so.
        assertEquals("[{\"id\":3011,\"seq\":1,\"closed\":true},{\"id\":3012,\"seq\":2,\"closed\":true}]",
                stored(result, "pom_mftorder").getJSONObject(0).getJSONArray("treeentryentity").toJSONString());
    }
}
