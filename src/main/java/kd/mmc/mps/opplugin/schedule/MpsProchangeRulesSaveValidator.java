/*
 * Checks change-over rules before they are saved. Two rows that share an after group may not share
 * any before group, whether they are in one rule or in two. For two rules this applies when they
 * sit on the same workcenter and either have equal creating orgs or one side's ctrlstrategy is
 * "5". validate first loads every stored rule outside this operation into maps keyed by rule
 * number: org, strategy, workcenter, and a seq → after group → before group ids table. It then
 * walks each rule being saved row by row, compares each row with that table and adds each clean
 * row through putMessageToMap, so later rows and rules are compared with earlier ones.
 */
package kd.mmc.mps.opplugin.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 换产规则保存正式表校验器
 * 1、验证单据内部之间，是否有分组重复问题汇总。
 * 2、 验证 同一整合工作中心情况下不允许换产分组重复
 */
public class MpsProchangeRulesSaveValidator extends AbstractValidator {

    /**
     * validate():AbstractValidator的抽象方法
     **/
    @Override
    public void validate() {
        //获取校验的单据数据
        ExtendedDataEntity[] entities = this.getDataEntities();
        //本次操作ID
        List<Long> operateIds = new ArrayList<>(8);
        // These ids keep the stored copies of the rules being saved out of the query below, so
        // those rules are compared using their current values instead.
        for (ExtendedDataEntity extendedDataEntity : entities) {
            long id = extendedDataEntity.getDataEntity().getLong("id");
            operateIds.add(id);
        }
        // 编码----orgId
        Map<String, Long> numberToOrgId = new HashMap<>(8);
        // 编码----策略
        Map<String, String> numberToCtrlstrategy = new HashMap<>(8);
        //编码----workcenterId----整合工作中心
        Map<String, Long> numberToWorkcenterId = new HashMap<>(8);
        // 编码----顺序----换产后分组----换产前分组
        Map<String, Map<Integer, Map<Long, List<Long>>>> numberToSeqToAfGroupToBfGroup = new HashMap<>(8);


        //查询本次操作以外的所有换产规则
        DynamicObject[] query = BusinessDataServiceHelper.load("mps_prochangerules", "number,name,createorg,workcenter,ctrlstrategy,entryentity,entryentity.beforegroup,entryentity.aftergroup,entryentity.seq",
                new QFilter[]{new QFilter("id", "is not null", "").and("id", "not in", operateIds)});


        // Each stored rule fills the three side maps and the nested table under its number; a new
        // seq table is made for each rule.
        for (DynamicObject dynamicObject : query) {
            //创建多维表
            Map<Integer, Map<Long, List<Long>>> seqToAfGroupToBfGroup_exit = new HashMap<>(8);
            DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
            String number = dynamicObject.getString("number");
            Long orgId = dynamicObject.getDynamicObject("createorg").getLong("id");
            String ctrlstrategy = dynamicObject.getString("ctrlstrategy");
            Long workCenterId = dynamicObject.getDynamicObject("workcenter").getLong("id");
            numberToOrgId.put(number, orgId);
            numberToCtrlstrategy.put(number, ctrlstrategy);
            numberToWorkcenterId.put(number, workCenterId);

            for (DynamicObject entryentity : entryentitys) {
                int seq = entryentity.getInt("seq");
                // When the number is already present, the existing table is reused, so rows of
                // stored rules sharing a number land in one table, while the side maps keep the
                // last such rule loaded.
                if (numberToSeqToAfGroupToBfGroup.containsKey(number))
                    seqToAfGroupToBfGroup_exit = numberToSeqToAfGroupToBfGroup.get(number);
                //换产后-换产前
                Map<Long, List<Long>> afGroupToBfGroup_exit = new HashMap<>(8);
                // Before groups are a multi-select base data field; only each selected item's
                // fbasedataid_id is kept for the overlap test.
                MulBasedataDynamicObjectCollection dynamicObjectCollection_group = (MulBasedataDynamicObjectCollection) entryentity.getDynamicObjectCollection("beforegroup");
                List<Long> groupList = new ArrayList<>(8);
                for (DynamicObject muldynamicObject : dynamicObjectCollection_group) {
                    Long fbasedataid_id = muldynamicObject.getLong("fbasedataid_id");
                    muldynamicObject.getDynamicObject("fbasedataid")
                            .getString("number");
                    groupList.add(fbasedataid_id);
                }
                // As for the rules being saved, a row without an after group is not recorded.
                if (entryentity.getDynamicObject("aftergroup") == null) {
                    continue;
                }
                long aftergroupId = entryentity.getDynamicObject("aftergroup")
                        .getLong("id");
                afGroupToBfGroup_exit.put(aftergroupId, groupList);
                // A fresh one-entry map is put for each row, so for stored rules each seq maps to
                // exactly one after group.
                seqToAfGroupToBfGroup_exit.put(seq, afGroupToBfGroup_exit);

                numberToSeqToAfGroupToBfGroup.put(number, seqToAfGroupToBfGroup_exit);
            }
        }


        // Second pass over the rules in this operation, in array order; each is checked against
        // stored rules and against the rows of rules already passed here.
        for (ExtendedDataEntity extendedDataEntity : entities) {
            //针对每一个单据进行分录校验
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            String number = dataEntity.getString("number");
            Long orgId = dataEntity.getDynamicObject("createorg").getLong("id");
            Long workcenterId = dataEntity.getDynamicObject("workcenter").getLong("id");
            String ctrlstrategy = dataEntity.getString("ctrlstrategy");
            // 利用MAP存放编号和它对应的组织、整合工作中心、换产策略
            numberToOrgId.put(number, orgId);
            numberToCtrlstrategy.put(number, ctrlstrategy);
            numberToWorkcenterId.put(number, workcenterId);

            DynamicObjectCollection entryentity_dataEntity = dataEntity.getDynamicObjectCollection("entryentity");

            // Breaking to this label on the first overlap ends the rule's rows, so there is one
            // error per rule, and the conflicting row and those after it are not added to the
            // table.
            entryLoop:
            for (DynamicObject dynamicObject : entryentity_dataEntity) {

                int seq = dynamicObject.getInt("seq");
                // Null until this number has a stored rule or an earlier clean row.
                Map<Integer, Map<Long, List<Long>>> seqToAfGroupToBfGroup = numberToSeqToAfGroupToBfGroup.get(number);
                //换产前分组
                MulBasedataDynamicObjectCollection dynamicObjectCollection_group = (MulBasedataDynamicObjectCollection) dynamicObject.getDynamicObjectCollection("beforegroup");
                List<Long> groupList = new ArrayList<>(8);
                for (DynamicObject muldynamicObject : dynamicObjectCollection_group) {
                    Long fbasedataid_id = muldynamicObject.getLong("fbasedataid_id");
                    muldynamicObject.getDynamicObject("fbasedataid")
                            .getString("number");
                    groupList.add(fbasedataid_id);
                }
                DynamicObject aftergroup = dynamicObject.getDynamicObject("aftergroup");
                Long aftergroupId = 0L;
                // Rows with no after group are neither checked nor added.
                if (aftergroup != null) {
                    aftergroupId = aftergroup.getLong("id");
                    if (numberToSeqToAfGroupToBfGroup == null) {
                        numberToSeqToAfGroupToBfGroup = new HashMap<>(8);
                        seqToAfGroupToBfGroup = new HashMap<>();
                        putMessageToMap(seq, groupList, seqToAfGroupToBfGroup, aftergroupId);
                        if (!numberToSeqToAfGroupToBfGroup.containsKey(number))
                            numberToSeqToAfGroupToBfGroup.put(number, seqToAfGroupToBfGroup);
                    } else {
                        //数据库中存在其它的单据分组，需要比对
                        for (Map.Entry<String, Map<Integer, Map<Long, List<Long>>>> mapEntry_number : numberToSeqToAfGroupToBfGroup.entrySet()) {
                            String number_exit = mapEntry_number.getKey();
                            // Creating orgs are compared through toString, so two Long objects
                            // holding the same value match.
                            Long orgId_exit = numberToOrgId.get(number_exit);
                            String ctrlstrategy_exit = numberToCtrlstrategy.get(number_exit);
                            Long workcenterId_exit = numberToWorkcenterId.get(number_exit);

                            /**
                             *  如果任一方控制策略为5或者组织ID相等，
                             *  且是同一整合工作中心，则需要校验换产后分组相同的分录
                             *  其换产前分组是否有重复
                             */
                            if (("5".equals(ctrlstrategy) || (orgId_exit.toString()).equals(orgId.toString()) || "5".equals(ctrlstrategy_exit)) && workcenterId.equals(workcenterId_exit)) {
                                Map<Integer, Map<Long, List<Long>>> seqToAfGroupToBfGroup_exit = mapEntry_number.getValue();
                                for (Map.Entry<Integer, Map<Long, List<Long>>> mapEntry_seq : seqToAfGroupToBfGroup_exit.entrySet()) {
                                    int seq_key = mapEntry_seq.getKey();
                                    Map<Long, List<Long>> groupList_seq = mapEntry_seq.getValue();
                                    for (Map.Entry<Long, List<Long>> mapEntry_afTobef : groupList_seq.entrySet()) {
                                        Long afterGroup = mapEntry_afTobef.getKey();
                                        List<Long> beforeGroup = mapEntry_afTobef.getValue();
                                        if (afterGroup.equals(aftergroupId)) {
                                            //判断beforeGroup与groupList是否有重复项
                                            List<Long> exit_grouplist = new ArrayList<>(groupList);
                                            // The overlap is taken on a copy so the stored list
                                            // stays intact. Example: groupList [11, 12] and
                                            // beforeGroup [12, 13] leave [12], size 1, which is an
                                            // error.
                                            exit_grouplist.retainAll(beforeGroup);
                                            if (exit_grouplist.size() > 0) {
                                                StringBuilder sb = new StringBuilder(
                                                        ResManager.loadKDString("在第", "MpsMutexRulesSaveValidator_0", "mmc-mps-opplugin", new Object[0]));
                                                // For the same number the message names both seqs,
                                                // stored seq_key and current seq, and ends with the
                                                // duplicate text; for another number it names only
                                                // the current seq and then number_exit.
                                                if (number.equals(number_exit))
                                                    sb.append(seq_key).append(ResManager.loadKDString("和", "MpsMutexRulesSaveValidator_1", "mmc-mps-opplugin", new Object[0])).append(seq);
                                                else sb.append(seq);
                                                sb.append(ResManager.loadKDString("行数据，换产前分组和换产后分组",
                                                        "MpsProchangeRulesSaveValidator_0", "mmc-mps-opplugin", new Object[0]));
                                                if (number.equals(number_exit))
                                                    sb.append(ResManager.loadKDString("有重复，请检查数据。", "MpsMutexRulesSaveValidator_3", "mmc-mps-opplugin", new Object[0]));
                                                else sb.append(ResManager.loadKDString("和", "MpsMutexRulesSaveValidator_1", "mmc-mps-opplugin", new Object[0]))
                                                        .append(ResManager.loadKDString("单据编码：“", "MpsMutexRulesSaveValidator_7", "mmc-mps-opplugin", new Object[0]))
                                                        .append(number_exit)
                                                        .append(ResManager.loadKDString("“有重复，请检查数据。", "MpsProchangeRulesSaveValidator_1", "mmc-mps-opplugin", new Object[0]));
                                                this.addErrorMessage(extendedDataEntity, sb.toString());
                                                break entryLoop;
                                            }
                                        }
                                    }

                                }

                            }

                        }

                        if (seqToAfGroupToBfGroup == null) {
                            seqToAfGroupToBfGroup = new HashMap<>(8);
                        }
                        // Reached only when no overlap was found: the row is added under its seq,
                        // and the table is attached to the number if it was new. Example: row 1
                        // with after group 5 and before [11] is added, so row 3 with after group 5
                        // and before [11, 14] then fails.
                        putMessageToMap(seq, groupList, seqToAfGroupToBfGroup, aftergroupId);
                        if (!numberToSeqToAfGroupToBfGroup.containsKey(number))
                            numberToSeqToAfGroupToBfGroup.put(number, seqToAfGroupToBfGroup);
                    }

                }
            }

        }


    }


    /**
     * Adds afterGroupId → groupList under seq, reusing the map already stored at that seq, so one
     * seq can hold several after groups. The seq map is attached only when new. Callers here
     * always pass a non-null table.
     */
    private void putMessageToMap(int seq, List<Long> groupList, Map<Integer, Map<Long, List<Long>>> seqToAfGroupToBfGroup, Long afterGroupId) {
        if (seqToAfGroupToBfGroup == null) {
            seqToAfGroupToBfGroup = new HashMap<>(8);
        }
        Map<Long, List<Long>> afGroupToBfGroup = seqToAfGroupToBfGroup.get(seq);
        if (afGroupToBfGroup == null) {
            afGroupToBfGroup = new HashMap<>(8);
        }
        afGroupToBfGroup.put(afterGroupId, groupList);
        if (!seqToAfGroupToBfGroup.containsKey(seq))
            seqToAfGroupToBfGroup.put(seq, afGroupToBfGroup);
    }
}
