// Stand-in for another app's production order service: closes and splits the stored order entry rows; a split saves only when every row succeeds.
package host.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IMftOrderService {
    private static final String ENTRY = "treeentryentity";

    public Map<Long, Map<String, Object>> closeOrInvalidOrderByOrderEntryId(Set<Long> entryIds, String orderEntity) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        for (Long entryId : entryIds) {
            Map<String, Object> answer = new HashMap<>(4);
            DynamicObject order = loadOrder(orderEntity, entryId);
            DynamicObject entry = order == null ? null : findEntry(order, entryId);
            if (entry == null) {
                answer.put("success", "false");
                answer.put("message", "生产订单分录" + entryId + "不存在。");
            } else if (entry.getBoolean("closed")) {
                answer.put("success", "false");
                answer.put("message", order.getString("billno") + "第" + entry.getInt("seq") + "行分录已关闭。");
            } else {
                entry.set("closed", true);
                SaveServiceHelper.save(new DynamicObject[]{order});
                answer.put("success", "true");
            }
            result.put(entryId, answer);
        }
        return result;
    }

    public JSONObject splitOrder(JSONObject param) {
        JSONArray detail = new JSONArray();
        Map<Object, DynamicObject> orders = new LinkedHashMap<>(16);
        boolean success = true;
        for (Object item : param.getJSONArray("splitData")) {
            JSONObject row = (JSONObject) item;
            Long entryId = row.getLong("splitmftorderentryid");
            BigDecimal splitQty = row.getBigDecimal("splitqty");
            DynamicObject loaded = loadOrder("pom_mftorder", entryId);
            DynamicObject order = loaded == null ? null : orders.computeIfAbsent(loaded.getPkValue(), k -> loaded);
            DynamicObject entry = order == null ? null : findEntry(order, entryId);
            JSONObject answer = new JSONObject();
            if (entry == null) {
                success = false;
                answer.put(String.valueOf(entryId), "生产订单分录" + entryId + "不存在。");
            } else if (splitQty.compareTo(entry.getBigDecimal("qty")) >= 0) {
                success = false;
                answer.put(String.valueOf(entryId), "拆分数量" + splitQty + "不小于分录数量" + entry.getBigDecimal("qty") + "。");
            } else {
                DynamicObjectCollection entries = order.getDynamicObjectCollection(ENTRY);
                DynamicObject newEntry = (DynamicObject) OrmUtils.clone(entry, true, true);
                newEntry.getValues().remove("id");
                entry.set("qty", entry.getBigDecimal("qty").subtract(splitQty));
                entry.set("baseqty", entry.getBigDecimal("baseqty").subtract(splitQty));
                newEntry.set("seq", entries.size() + 1);
                newEntry.set("qty", splitQty);
                newEntry.set("baseqty", splitQty);
                DynamicObject workcentre = BusinessDataServiceHelper.newDynamicObject("mpdm_workcentre");
                workcentre.set("id", row.getLong("splitworkcenter"));
                newEntry.set("workcentre", workcentre);
                newEntry.set("planpreparetime", row.getDate("splitplanpreparetime"));
                newEntry.set("planbegintime", row.getDate("splitplanbegintime"));
                newEntry.set("planendtime", row.getDate("splitplanendtime"));
                newEntry.set("sourceentryseq", String.valueOf(row.getLong("newscheduleplanid")));
                entries.add(newEntry);
                answer.put(String.valueOf(entryId), "");
            }
            detail.add(answer);
        }
        if (success) {
            SaveServiceHelper.save(orders.values().toArray(new DynamicObject[0]));
        }
        JSONObject result = new JSONObject();
        result.put("detail", detail);
        return result;
    }

    private DynamicObject loadOrder(String orderEntity, Long entryId) {
        DynamicObject[] found = BusinessDataServiceHelper.load(orderEntity, "id", new QFilter(ENTRY + ".id", "=", entryId).toArray());
        return found.length == 0 ? null : BusinessDataServiceHelper.load(new Object[]{found[0].getPkValue()}, EntityMetadataCache.getDataEntityType(orderEntity))[0];
    }

    private DynamicObject findEntry(DynamicObject order, Long entryId) {
        for (DynamicObject entry : order.getDynamicObjectCollection(ENTRY)) {
            if (entry.getLong("id") == entryId) {
                return entry;
            }
        }
        return null;
    }
}
