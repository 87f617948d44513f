/*
 * Runs the capacity-definition and production-rules save plug-ins on small bills. It checks the
 * error messages for each bill and which bills end up stored: a bill with any error is left out of
 * the store, and the rest are saved.
 */
package kd.mmc.mps.opplugin.basedata;

import static kd.mmc.mps.opplugin.HostRun.errors;
import static kd.mmc.mps.opplugin.HostRun.run;
import static kd.mmc.mps.opplugin.HostRun.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.mps.opplugin.basedata.mainproductplan.ProductIonRulesSaveOp;

class BasedataSaveOpTest {

    /**
     * CD-1 has two periods of group 1 that share the day 2027-01-10, and this counts as overlap,
     * so an end date is inclusive. CD-2 overlaps from 01-05 to 01-10, but across groups 1 and 2,
     * which passes.
     */
    private static final String CAPACITIES = "[{number:'CD-1', entryentity:["
            + "{seq:1, group:{id:1}, startdate:'2027-01-01', enddate:'2027-01-10'},"
            + "{seq:2, group:{id:1}, startdate:'2027-01-10', enddate:'2027-01-20'}]},"
            + "{number:'CD-2', entryentity:["
            + "{seq:1, group:{id:1}, startdate:'2027-01-01', enddate:'2027-01-10'},"
            + "{seq:2, group:{id:2}, startdate:'2027-01-05', enddate:'2027-01-20'}]}]";

    @Test
    void capacityDefinitionRejectsOverlappingPeriodsOfOneGroupOnSaveButNotOnAudit() throws Exception {
        JSONObject result = run(CapacityDefinitionSaveOrSubmitOp.class, "save", "mps_capacitydefinition", CAPACITIES, "{}");
        // There is one inner array per bill, in input order: CD-1 gets the overlap message naming
        // rows 1 and 2, and CD-2 gets none.
        assertEquals("[[\"第[1]行分录与第[2]行分录生效期间重叠。\"],[]]", errors(result));
        assertEquals("CD-2", stored(result, "mps_capacitydefinition").getJSONObject(0).getString("number"));
        assertEquals(1, stored(result, "mps_capacitydefinition").size());
        // The same bills under audit give no error at all, so the overlap check runs on save only.
        assertEquals("[[],[]]", errors(run(CapacityDefinitionSaveOrSubmitOp.class, "audit", "mps_capacitydefinition", CAPACITIES, "{}")));
    }

    @Test
    void productionRulesGiveEachMessageAndSaveTheCleanBill() throws Exception {
        String rules = "[{number:'R-1', productiontype:'A', e_entryentity:[]},"
                + "{number:'R-2', productiontype:'A', e_entryentity:["
                + "{e_type:'A', e_max:0, e_group:'G1', e_ratio:50},"
                + "{e_type:'B', e_max:101, e_group:'G2', e_ratio:60, subentryentity:[{s_group:'G1', s_type:'B', s_max:100}]}]},"
                + "{number:'R-3', productiontype:'A', e_entryentity:["
                + "{e_type:'B', e_max:100, e_group:'G1', e_ratio:60, subentryentity:[{s_group:'G3', s_type:'A', s_max:0}]},"
                + "{e_type:'A', e_max:5, e_group:'G2', e_ratio:40}]},"
                + "{number:'R-4', productiontype:'A', e_entryentity:[{e_type:'A', e_max:5, e_group:'G1', e_ratio:100,"
                + "subentryentity:[{s_group:'G2', s_type:'B', s_max:100}]}]}]";
        JSONObject result = run(ProductIonRulesSaveOp.class, "save", "mps_productionrules", rules, "{}");
        // R-1, with no allocation rows, gets the required-field message. R-2 gets four messages:
        // type A (fixed) with e_max 0, type B (percent) with e_max 101, sub-group G1 repeating an
        // allocation group, and ratios 50 + 60 = 110, above 100. R-3's type A sub-row with s_max 0
        // fails, while its e_max 100 and its ratios 60 + 40 = 100 stay within the limits.
        assertEquals("[[\"单据体“分配比例”：集约分组、分配占比（%）字段必填。\"],"
                + "[\"当单据体“分配比例”中“排产上限类型”=固定值时，“上限数值”必须大于0。\","
                + "\"当单据体“分配比例”中“排产上限类型”=百分比时，“上限百分比”必须大于0小于等于100。\","
                + "\"单据体“特殊分组”与“分配比例”中的“集约分组”不可重复。\","
                + "\"分配比例页签中百分比总和需小于等于100。\"],"
                + "[\"单据体“特殊分组”中，当“排产上限类型”=“固定值”时，“上限数值”必须大于0。\"],[]]", errors(result));
        // Only R-4 is saved: a single row at ratio 100, with sub-group G2 distinct from G1.
        assertEquals("R-4", stored(result, "mps_productionrules").getJSONObject(0).getString("number"));
        assertEquals(1, stored(result, "mps_productionrules").size());
    }
}
