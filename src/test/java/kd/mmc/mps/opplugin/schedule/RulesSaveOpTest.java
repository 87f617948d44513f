/*
 * Runs the product-change and mutex rule save plug-ins against stored rules. It checks the
 * duplicate messages, for rows repeating each other within a bill and for rows repeating a stored
 * rule, and which bills get saved.
 */
package kd.mmc.mps.opplugin.schedule;

import static kd.mmc.mps.opplugin.HostRun.errors;
import static kd.mmc.mps.opplugin.HostRun.run;
import static kd.mmc.mps.opplugin.HostRun.storedField;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class RulesSaveOpTest {

    /**
     * Builds a multi-basedata field as short JSON. For example, groups("beforegroup", 1, 2) gives
     * beforegroup:[{fbasedataid:{id:1, number:'G1', name:'组1'}},{fbasedataid:{id:2, number:'G2',
     * name:'组2'}},], with a comma left before the bracket. With no ids it gives just the field
     * name and [].
     */
    private static String groups(String field, int... ids) {
        StringBuilder rows = new StringBuilder(field + ":[");
        for (int id : ids) {
            rows.append("{fbasedataid:{id:").append(id).append(", number:'G").append(id).append("', name:'组").append(id).append("'}},");
        }
        return rows.append("]").toString();
    }

    @Test
    void prochangeRulesRejectBeforeGroupsMetUnderTheSameAfterGroupAndWorkcenter() throws Exception {
        // PC-OLD holds before groups 1 and 2 with after group 5 at work centre 11, plus a row
        // without an after group. PC-ALL, of org 3 under ctrlstrategy '5', pairs group 7 with
        // after group 6 at work centre 14.
        String store = "{mps_prochangerules:[{id:1, number:'PC-OLD', createorg:{id:1}, ctrlstrategy:'1', workcenter:{id:11},"
                + "entryentity:[{seq:1, " + groups("beforegroup", 1, 2) + ", aftergroup:{id:5}}, {seq:2, " + groups("beforegroup", 3) + "}]},"
                + "{id:2, number:'PC-ALL', createorg:{id:3}, ctrlstrategy:'5', workcenter:{id:14},"
                + "entryentity:[{seq:1, " + groups("beforegroup", 7) + ", aftergroup:{id:6}}]}]}";
        String rules = "[{number:'PC-1', createorg:{id:1}, ctrlstrategy:'1', workcenter:{id:11}, entryentity:[{seq:1, " + groups("beforegroup", 2, 3) + ", aftergroup:{id:5}}]},"
                + "{number:'PC-2', createorg:{id:2}, ctrlstrategy:'1', workcenter:{id:12}, entryentity:["
                + "{seq:1, " + groups("beforegroup", 1) + ", aftergroup:{id:5}}, {seq:2, " + groups("beforegroup", 1, 4) + ", aftergroup:{id:5}}]},"
                + "{number:'PC-3', createorg:{id:1}, ctrlstrategy:'1', workcenter:{id:13}, entryentity:[{seq:1, " + groups("beforegroup", 1) + ", aftergroup:{id:5}}]},"
                + "{number:'PC-4', createorg:{id:2}, ctrlstrategy:'1', workcenter:{id:14}, entryentity:[{seq:1, " + groups("beforegroup", 7) + ", aftergroup:{id:6}}]}]";
        JSONObject result = run(MpsProchangeRulesSaveOp.class, "save", "mps_prochangerules", rules, store);
        // PC-1 shares before group 2 and after group 5 with PC-OLD at the same work centre. PC-2's
        // two rows both carry group 1 with after group 5. PC-3 repeats PC-OLD's pair, but at work
        // centre 13, and passes. PC-4 clashes with PC-ALL although that rule belongs to another
        // org.
        assertEquals("[[\"在第1行数据，换产前分组和换产后分组和单据编码：“PC-OLD“有重复，请检查数据。\"],"
                + "[\"在第1和2行数据，换产前分组和换产后分组有重复，请检查数据。\"],[],"
                + "[\"在第1行数据，换产前分组和换产后分组和单据编码：“PC-ALL“有重复，请检查数据。\"]]", errors(result));
        // Only PC-3 is saved, after the stored rules.
        assertEquals("PC-OLD,PC-ALL,PC-3", storedField(result, "mps_prochangerules", "number"));
    }

    /**
     * MR-OLD, of org 1, has a cross-group row (type A) of groups 1, 2 and 3 at W1, and an in-group
     * row (type B) of group 9 at W9.
     */
    private static final String MUTEX_STORE = "{mps_mutexrules:[{id:1, number:'MR-OLD', createorg:{id:1}, ctrlstrategy:'1', entryentity:["
            + "{seq:1, type:'A', " + groups("group", 1, 2, 3) + ", range:[{fbasedataid:{id:21, number:'W1', name:'一车间'}}]},"
            + "{seq:2, type:'B', " + groups("group", 9) + ", range:[{fbasedataid:{id:29, number:'W9', name:'九车间'}}]}]}]}";

    @Test
    void mutexRulesRejectTooFewCrossGroupsAndSharedGroupsAtOneWorkcenter() throws Exception {
        String rules = "[{number:'MR-1', createorg:{id:1}, ctrlstrategy:'1', entryentity:[{seq:1, type:'A', " + groups("group", 1) + ", range:[]}]},"
                + "{number:'MR-2', createorg:{id:1}, ctrlstrategy:'1', entryentity:[{seq:1, type:'A', " + groups("group", 2, 3, 4)
                + ", range:[{fbasedataid:{id:21, number:'W1', name:'一车间'}}]}]},"
                + "{number:'MR-3', createorg:{id:2}, ctrlstrategy:'1', entryentity:["
                + "{seq:1, type:'B', " + groups("group", 5) + ", range:[{fbasedataid:{id:22, number:'W2', name:'二车间'}}]},"
                + "{seq:2, type:'B', " + groups("group", 5) + ", range:[{fbasedataid:{id:22, number:'W2', name:'二车间'}}]}]},"
                + "{number:'MR-4', createorg:{id:2}, ctrlstrategy:'1', entryentity:[{seq:1, type:'A', " + groups("group", 2, 3)
                + ", range:[{fbasedataid:{id:21, number:'W1', name:'一车间'}}]}]}]";
        JSONObject result = run(MpsMutexRulesSaveOp.class, "save", "mps_mutexrules", rules, MUTEX_STORE);
        // MR-1 has only one group in a type A row. MR-2 shares G2 and G3 with MR-OLD at W1, and
        // the message lists just the shared groups. MR-3's two rows repeat group 5 at W2. MR-4
        // shares the same groups and W1 but belongs to org 2, and passes.
        assertEquals("[[\"第1行数据类型为跨组互斥，分组集的个数不能少于2个。\"],"
                + "[\"在第1行数据，跨组互斥中分组集[G2,G3]+工作中心：W1和单据编码：“MR-OLD”有重复，请检查数据。\"],"
                + "[\"在第1和2行数据，组内互斥中分组G5+工作中心：W2有重复，请检查数据。\"],[]]", errors(result));
        // Only MR-4 joins the store, after MR-OLD.
        assertEquals("MR-OLD,MR-4", storedField(result, "mps_mutexrules", "number"));
    }

    @Test
    void mutexRuleOfOneTypeIsNotCheckedAgainstAStoredRowOfTheOtherType() throws Exception {
        String rules = "[{number:'MR-5', createorg:{id:1}, ctrlstrategy:'1', entryentity:[{seq:1, type:'B', " + groups("group", 1)
                + ", range:[{fbasedataid:{id:21, number:'W1', name:'一车间'}}]}]}]";
        // MR-5 puts group 1 at W1 just as MR-OLD's type A row does, yet as type B it raises
        // nothing.
        assertEquals("[[]]", errors(run(MpsMutexRulesSaveOp.class, "save", "mps_mutexrules", rules, MUTEX_STORE)));
    }
}
