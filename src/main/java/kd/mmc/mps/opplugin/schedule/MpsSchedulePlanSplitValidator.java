/*
 * Checks and carries out the split of schedule plans during the "genshedule" operation. Each
 * detail row under a plan entry becomes a cloned plan that holds the split quantity and an
 * optional new date or work centre, while the source plan keeps the remainder. Failed checks add
 * error messages, but the loop keeps building, and nothing is saved unless no error was raised.
 * When the source plan's downstream bill type is the manufacturing order type, matching rows are
 * first sent to the remote splitOrder service, and any failure it reports blocks the save. On
 * success, the new plans are linked to the orders that point back to them, saved and written to
 * the order pool, and then the changed source plans are saved with their removed entry ids and row
 * links are repaired.
 */
package kd.mmc.mps.opplugin.schedule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.business.helper.OperateLogHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.MpsBotpRowLinkUtils;
import kd.mmc.mps.common.util.WorkcentreUtils;

/**
 * Although it extends the validator base, validate() does more than check: once every check
 * passes, the same call saves new and changed plans and calls remote services.
 */
public class MpsSchedulePlanSplitValidator extends AbstractValidator {
    /**
     * One ORM handle per validator instance, used only to draw primary keys for cloned plans.
     */
    private ORM orm = ORM.create();
    private static Log log = LogFactory.getLog(MpsSchedulePlanSplitValidator.class);
    @Override
    public void validate() {
        // Start time; later timestamps are compared with it to log how long loading, the split
        // loop, the remote call and the saves take.
        Long startdate = System.currentTimeMillis();
        log.info("mmc-MPSSchedulePlan-MpsSchedulePlanSplitValidator begin from split operation");
        String operateKey = this.getOperateKey();
        // A single flag shared by every check below. Any error message turns it false, which skips
        // the remote order split and all saves. It is never reset, so one bad row in any data
        // entity blocks the whole batch.
        boolean isSuccess = true;
        // 有效拆分日志信息,key:新排产计划主键 val:源排产计划单号
        Map<Long, String> insertMap = new HashMap<>(16);
        // Operation log rows built by createOpLog. Two are added per split detail: one during the
        // loop for the source plan, and one after the checks pass for the new plan. They are
        // written only on success.
        List<Map<String, Object>> fieldsMapList = new ArrayList<>(16);

        // 拆单逻辑
        if ("genshedule".equals(operateKey)) {

            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // Maps a source plan id to the ids of its own entry rows removed by the split. It
            // collects across every entry of the same plan and is passed to the order pool update
            // for the changed source plans.
            Map<Long, List<Long>> entryentityList = new HashMap<>(8);
            // Request for the remote order split. splitData collects one row for each split detail
            // that has a downstream manufacturing order entry.
            JSONObject param = new JSONObject();
            JSONArray splitData = new JSONArray();
            // Downstream order entry ids sent for splitting, used later to look up each entry's
            // result in the service reply.
            Set<Long> manuentryIDSet = new HashSet<>(16);
            // Cloned plans in creation order; each carries a fresh id and its split quantity.
            List<DynamicObject> insertObjs = new ArrayList<>(16);
            // 源单主键
            Set<Long> idSet = new HashSet<>();
            // 数量处理记录
            Map<Long, BigDecimal> beforeQty = new HashMap<>(8);
            Map<Long, BigDecimal> afterQty = new HashMap<>(8);
            // This first pass only gathers the referenced plan ids, so that all plans load in one
            // batch.
            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject dynamicObject = entity.getDataEntity();
                DynamicObjectCollection entryColl = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryColl) {
                    if (entry.get("billid") != null) {
                        idSet.add(entry.getLong("billid"));
                    }
                }
            }
            // 批量加载排产计划
            Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(idSet.toArray(new Long[0]), "mps_scheduleplan");
            //以下update记录单据的修改
            long enddate = System.currentTimeMillis();
            log.info("mmc-MPSSchedulePlan-MpsSchedulePlanSplitValidator load mps_scheduleplan cost:" + (enddate - startdate) + "ms");
            // Source plans touched by the split, in visiting order. A plan is added once per entry
            // that references it, and its presence marks that its scheduleqty already holds a
            // remainder.
            List<DynamicObject> updateList = new ArrayList<>(dataMap.size());
            // Org work centre mapping, read once and reused for every total work centre lookup in
            // the loop.
            Map<Long, Map<Long,Set<Long>>> orgWorkcenter = WorkcentreUtils.getOrgWorkcenter();
            // 在拆分前调用缓存排产工作中心，循环体外调用
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                // Header work centre id, compared with each detail's split work centre master id
                // to reject a split that changes nothing. The header must have a work centre,
                // since getLong is called on it directly.
                Long workcentre = dynamicObject.getDynamicObject("workcentre").getLong("id");
                DynamicObjectCollection entryColl = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryColl) {
                    // Precondition: every entry's billid was loaded above. Several entries may
                    // point at the same plan, and they share its remainder.
                    DynamicObject schedulePlan = dataMap.get(entry.get("billid"));
                    // Detail rows for this entry; each one produces one cloned plan.
                    DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
                    // A plan that an earlier entry split goes on from the remainder that entry left.
                    BigDecimal qty = updateList.contains(schedulePlan) ? schedulePlan.getBigDecimal("scheduleqty") : entry.getBigDecimal("scheduleqty");
                    // 拆分数量总额
                    BigDecimal splitQty = BigDecimal.ZERO;
                    // These stay fixed for the entry: id, bill number, org and downstream bill
                    // type come from the loaded plan, while the reference schedule date comes from
                    // the entry.
                    Long sourceId = schedulePlan.getLong("id");
                    String sourceNum = schedulePlan.getString("billno");
                    Date sheduledate = entry.getDate("sheduledate");
                    Long orgId = schedulePlan.getLong("org_id");
                    String downbilltype = schedulePlan.getString("downbilltype");
                    for (DynamicObject subEntry : subEntryColl) {
                        // Deep copy of the source plan's current state, including its rows. Below,
                        // the clone gets its own id, quantity, status, creation time and bill
                        // number, and, where the detail gives them, a date, work centres and a
                        // remark.
                        DynamicObject insertObj = (DynamicObject) OrmUtils.clone(schedulePlan, true, true);
                        // Running remainder: an entry quantity of 100 with details of 30 and 20
                        // leaves 70 after the second detail.
                        qty = qty.subtract(subEntry.getBigDecimal("splitqty"));
                        long insertId = this.genLongId("mps_scheduleplan");
                        insertObj.set("id", insertId);
                        insertObj.set("scheduleqty", subEntry.getBigDecimal("splitqty"));
                        // A dated detail counts as before only when it is strictly earlier than
                        // the entry's schedule date; the same day falls into after. An undated
                        // detail with a split work centre counts as after. A detail with neither
                        // is counted nowhere and fails the check below.
                        if (subEntry.get("splitdate") != null) {
                            insertObj.set("sheduledate", subEntry.getDate("splitdate"));
                            if (subEntry.getDate("splitdate").before(sheduledate)) {
                                if (beforeQty.containsKey(sourceId)) {
                                    BigDecimal allQty = beforeQty.get(sourceId).add(subEntry.getBigDecimal("splitqty"));
                                    beforeQty.put(sourceId, allQty);
                                } else {
                                    beforeQty.put(sourceId, subEntry.getBigDecimal("splitqty"));
                                }
                            } else {
                                if (afterQty.containsKey(sourceId)) {
                                    BigDecimal allQty = afterQty.get(sourceId).add(subEntry.getBigDecimal("splitqty"));
                                    afterQty.put(sourceId, allQty);
                                } else {
                                    afterQty.put(sourceId, subEntry.getBigDecimal("splitqty"));
                                }
                            }
                        } else if (subEntry.get("splitworkcentre") != null) {
                            if (afterQty.containsKey(sourceId)) {
                                BigDecimal allQty = afterQty.get(sourceId).add(subEntry.getBigDecimal("splitqty"));
                                afterQty.put(sourceId, allQty);
                            } else {
                                afterQty.put(sourceId, subEntry.getBigDecimal("splitqty"));
                            }
                        }
                        // Moving to another work centre sets both work centre fields on the clone
                        // to the chosen centre. The total work centre is then replaced by the one
                        // resolved from the org mapping when a match exists.
                        if (subEntry.get("splitworkcentre") != null) {
                            // 获取工作中心对应的组织
                            long orgid = insertObj.getDynamicObject("org").getLong("id");
                            // 获取拆分的工作中心
                            Long splitworkcentre = subEntry.getDynamicObject("splitworkcentre").getLong("id");
                            // 获取总工作中心
                            Long totalWorkcenter = WorkcentreUtils.getTotalWorkcenter(orgWorkcenter, splitworkcentre, orgid);
                            // 赋值工作中心
                            insertObj.set("workcentre", subEntry.getDynamicObject("splitworkcentre"));
                            insertObj.set("totalworkcenter", subEntry.getDynamicObject("splitworkcentre"));
                            if (totalWorkcenter != null) {
                                DynamicObject workCenter = WorkcentreUtils.getWorkCenter(totalWorkcenter);
                                insertObj.set("totalworkcenter", workCenter);
                            }
                        }
                        // 设置拆分后的备注信息
                        if (subEntry.get(this.getSubEntryEntityFieldFlag("remark")) != null) {
                            // Remark and bill number are read from the detail's "ori" prefixed
                            // fields; for example, remark comes from oriremark. When that field is
                            // empty, the remark copied from the source is kept.
                            insertObj.set("remark", subEntry.getString(this.getSubEntryEntityFieldFlag("remark")));
                        }
                        // New plans start in status C, with the current time as their creation
                        // time.
                        insertObj.set("billstatus", "C");
                        insertObj.set("createtime", new Date());
                        String billNo = (String) subEntry.get(this.getSubEntryEntityFieldFlag("billno"));
                        insertObj.set("billno", billNo);
                        // First log entry for this split, recorded against the source plan's id
                        // and org.
                        this.createOpLog(fieldsMapList, orgId, sourceId, sourceNum, billNo);
                        insertMap.put(insertId, sourceNum);
                        insertObjs.add(insertObj);
                        // Written after every detail, so the source plan always holds the
                        // remainder; the next entry for the same plan reads it back through
                        // updateList.
                        schedulePlan.set("scheduleqty", qty);

                        int seq;
                        // Ordered JSON row for the order split request; it is filled only for the
                        // manufacturing order downstream type.
                        JSONObject row = new JSONObject(true);
                        splitQty = splitQty.add(subEntry.getBigDecimal("splitqty"));

                        // 校验拆分日期和拆分工作中心
                        if (subEntry.get("splitdate") == null && subEntry.get("splitworkcentre") == null) {
                            // The checks run after the clone has been built and counted, so a
                            // failing detail is still added to insertObjs and still reduces the
                            // remainder; only the flag keeps it from being saved.
                            seq = subEntry.getInt("seq");
                            isSuccess = false;
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("拆分明细中第%1$s行数据的拆分日期和拆分工作中心不能同时为空，请重新维护。", "MpsSchedulePlanSplitValidator_1", "mmc-mps-opplugin", new Object[0]), seq));
                        }
                        Date date = subEntry.getDate("splitdate");
                        DynamicObject splitworkcentre = subEntry.getDynamicObject("splitworkcentre");
                        // 当拆分日期为空拆分工作中心不为空时
                        if(date == null && splitworkcentre != null){
                            // The chosen work centre's master id is compared with the header work
                            // centre id; a match with no new date means the detail moves nothing.
                            // masterid must be set on any split work centre, because equals is
                            // called on it directly.
                            Long masterid = splitworkcentre.getLong("masterid");
                            if(masterid.equals(workcentre)){
                                seq = subEntry.getInt("seq");
                                int seq_entry = entry.getInt("seq");
                                isSuccess = false;
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("排产计划中第%1$s行对应拆分明细中第%2$s行数据的拆分日期和拆分工作中心不能相同，请重新维护。", "MpsSchedulePlanSplitValidator_5", "mmc-mps-opplugin", new Object[0]), seq_entry,seq));
                            }
                        }
                        // 当拆分工作中心为空拆分日期不为空时
                        if(splitworkcentre == null && date != null && date.getTime() == sheduledate.getTime()){
                            // The same date as the entry with no new work centre is rejected as
                            // well; the dates are compared to the millisecond.
                            seq = subEntry.getInt("seq");
                            int seq_entry = entry.getInt("seq");
                            isSuccess = false;
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("排产计划中第%1$s行对应拆分明细中第%2$s行数据的拆分日期和拆分工作中心不能相同，请重新维护。", "MpsSchedulePlanSplitValidator_5", "mmc-mps-opplugin", new Object[0]), seq_entry,seq));
                        }
                        // 当拆分工作中心和原工作中心相同时，拆分日期和拆分排程日期不相同
                        if (splitworkcentre != null && splitworkcentre.getLong("masterid") != 0 && date != null && workcentre.equals(splitworkcentre.getLong("masterid")) && date.getTime() == sheduledate.getTime()) {
                            // Giving both a date and a work centre that equal the originals is
                            // rejected too; a master id of 0 skips this check.
                            seq = subEntry.getInt("seq");
                            int seq_entry = entry.getInt("seq");
                            isSuccess = false;
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("排产计划中第%1$s行对应拆分明细中第%2$s行数据的拆分日期和拆分工作中心不能相同，请重新维护。", "MpsSchedulePlanSplitValidator_5", "mmc-mps-opplugin", new Object[0]), seq_entry,seq));
                        }

                        // Only plans whose downstream bill type is this manufacturing order type
                        // produce rows for the remote order split.
                        if ("pom_mftorder_BT_S".equals(downbilltype)) {
                            // The downstream entry id is used only when it is stored as a Long;
                            // any other value becomes null, and the row is then not sent.
                            Long manuentryid = entry.get("downstreamentryid") instanceof Long ? (Long) entry.get("downstreamentryid") : null;
                            if (manuentryid != null) {
                                manuentryIDSet.add(manuentryid);
                            }
                            row.put("splitmftorderentryid", manuentryid);
                            row.put("splitqty", subEntry.getBigDecimal("splitqty"));
                            // The order seq is taken only when stored as an Integer. Quantities
                            // are the detail's split quantity, the unit defaults to 0, and the
                            // remaining dimensions are sent as 0.
                            Integer manufactureseq = entry.get("downstreamseq") instanceof Integer ? (Integer) entry.get("downstreamseq") : null;
                            row.put("seq", manufactureseq);
                            DynamicObject unit = entry.getDynamicObject("unit");
                            if (unit != null) {
                                Long unitID = unit.getLong("id");
                                row.put("splitunit", unitID);
                            } else {
                                row.put("splitunit", 0);
                            }
                            row.put("splitauxptyqty", 0);
                            row.put("inwardept", orgId);
                            row.put("splitbaseqty", subEntry.getBigDecimal("splitqty"));
                            row.put("splitproducedept", 0);
                            row.put("inwardept", 0);
                            row.put("warehouse", 0);
                            row.put("location", 0);
                            Date orisheduledate = subEntry.getDate("orisheduledate");
                            // The plan times fall back to the detail's original schedule date when
                            // no split date is given, and all three times get the same date.
                            Date splitDate = subEntry.getDate("splitdate") == null ? orisheduledate : subEntry.getDate("splitdate");
                            row.put("splitplanpreparetime", splitDate);
                            row.put("splitplanbegintime", splitDate);
                            row.put("splitplanendtime", splitDate);

                            // Work centre for the order row: the chosen split work centre if there
                            // is one, else the detail's original work centre id, else 0. It is
                            // then replaced by the total work centre from the org mapping when one
                            // is found.
                            DynamicObject oriworkcentre = subEntry.getDynamicObject("oriworkcentre");
                            Long oriworkcentreID = 0L;
                            if (oriworkcentre != null) {
                                oriworkcentreID = (Long) oriworkcentre.getPkValue();
                            }
                            if (subEntry.get("splitworkcentre") != null) {
                                DynamicObject workcenterRow = (DynamicObject) subEntry.get("splitworkcentre");  // 拆分工作中心
                                if (workcenterRow != null) {
                                    Long workcenterId = workcenterRow.getLong("id"); // 拆分工作中心ID
                                    row.put("splitworkcenter", workcenterId);
                                } else {
                                    row.put("splitworkcenter", oriworkcentreID);
                                }
                            } else {
                                row.put("splitworkcenter", oriworkcentreID);
                            }
                            // 获取拆分的工作中心
                            Long splitworkcenter = (Long) row.get("splitworkcenter");
                            long orgid = insertObj.getDynamicObject("org").getLong("id");
                            // 获取总工作中心
                            Long totalWorkcenter = WorkcentreUtils.getTotalWorkcenter(orgWorkcenter, splitworkcenter, orgid);
                            // 判断是否为空
                            if (totalWorkcenter != null) {
                                row.put("splitworkcenter", totalWorkcenter);
                            }
                            // The new plan id is sent with the row; after the service runs, order
                            // entries are searched for by a sourceentryseq equal to this id.
                            row.put("newscheduleplanid", insertId);
                            row.put("splittype", "P");
                            // Rows with no downstream entry, or with id 0, are dropped, so
                            // splitData can stay empty and the remote call is then skipped.
                            if (manuentryid != null && manuentryid != 0) {
                                splitData.add(row);
                            }
                        }
                    }
                    // 判断拆分的数量大于等于原维度数量,循环体内判断拆分完全的数量并记录处理
                    if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                        // Raises an error when the details use up the whole remainder: a quantity
                        // of 100 split as 60 and 40 leaves 0, which fails, so the source must keep
                        // a positive quantity.
                        int seq = entry.getInt("seq");
                        isSuccess = false;
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("排产计划中第%1$s行数据对应的拆分明细的拆分数量大于等于原数量，请重新维护。",
                                        "MpsSchedulePlanSplitValidator_2", "mmc-mps-opplugin", new Object[0]), seq));
                    }
                    // The source plan's own rows are trimmed to match the split: the before total
                    // is used as a count of rows removed from the head, and the after total as a
                    // count removed from the tail.
                    DynamicObjectCollection dynamicObjectCollection = schedulePlan.getDynamicObjectCollection("entryentity");
                    int size = dynamicObjectCollection.size();
                    // 记录本次迭代的前后数量
                    BigDecimal after = afterQty.get(sourceId);
                    BigDecimal before = beforeQty.get(sourceId);
                    after = after == null ? BigDecimal.ZERO : after;
                    before = before == null ? BigDecimal.ZERO : before;
                    List<Long> list = new ArrayList<>(8);
                    // 如果已经记录过相同的排产计划id是取出记录，如果没有是新增
                    if (entryentityList.containsKey(sourceId)) {
                        // Reusing the stored list means a plan referenced by several entries
                        // collects the removed ids from all of them.
                        list = entryentityList.get(sourceId);
                    } else {
                        entryentityList.put(sourceId, list);
                    }
                    // Rows are trimmed only when the totals fit within the row count, and intValue
                    // drops any fraction. Example: with 5 rows, before 2 and after 1 remove the
                    // first two rows and the last, keeping 2; before 4 and after 3 exceed 5 and
                    // remove nothing.
                    if ((after.add(before)).compareTo(new BigDecimal(size)) <= 0) {
                        // 首先处理日期前的分录，从头部移除
                        for (int i = 0; i < before.intValue(); i++) {
                            // Removed ids go into the list held by entryentityList, so the map
                            // sees them without being put again.
                            DynamicObject remove = dynamicObjectCollection.remove(0);
                            if (remove != null) list.add(remove.getLong("id"));
                        }
                        // 处理日期后的分录
                        for (int i = 0; i < after.intValue(); i++) {
                            DynamicObject remove = dynamicObjectCollection.remove(dynamicObjectCollection.size() - 1);
                            if (remove != null) list.add(remove.getLong("id"));
                        }
                    }
                    // The totals were applied to the rows, so a later entry of the same plan
                    // applies only its own.
                    beforeQty.remove(sourceId);
                    afterQty.remove(sourceId);
                    // Added once per entry, so a plan shared by several entries appears several
                    // times in the update batch.
                    updateList.add(schedulePlan);
                }
            }
            long enddate1 = System.currentTimeMillis();
            log.info("mmc-MPSSchedulePlan-MpsSchedulePlanSplitValidator loop split cost:" + (enddate1 - enddate) + "ms");
            // The request names the source entity type alongside the rows.
            param.put("splitData", splitData);
            param.put("splitsrctype", "mps_scheduleplan");

            // The remote split runs only when there is something to split and no check has failed.
            if (param != null && splitData.size() > 0 && isSuccess) {
                // Calls the order service through the dispatch helper; the reply carries a detail
                // array of objects keyed by the order entry id as a string.
                JSONObject orderSplitResult = (JSONObject) DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMftOrderService", "splitOrder", new Object[]{param});
                long l = System.currentTimeMillis();
                log.info("mmc-MPSSchedulePlan-MpsSchedulePlanSplitValidator invok IMftOrderService-splitOrder cost:" + (l - enddate1) + "ms");
                //工单拆分结果
                if (orderSplitResult != null) {
                    JSONArray orderSplitDetail = orderSplitResult.getJSONArray("detail");
                    if (orderSplitDetail != null && manuentryIDSet != null && manuentryIDSet.size() > 0) {
                        for (Long manuentryID : manuentryIDSet) {
                            for (int i = 0; i < orderSplitDetail.size(); i++) {
                                JSONObject detailResult = (JSONObject) orderSplitDetail.get(i);
                                // A non-empty string for an entry id is a failure message. It is
                                // reported on the first data entity and clears the flag, which
                                // blocks every save below even though the order service call has
                                // already been made.
                                String detailValue = detailResult.get(manuentryID.toString()) instanceof String ? detailResult.getString(manuentryID.toString()) : null;
                                //详情值为空表示拆分成功，非空为失败信息
                                if (detailValue != null && !StringUtils.isEmpty(detailValue)) {
                                    isSuccess = false;
                                    addErrorMessage(dataEntities[0], String.format(ResManager.loadKDString("工单拆分：%s", "MpsSchedulePlanSplitValidator_3", "mmc-mps-opplugin", new Object[0]), detailValue));
                                }
                            }
                        }
                    }
                }
            }
            // Everything from here on writes data and runs only if no error was recorded.
            if (isSuccess) {
                long l1 = System.currentTimeMillis();
                // BOTP关系 目标单据编码
                String targetEntityNumber = "pom_mftorder";
                // BOTP关系 目标单据-树形分录
                String targetEntryKey = "treeentryentity";
                // BOTP关系 源单编码
                String srcBillTypeFld = "mps_scheduleplan";
                // BOTP关系 目标单据-源单行字段
                String srcRowSeqFld = "sourceentryseq";
                // Holds the downstream order id of the last new plan that found one; it is used
                // only in the log line below.
                Object targetBillId = null;

                if (!insertObjs.isEmpty()) {
                    for (DynamicObject insertObj : insertObjs) {
                        Long inPk = insertObj.getLong("id");
                        String billNo_ori = insertMap.get(inPk);
                        // Second log entry: the new plan's org and id, with the source bill number
                        // as its source.
                        this.createOpLog(fieldsMapList, insertObj.getLong("org_id"), inPk, billNo_ori, insertObj.getString("billno"));
                        // Finds manufacturing orders whose tree entry records the new plan id as
                        // its source row; the id is compared as a string.
                        QFilter filter = new QFilter("treeentryentity.sourceentryseq", "=", String.valueOf(inPk));
                        DynamicObject[] targetBills = BusinessDataServiceHelper.load("pom_mftorder", "id,billno,treeentryentity,treeentryentity.seq,treeentryentity.id,", new QFilter[]{filter});

                        // When several orders match, only the first is used. Its entries overwrite
                        // the downstream entry id and seq in turn, so the last entry wins.
                        if (targetBills != null && targetBills.length > 0) {
                            targetBillId = targetBills[0].get("id");
                            insertObj.set("downstreamid", targetBillId);
                            insertObj.set("downstreamno", targetBills[0].get("billno"));

                            DynamicObjectCollection manufactureEntrys = targetBills[0].getDynamicObjectCollection("treeentryentity");
                            if (manufactureEntrys != null && manufactureEntrys.size() > 0) {
                                for (DynamicObject manufactureEntry : manufactureEntrys) {
                                    insertObj.set("downstreamentryid", manufactureEntry.get("id"));
                                    insertObj.set("downstreamseq", manufactureEntry.get("seq"));
                                }
                            }
                        }
                    }

                    // 拆分后按最大层级序号赋值
                    DynamicObject[] successPlan = insertObjs.toArray(new DynamicObject[0]);
                    // Level sequence numbers for the new plans are computed and set on them before
                    // saving.
                    Map<String, Integer> maxLevelSequence = MPSScheduleUtils.getMaxLevelSequence(successPlan, new ArrayList<>(8), null, null);
                    MPSScheduleUtils.setMaxSeqNoByExitEntry(maxLevelSequence, successPlan, true, null, null);


                    // 保存排产计划单
                    Object[] save = SaveServiceHelper.save(successPlan);
                    // The saved ids are collected so that the plans can be reloaded with full
                    // metadata before the order pool write.
                    Long[] ids = new Long[save.length];
                    int i = 0;
                    for (Object o : save) {
                        ids[i] = ((DynamicObject) o).getLong("id");
                        i++;
                    }
                    MainEntityType planorderType =
                            EntityMetadataCache.getDataEntityType("mps_scheduleplan");
                    DynamicObject[] scheduleplans = BusinessDataServiceHelper.load(ids, planorderType);

                    // New plans are written to the order pool as submitted, and the collected
                    // operation logs are written right after.
                    MPSScheduleUtils.writeOrderPool(scheduleplans, "submit", null);


                    // 生成操作日志
                    OperateLogHelper.genOperateLog(fieldsMapList);
                    long l2 = System.currentTimeMillis();
                    log.info("mmc-MPSSchedulePlan-MpsSchedulePlanSplitValidator loop insertObjs cost:" + (l2 - l1) + "ms");

                    // The changed source plans, with reduced quantities and trimmed rows, are
                    // saved and reloaded, and then the order pool is updated under unaudit with
                    // the map of removed entry ids.
                    if (!updateList.isEmpty()) {
                        DynamicObject[] dynamicObjects = updateList.toArray(new DynamicObject[0]);
                        // 更新排产计划单
                        Object[] save1 = SaveServiceHelper.save(dynamicObjects);
                        Long[] ids_up = new Long[save1.length];
                        int j = 0;
                        for (Object o : save1) {
                            ids_up[j] = ((DynamicObject) o).getLong("id");
                            j++;
                        }

                        DynamicObject[] scheduleplans1 = BusinessDataServiceHelper.load(ids_up, planorderType);
                        MPSScheduleUtils.writeOrderPool(scheduleplans1, "unaudit", entryentityList);
                        long l3 = System.currentTimeMillis();
                        log.info("mmc-MPSSchedulePlan-MpsSchedulePlanSplitValidator loop insertObjs cost:" + (l3 - l2) + "ms");
                    }

                    // Reads the first new plan without a check; the enclosing emptiness test
                    // ensures that one exists.
                    log.info("进入到修复BOTP关系代码代码块,新拆分单据id:" + insertObjs.get(0).getLong("id") + ",单据编码：" + insertObjs.get(0).getString("billno") + ",目标单据Id：" + targetBillId);
                    // Row links are repaired only when order rows were sent; param is never null
                    // here.
                    if (param != null && splitData.size() > 0 && !insertObjs.isEmpty()) {
                        long l4 = System.currentTimeMillis();
                        for (DynamicObject insertObj : insertObjs) {
                            String srcBillNo = insertObj.getString("billno");
                            // Downstream order id set earlier, or null when no order matched this
                            // plan.
                            Long id = insertObj.getLong("downstreamid");
                            log.info("进入 MpsBotpRowLinkUtils.fixRowLink()方法，新排产计划单编号：" + srcBillNo);
                            // Relinks the order's tree entries to the new plan's entryentity rows,
                            // which are identified by the new bill number.
                            MpsBotpRowLinkUtils.fixRowLinkDB(targetEntityNumber, targetEntryKey, srcBillTypeFld, "entryentity", "1", id, srcBillNo);
                            log.info(" MpsBotpRowLinkUtils.fixRowLink()方法调用完毕。");
                        }
                        log.info("mmc-MPSSchedulePlan-MpsSchedulePlanSplitValidator 进入 MpsBotpRowLinkUtils.fixRowLink()方法 cost:" + (System.currentTimeMillis() - l4) + "ms");
                    }


                }
            }
        }
    }


    /**
     * Builds one operation log row for a split and appends it to the shared list; nothing is
     * written until genOperateLog runs. The description names the source and new bill numbers, and
     * opentityid is the id the row is filed under.
     */
    private void createOpLog(List<Map<String, Object>> fieldsMapList, Long orgId, Long entityId, String sourceNum, String targetNum) {
        String desc = String.format(ResManager.loadKDString("排产计划单：%1$s拆分成功，生成新排产计划单：%2$s。", "MpsSchedulePlanSplitValidator_4", "mmc-mps-opplugin", new Object[0]), sourceNum, targetNum);
        Map<String, Object> logMap = new HashMap<>(6);
        logMap.put("createorg", orgId);
        logMap.put("operateentity", "mps_scheduleplan");
        logMap.put("operatenum", "split");
        logMap.put("operatename", ResManager.loadKDString("拆分", "MpsSchedulePlanSplitValidator_6", "mmc-mps-opplugin", new Object[0]));
        logMap.put("operatedesc", desc);
        logMap.put("opentityid", entityId);
        fieldsMapList.add(logMap);
    }

    /**
     * Draws a new primary key from the ORM for the given entity, so clones have ids before they
     * are saved.
     */
    private long genLongId(String entity) {
        return this.orm.genLongId(entity);
    }

    /**
     * Maps a field name to its counterpart on the detail row by adding the "ori" prefix; for
     * example, billno becomes oribillno.
     */
    private String getSubEntryEntityFieldFlag(String field) {
        return "ori" + field;
    }
}
