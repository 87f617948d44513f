/*
 * Runs the plan-to-order conversion plug-in on one production order whose rows point at stored
 * schedule plans. It checks which source fields the plug-in asks for and, for each row, the unit,
 * quantities, inbound data and plan times it fills in.
 */
package kd.mmc.mps.opplugin.botp;

import static kd.mmc.mps.opplugin.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class ScheduleplanToOrderConvertOpTest {

    private static final String STORE = "{bd_material:[{id:1, number:'M1', unitconvertdir:'A'}, {id:2, number:'M2', unitconvertdir:'B'}],"
            + "bd_measureunitconv:[{id:1, unit:{id:10}, desunit:{id:20}, rate:12}, {id:2, material:{id:1}, unit:{id:20}, desunit:{id:30}, rate:0.2}],"
            + "mpdm_materialinware:[{id:1, org:{id:1}, material:{id:1}, inwarorg:{id:50}, inwarehouse:{id:51}, inwarelocation:{id:52}, planscope:{id:53}},"
            + "{id:2, org:{id:2}, material:{id:2}, inwarorg:{id:60}, inwarehouse:{id:61}, inwarelocation:{id:62}, planscope:{id:63}}],"
            + "mps_scheduleplan:[{id:501, sheduledate:'2027-02-28', entryentity:[{ontime:'2027-03-03', instocktime:'2027-03-05'},"
            + "{ontime:'2027-03-01', instocktime:'2027-03-02'}]}, {id:502, sheduledate:'2027-03-09', entryentity:[]}]}";

    private static final String ORDERS = "[{billno:'MO-1', org:{id:1}, treeentryentity:["
            + "{seq:1, materielmasterid:{id:1}, material:{id:1001, masterid:{id:1}, mftunit:{id:10, precision:2, precisionaccount:1}},"
            + "baseunit:{id:20}, baseqty:100, unit:{id:20}, qty:100, planqty:100, auxptyunit:{id:30, precision:1, precisionaccount:3}, sourceentryseq:'501'},"
            + "{seq:2, materielmasterid:{id:2}, material:{id:1002, masterid:{id:2}, mftunit:{id:10, precision:2, precisionaccount:2}},"
            + "baseunit:{id:20}, baseqty:100, qty:100, planqty:100, auxptyunit:{id:30, precision:1, precisionaccount:3}, warehouse_id:99, sourceentryseq:'502'},"
            + "{seq:3, qty:7, planbegintime:'2027-04-01'}]}]";

    @Test
    void releasedOrdersGetUnitsQuantitiesInwareInfoAndPlanTimes() throws Exception {
        JSONObject result = run(ScheduleplanToOrderConvertOp.class, "convert", "pom_mftorder", ORDERS, STORE);
        assertEquals("[\"id\",\"sheduledate\"]", result.getJSONArray("srcFields").toJSONString());
        JSONArray entries = result.getJSONArray("dataEntities").getJSONObject(0).getJSONArray("treeentryentity");
        // Row 1: baseqty 100 in unit 20, with unit 10 converting to 20 at rate 12, gives 8.333…,
        // which is 8.33 at precision 2. The auxiliary unit gets 100 × 0.2 = 20.0 from material 1's
        // own conversion. The inbound fields come from the entry for order org 1 and material 1.
        // The times are the earliest ontime and the latest instocktime of plan 501.
        assertEquals("{\"seq\":1,\"unit\":10,\"qty\":8.33,\"planqty\":8.33,\"auxptyqty\":20.0,\"inwardept_id\":50,\"warehouse_id\":51,"
                + "\"location_id\":52,\"planscope_id\":53,\"planbegintime\":\"2027-03-01\",\"planendtime\":\"2027-03-05\"}", summary(entries.getJSONObject(0)));
        // Row 2: the same 8.333… becomes 8.34 under precisionaccount 2 rather than 1. Material 2
        // gets no auxiliary quantity and has no inbound entry under org 1, so warehouse 99 stays.
        // Plan 502 has no entry rows, so both times take its sheduledate.
        assertEquals("{\"seq\":2,\"unit\":10,\"qty\":8.34,\"planqty\":8.34,\"warehouse_id\":99,"
                + "\"planbegintime\":\"2027-03-09\",\"planendtime\":\"2027-03-09\"}", summary(entries.getJSONObject(1)));
        // Row 3 has no material and no source plan, and is left as given.
        assertEquals("{\"seq\":3,\"qty\":7,\"planbegintime\":\"2027-04-01\"}", summary(entries.getJSONObject(2)));
    }

    private static String summary(JSONObject entry) {
        JSONObject summary = new JSONObject(true);
        for (String field : new String[]{"seq", "unit", "qty", "planqty", "auxptyqty", "inwardept_id", "warehouse_id", "location_id",
                "planscope_id", "planbegintime", "planendtime"}) {
            Object value = entry.get(field);
            // Reference fields collapse to their id. Fields the row lacks stay null and are left
            // out of the output, which keeps the expected strings short.
            summary.put(field, value instanceof JSONObject ? ((JSONObject) value).get("id") : value);
        }
        return summary.toJSONString();
    }
}
