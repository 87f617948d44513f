/*
 * Runs the split plug-in on split bills for stored schedule plans and checks the whole outcome.
 * This covers new plans with their quantities, dates, level sequences and work centres; the
 * reduced source plan; the split production-order rows and their two-way links; the order pool;
 * and the operate logs. A rejected split must leave all of these as stored.
 */
package kd.mmc.mps.opplugin.schedule;

import static kd.mmc.mps.opplugin.HostRun.errors;
import static kd.mmc.mps.opplugin.HostRun.run;
import static kd.mmc.mps.opplugin.HostRun.stored;
import static kd.mmc.mps.opplugin.HostRun.storedField;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class SchedulePlanSplitOpTest {

    /**
     * SP-1 (plan 101) has quantity 5 and five entry rows, all in the order pool, and is linked to
     * MO-1 row 3011 of quantity 5, whose sourceentryseq holds 101. SP-9 sits at work centre 11 on
     * 03-08 with level sequence 3. TW-1 of org 1 groups work centre 12 under total 21.
     */
    private static final String STORE = "{mps_scheduleplan:[{id:101, billno:'SP-1', org:{id:1}, workcentre:{id:11}, sheduledate:'2027-03-10', scheduleqty:5,"
            + "levelsequence:1, billstatus:'C', downbilltype:'pom_mftorder_BT_S', downstreamid:301, downstreamno:'MO-1', downstreamentryid:3011, downstreamseq:1,"
            + "entryentity:[{id:1011, seq:1}, {id:1012, seq:2}, {id:1013, seq:3}, {id:1014, seq:4}, {id:1015, seq:5}]},"
            + "{id:109, billno:'SP-9', org:{id:1}, workcentre:{id:11}, sheduledate:'2027-03-08', scheduleqty:4, levelsequence:3}],"
            + "pom_mftorder:[{id:301, billno:'MO-1', treeentryentity:[{id:3011, seq:1, qty:5, baseqty:5, sourceentryseq:'101'}]}],"
            + "mps_orderpool:[{id:2001, scheduleplanid:101, entryid:1011}, {id:2002, scheduleplanid:101, entryid:1012}, {id:2003, scheduleplanid:101, entryid:1013},"
            + "{id:2004, scheduleplanid:101, entryid:1014}, {id:2005, scheduleplanid:101, entryid:1015}],"
            + "mps_totalworkcenter:[{id:401, number:'TW-1', createorg:{id:1}, totalworkcenter:{id:21}, entryentity:[{id:4011, workcenter:{id:12}}]}],"
            + "mpdm_workcentre:[{id:11, number:'W1'}, {id:12, number:'W2'}, {id:21, number:'T1'}]}";

    /**
     * A split row that moves one unit to work centre 12 with no split date, so the new plan keeps
     * the original date.
     */
    private static final String SPLIT_TO_W2 = "{seq:2, splitqty:1, splitworkcentre:{id:12, masterid:12}, oribillno:'SP-1-2', orisheduledate:'2027-03-10', oriworkcentre:{id:11}}";

    /**
     * Opens the split entry for plan 101 up to its sub-entry list, which callers complete with
     * split rows and the closing brackets.
     */
    private static final String PLAN_101_ENTRY = "billid:101, scheduleqty:5, sheduledate:'2027-03-10', downstreamentryid:3011, downstreamseq:1,"
            + "unit:{id:7}, subentryentity:[";

    /**
     * Wraps split rows into a one-entry split bill for plan 101.
     */
    private static String splitBill(String splitRows) {
        return "[{workcentre:{id:11}, entryentity:[{seq:1, " + PLAN_101_ENTRY + splitRows + "]}]}]";
    }

    @Test
    void splitMakesNewPlansAndSplitsTheirProductionOrder() throws Exception {
        // Moves 2 units to 03-08 and 1 unit to work centre 12.
        String split = splitBill("{seq:1, splitqty:2, splitdate:'2027-03-08', oribillno:'SP-1-1', orisheduledate:'2027-03-10', oriworkcentre:{id:11}}," + SPLIT_TO_W2);
        JSONObject result = run(MpsSchedulePlanSplitOp.class, "genshedule", "mps_schedulesplit", split, STORE);
        assertEquals("[[]]", errors(result));
        assertEquals("SP-1,SP-9,SP-1-1,SP-1-2", storedField(result, "mps_scheduleplan", "billno"));
        // SP-1 keeps 5 − 2 − 1 = 2, and the new plans hold 2 and 1.
        assertEquals("2,4,2,1", storedField(result, "mps_scheduleplan", "scheduleqty"));
        // SP-1-1 lands at work centre 11 on 03-08, where SP-9 holds 3, so it gets 3 + 1 = 4.
        // SP-1-2 lands at work centre 12 on 03-10, where there is no plan, so it gets 1.
        assertEquals("1,3,4,1", storedField(result, "mps_scheduleplan", "levelsequence"));
        assertEquals("2027-03-10,2027-03-08,2027-03-08,2027-03-10", storedField(result, "mps_scheduleplan", "sheduledate"));
        JSONArray plans = stored(result, "mps_scheduleplan");
        JSONObject first = plans.getJSONObject(2);
        JSONObject second = plans.getJSONObject(3);
        // Both new plans take status C from SP-1. SP-1-2 gets total work centre T1 because TW-1 of
        // its org lists work centre 12 as a child of 21.
        assertEquals("C,C,12,T1", first.get("billstatus") + "," + second.get("billstatus") + "," + second.getJSONObject("workcentre").get("id")
                + "," + second.getJSONObject("totalworkcenter").get("number"));
        // SP-1 keeps two of its five entry rows, as many as its remaining quantity.
        assertEquals("[{\"id\":1013,\"seq\":3},{\"id\":1014,\"seq\":4}]", plans.getJSONObject(0).getJSONArray("entryentity").toJSONString());

        JSONArray orderRows = stored(result, "pom_mftorder").getJSONObject(0).getJSONArray("treeentryentity");
        // Row 3011 drops to 2, and one new row is added for each new plan, with quantities 2 and
        // 1.
        assertEquals("2,2,1", orderRows.getJSONObject(0).get("qty") + "," + orderRows.getJSONObject(1).get("qty") + "," + orderRows.getJSONObject(2).get("qty"));
        // Each new plan points at its new order row. The row points back with the plan id in
        // sourceentryseq and the plan's first entry row as its source entry.
        for (int i = 0; i < 2; i++) {
            JSONObject plan = plans.getJSONObject(2 + i);
            JSONObject row = orderRows.getJSONObject(1 + i);
            assertEquals("301,MO-1," + row.get("id") + "," + row.get("seq"), plan.get("downstreamid") + "," + plan.get("downstreamno") + ","
                    + plan.get("downstreamentryid") + "," + plan.get("downstreamseq"));
            assertEquals(plan.getString("id") + ",mps_scheduleplan," + plan.get("id") + "," + plan.get("billno") + ","
                    + plan.getJSONArray("entryentity").getJSONObject(0).get("id"), row.get("sourceentryseq") + "," + row.get("srcbillentity") + ","
                    + row.get("srcbillid") + "," + row.get("srcbillnumber") + "," + row.get("srcbillentryid"));
        }
        // The row for SP-1-2 carries total work centre 21 rather than 12.
        assertEquals("21", orderRows.getJSONObject(2).getJSONObject("workcentre").getString("id"));

        String pool = storedField(result, "mps_orderpool", "entryid");
        // The pool rows for entries that left SP-1 are gone, 1013 and 1014 stay, and the new
        // plans' entries follow in plan order.
        assertEquals("1013,1014," + entryIds(first) + "," + entryIds(second), pool);
        // There are four logs: two on SP-1, then one on each new plan. The fourth names SP-1 and
        // SP-1-2.
        assertEquals("101,101," + first.get("id") + "," + second.get("id"), storedField(result, "mps_operatelog", "opentityid"));
        assertEquals("排产计划单：SP-1拆分成功，生成新排产计划单：SP-1-2。", stored(result, "mps_operatelog").getJSONObject(3).getString("operatedesc"));
    }

    /**
     * Returns the comma-joined ids of the plan's entry rows, in stored order.
     */
    private static String entryIds(JSONObject plan) {
        StringBuilder ids = new StringBuilder();
        for (Object row : plan.getJSONArray("entryentity")) {
            ids.append(ids.length() == 0 ? "" : ",").append(((JSONObject) row).get("id"));
        }
        return ids.toString();
    }

    @Test
    void entriesOfOnePlanShareItsRemainderAndRowsAndAnEntryWithoutOrderRowIsNotSentToTheOrderSplit() throws Exception {
        // Two split entries for plan 101 take 1 unit each, and a third entry splits 1 unit of SP-9
        // to 03-06.
        String split = "[{workcentre:{id:11}, entryentity:[{seq:1, " + PLAN_101_ENTRY
                + "{seq:1, splitqty:1, splitdate:'2027-03-08', oribillno:'SP-1-1', orisheduledate:'2027-03-10', oriworkcentre:{id:11}}]},"
                + "{seq:2, " + PLAN_101_ENTRY + SPLIT_TO_W2 + "]},"
                + "{seq:3, billid:109, scheduleqty:4, sheduledate:'2027-03-08', subentryentity:[{seq:1, splitqty:1, splitdate:'2027-03-06', oribillno:'SP-9-1'}]}]}]";
        // Gives SP-9 an order bill type while it still has no order row id.
        String store = STORE.replace("levelsequence:3}", "levelsequence:3, downbilltype:'pom_mftorder_BT_S'}");
        JSONObject result = run(MpsSchedulePlanSplitOp.class, "genshedule", "mps_schedulesplit", split, store);
        assertEquals("[[]]", errors(result));
        assertEquals("SP-1,SP-9,SP-1-1,SP-1-2,SP-9-1", storedField(result, "mps_scheduleplan", "billno"));
        // Both entries of plan 101 draw on one remainder, 5 − 1 − 1 = 3, rather than each on 5.
        // SP-9 drops to 4 − 1 = 3.
        assertEquals("3,3,1,1,1", storedField(result, "mps_scheduleplan", "scheduleqty"));
        assertEquals("[{\"id\":1012,\"seq\":2},{\"id\":1013,\"seq\":3},{\"id\":1014,\"seq\":4}]",
                stored(result, "mps_scheduleplan").getJSONObject(0).getJSONArray("entryentity").toJSONString());
        JSONArray orderRows = stored(result, "pom_mftorder").getJSONObject(0).getJSONArray("treeentryentity");
        // Only the two SP-1 splits reach the order: row 3011 falls to 3, and two rows of 1 follow.
        // SP-9-1 gets no order row.
        assertEquals("3,1,1", orderRows.getJSONObject(0).get("qty") + "," + orderRows.getJSONObject(1).get("qty") + "," + orderRows.getJSONObject(2).get("qty"));
    }

    @Test
    void faultySplitRowsAreRejectedAndNothingIsSavedOrSplit() throws Exception {
        String twoRows = "{seq:1, splitqty:2, splitdate:'2027-03-08', oribillno:'SP-1-1', orisheduledate:'2027-03-10', oriworkcentre:{id:11}}," + SPLIT_TO_W2;
        // Each case gives split rows, the expected single message and the order row quantity. The
        // cases are: no date and no work centre; a date equal to the original with no new work
        // centre; 4 + 1 = 5, which is not below 5; and a valid 2 + 1 on an order row of 3, where
        // the first split leaves 1, so splitting 1 more fails in the order split.
        String[][] cases = {
                {"{seq:1, splitqty:1, oribillno:'SP-1-1', orisheduledate:'2027-03-10', oriworkcentre:{id:11}}",
                        "拆分明细中第1行数据的拆分日期和拆分工作中心不能同时为空，请重新维护。", "5"},
                {"{seq:1, splitqty:1, splitdate:'2027-03-10', oribillno:'SP-1-1', orisheduledate:'2027-03-10', oriworkcentre:{id:11}}",
                        "排产计划中第1行对应拆分明细中第1行数据的拆分日期和拆分工作中心不能相同，请重新维护。", "5"},
                {twoRows.replace("splitqty:2", "splitqty:4"), "排产计划中第1行数据对应的拆分明细的拆分数量大于等于原数量，请重新维护。", "5"},
                {twoRows, "工单拆分：拆分数量1不小于分录数量1。", "3"}};
        for (String[] splitCase : cases) {
            // Only the order row contains 'qty:5, baseqty:5', so only its quantities change.
            String store = STORE.replace("qty:5, baseqty:5", "qty:" + splitCase[2] + ", baseqty:" + splitCase[2]);
            JSONObject result = run(MpsSchedulePlanSplitOp.class, "genshedule", "mps_schedulesplit", splitBill(splitCase[0]), store);
            assertEquals("[[\"" + splitCase[1] + "\"]]", errors(result));
            // Whatever stage fails, the plans, order row, pool and logs stay as stored.
            assertEquals("SP-1,SP-9", storedField(result, "mps_scheduleplan", "billno"));
            assertEquals("5,4", storedField(result, "mps_scheduleplan", "scheduleqty"));
            assertEquals("[{\"id\":3011,\"seq\":1,\"qty\":" + splitCase[2] + ",\"baseqty\":" + splitCase[2] + ",\"sourceentryseq\":\"101\"}]",
                    stored(result, "pom_mftorder").getJSONObject(0).getJSONArray("treeentryentity").toJSONString());
            assertEquals("1011,1012,1013,1014,1015", storedField(result, "mps_orderpool", "entryid"));
            assertEquals(0, stored(result, "mps_operatelog").size());
        }
    }
}
