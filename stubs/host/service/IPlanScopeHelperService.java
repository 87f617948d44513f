// Stand-in for another app's service of plan scopes: the stored mpdm_materialinware records of an org.
package host.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IPlanScopeHelperService {
    public Map<Long, Map<String, Object>> getMaterialInwareInfo(Long orgId, Long entrustOrgId, Set<Long> materialMasterIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        QFilter filter = new QFilter("org", "=", orgId).and("material", "in", materialMasterIds);
        for (DynamicObject row : QueryServiceHelper.query("mpdm_materialinware", "material,inwarorg,inwarehouse,inwarelocation,planscope", filter.toArray())) {
            Map<String, Object> info = new HashMap<>(8);
            for (String field : new String[]{"inwarorg", "inwarehouse", "inwarelocation", "planscope"}) {
                info.put(field, row.get(field));
            }
            result.put(row.getLong("material"), info);
        }
        return result;
    }
}
