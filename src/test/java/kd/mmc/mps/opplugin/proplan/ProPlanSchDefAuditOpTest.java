/*
 * Runs the scheme audit plug-in against a stored set of schemes and checks how the default flag is
 * set on audit and reset on unaudit.
 */
package kd.mmc.mps.opplugin.proplan;

import static kd.mmc.mps.opplugin.HostRun.run;
import static kd.mmc.mps.opplugin.HostRun.stored;
import static kd.mmc.mps.opplugin.HostRun.storedField;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class ProPlanSchDefAuditOpTest {

    /**
     * Org 2 already has a default scheme, S-9; orgs 1 and 3 have none.
     */
    private static final String STORE = "{mps_proplanschdef:[{id:9, number:'S-9', createorg:{id:2}, isdefaultsche:true},"
            + "{id:1, number:'S-1', createorg:{id:1}, isdefaultsche:false}, {id:2, number:'S-2', createorg:{id:1}, isdefaultsche:false},"
            + "{id:3, number:'S-3', createorg:{id:2}, isdefaultsche:false}, {id:4, number:'S-4', createorg:{id:3}, isdefaultsche:false}]}";

    @Test
    void auditMakesTheFirstSchemeOfEachOrgWithoutDefaultTheDefault() throws Exception {
        String schemes = "[{id:3, number:'S-3', createorg:{id:2}, isdefaultsche:false},"
                + "{id:1, number:'S-1', createorg:{id:1}, isdefaultsche:false}, {id:2, number:'S-2', createorg:{id:1}, isdefaultsche:false},"
                + "{id:4, number:'S-4', createorg:{id:3}, isdefaultsche:false}]";
        JSONObject result = run(ProPlanSchDefAuditOp.class, "audit", "mps_proplanschdef", schemes, STORE);
        assertEquals("S-9,S-1,S-2,S-3,S-4", storedField(result, "mps_proplanschdef", "number"));
        // S-1 comes before S-2 in the audited list, so it becomes org 1's default. S-3 stays false
        // because org 2 has S-9, and S-4 is org 3's only scheme. The flag is written as 1, while
        // untouched records keep true or false, and records keep the store's order.
        assertEquals("true,1,false,false,1", storedField(result, "mps_proplanschdef", "isdefaultsche"));
    }

    @Test
    void unauditClearsAuditorTimeAndDefault() throws Exception {
        String schemes = "[{id:9, number:'S-9', createorg:{id:2}, isdefaultsche:true, auditor:{id:5}, auditortime:'2027-01-02 10:00:00'}]";
        JSONArray store = stored(run(ProPlanSchDefAuditOp.class, "unaudit", "mps_proplanschdef", schemes, STORE), "mps_proplanschdef");
        // Only S-9's flag changes, to the string '0'; the auditor fields given in the data entity
        // do not reach the stored record.
        assertEquals("{\"id\":9,\"number\":\"S-9\",\"createorg\":{\"id\":2},\"isdefaultsche\":\"0\"}", store.getJSONObject(0).toJSONString());
    }
}
