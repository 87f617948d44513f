/*
 * Rejects saves of process mutex rules whose rows clash with rows of other stored rules or with
 * other rows in the same batch. validate first loads the stored rules that are not being saved. It
 * indexes each entry row's group ids and work center ids by row type, bill number and row seq, and
 * keeps id-to-number maps for messages and number-to-org and number-to-strategy maps for scoping.
 * A first pass fails any bill that has a cross-group row with fewer than two groups. A second pass
 * checks the remaining bills row by row against the index and then adds each checked row through
 * putMessageToMap, so later rows and later bills compare against it.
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
 * @description 工序互斥规则保存校验器
 */
public class MpsMutexRulesSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
    	
    	//获取当前单据的id，查询已存在的互斥规则时排除
        ExtendedDataEntity[] entities = this.getDataEntities();
        // Ids of the bills being saved. The load below excludes them, so the stored version of a
        // bill is not compared with its own edited rows.
        List<Long> operateIds = new ArrayList<>(8);
        for (ExtendedDataEntity extendedDataEntity : entities) {
            long id = extendedDataEntity.getDataEntity().getLong("id");
            operateIds.add(id);
        }
        //存储已存在的单据中分录的分组、工作中心、编码、组织、策略的信息
        Map<Long, String> groupIdToNumber = new HashMap<>(8);
        Map<Long, String> workcenterIdToNumber = new HashMap<>(8);
        // Keyed by bill number, these decide at the scope test which pairs of bills are compared
        // at all.
        Map<String, Long> numberToOrgId = new HashMap<>(8);
        Map<String, String> numberToCtrlstrategy = new HashMap<>(8);

        // Nesting is type, then bill number, then row seq, then the list of group ids. The
        // parallel work center map has the same keys and is filled at the same points, so for any
        // type both maps are present or both are absent.
        Map<String, Map<String, Map<Integer, List<Long>>>> typeToNumberToSeqToGroup = new HashMap<>(8);
        Map<String, Map<String, Map<Integer, List<Long>>>> typeToNumberToSeqToWorkcenter = new HashMap<>(8);

        DynamicObject[] query = BusinessDataServiceHelper.load("mps_mutexrules", "number,name,createorg,ctrlstrategy,"
            + "entryentity,entryentity.type,entryentity.group,entryentity.range,entryentity.seq",
            new QFilter[]{new QFilter("id", "is not null", "").and("id", "not in", operateIds)});

        for (DynamicObject dynamicObject : query) {
            DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
            String number = dynamicObject.getString("number");
            Long orgId = dynamicObject.getDynamicObject("createorg").getLong("id");
            String ctrlstrategy = dynamicObject.getString("ctrlstrategy");
			
			//存储已存在单据的编号、组织、控制策略的信息
            numberToOrgId.put(number, orgId);
            numberToCtrlstrategy.put(number, ctrlstrategy);
            for (DynamicObject entryentity : entryentitys) {
                int seq = entryentity.getInt("seq");
                String type = entryentity.getString("type");
                //存在以前存在的数据，数据隔离防止覆盖，以及分组没快速判断，工作中心没工作中心分组快
                Map<String, Map<Integer, List<Long>>> numberToseqToGroup = typeToNumberToSeqToGroup.computeIfAbsent(type, k -> new HashMap<>(8));
                Map<String, Map<Integer, List<Long>>> numberToseqToWorkcenter = typeToNumberToSeqToWorkcenter.computeIfAbsent(type, k -> new HashMap<>(8));
                Map<Integer, List<Long>> seqToGroup_exit = numberToseqToGroup.computeIfAbsent(number, k -> new HashMap<>(8));
                Map<Integer, List<Long>> seqToWorkcenter_exit = numberToseqToWorkcenter.computeIfAbsent(number, k -> new HashMap<>(8));

                //分组可能有多个的，将多个放出一个集合中，然后用于判断
                MulBasedataDynamicObjectCollection dynamicObjectCollection_group = (MulBasedataDynamicObjectCollection) entryentity
                    .getDynamicObjectCollection("group");
                // Collects the ids of the multi-select group values through fbasedataid_id and
                // records each id's number for messages.
                List<Long> groupList = new ArrayList<>(8);
                for (DynamicObject muldynamicObject : dynamicObjectCollection_group) {
                    Long fbasedataid_id = muldynamicObject.getLong("fbasedataid_id");
                    String number_group = muldynamicObject.getDynamicObject("fbasedataid").getString("number");
                    groupIdToNumber.put(fbasedataid_id, number_group);
                    groupList.add(fbasedataid_id);
                }
                // put replaces any list already held for the same seq of the same bill.
                seqToGroup_exit.put(seq, groupList);
                //工作中心可能有多个的，将多个放出一个集合中，然后用于判断
                MulBasedataDynamicObjectCollection dynamicObjectCollection = (MulBasedataDynamicObjectCollection) entryentity
                    .getDynamicObjectCollection("range");
                List<Long> rangeList = new ArrayList<>(8);
                for (DynamicObject muldynamicObject : dynamicObjectCollection) {
                    Long fbasedataid_id = muldynamicObject.getLong("fbasedataid_id");
                    String number_workcenter = muldynamicObject.getDynamicObject("fbasedataid").getString("number");
                    workcenterIdToNumber.put(fbasedataid_id, number_workcenter);
                    rangeList.add(fbasedataid_id);
                }
                seqToWorkcenter_exit.put(seq, rangeList);
            }
        }

        // Numbers of bills that failed the group-count check. The second pass skips them, so such
        // a bill reports only this error.
        List<String> noCheckNumber = new ArrayList<>(8);
        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryentity_dataEntity = dataEntity.getDynamicObjectCollection("entryentity");
            //拼接报错信息
            for (DynamicObject dynamicObject : entryentity_dataEntity) {
                StringBuilder sb = new StringBuilder(ResManager.loadKDString("第", "MpsMutexRulesSaveValidator_5", "mmc-mps-opplugin", new Object[0]));
                int seq = dynamicObject.getInt("seq");
                String type = dynamicObject.getString("type");
                //跨组时校验分组，组内互斥不做处理
                MulBasedataDynamicObjectCollection dynamicObjectCollection_group = (MulBasedataDynamicObjectCollection) dynamicObject
                    .getDynamicObjectCollection("group");
                // Only type "A" rows, which the messages call cross-group, need at least two
                // groups. Rows of other types pass this pass unchecked.
                if ("A".equals(type)) {
                    //跨组时，至少选择2个分组
                    if (dynamicObjectCollection_group.size() < 2) {
                        noCheckNumber.add(dataEntity.getString("number"));
                        sb.append(seq).append(ResManager.loadKDString("行数据类型为跨组互斥，分组集的个数不能少于2个。", "MpsMutexRulesSaveValidator_6", "mmc-mps-opplugin", new Object[0]));
                        this.addErrorMessage(extendedDataEntity, sb.toString());
                        // Stops at the first short row, giving at most one error per bill in this
                        // pass.
                        break;
                    }
                }
            }

        }


        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String number = dataEntity.getString("number");

            if (noCheckNumber.contains(number)) {
                continue;
            }

            Long orgId = dataEntity.getDynamicObject("createorg").getLong("id");
            String ctrlstrategy = dataEntity.getString("ctrlstrategy");
            //存储单据编号对应的组织、控制策略
            numberToOrgId.put(number, orgId);
            numberToCtrlstrategy.put(number, ctrlstrategy);
            DynamicObjectCollection entryentity_dataEntity = dataEntity.getDynamicObjectCollection("entryentity");
            //获取单据中分录的序号
            OUTFIND:
            for (DynamicObject dynamicObject : entryentity_dataEntity) {
                int seq = dynamicObject.getInt("seq");
                String type = dynamicObject.getString("type");
                //存在以前存在的数据，数据隔离防止覆盖，以及分组没快速判断，工作中心没工作中心分组快
                Map<String, Map<Integer, List<Long>>> numberToseqToGroup = typeToNumberToSeqToGroup.get(type);
                Map<String, Map<Integer, List<Long>>> numberToSeqToWorkcenter = typeToNumberToSeqToWorkcenter
                    .get(type);
                //分组可能有多个的，将多个放出一个集合中，然后用于判断
                MulBasedataDynamicObjectCollection dynamicObjectCollection_group = (MulBasedataDynamicObjectCollection) dynamicObject
                    .getDynamicObjectCollection("group");
                List<Long> groupList = new ArrayList<>(8);
                for (DynamicObject muldynamicObject : dynamicObjectCollection_group) {
                    Long fbasedataid_id = muldynamicObject.getLong("fbasedataid_id");
                    String number_group = muldynamicObject.getDynamicObject("fbasedataid").getString("number");
                    groupIdToNumber.put(fbasedataid_id, number_group);
                    groupList.add(fbasedataid_id);
                }
                //工作中心可能有多个的，将多个放出一个集合中，然后用于判断
                MulBasedataDynamicObjectCollection dynamicObjectCollection = (MulBasedataDynamicObjectCollection) dynamicObject
                    .getDynamicObjectCollection("range");
                List<Long> rangeList = new ArrayList<>(8);
                for (DynamicObject muldynamicObject : dynamicObjectCollection) {
                    Long fbasedataid_id = muldynamicObject.getLong("fbasedataid_id");
                    String number_workcenter = muldynamicObject.getDynamicObject("fbasedataid").getString("number");
                    workcenterIdToNumber.put(fbasedataid_id, number_workcenter);
                    rangeList.add(fbasedataid_id);
                }
                //存在相同的类型，当数据库没数据时
                if (numberToseqToGroup == null) {
                    numberToseqToGroup = new HashMap<>(8);
                    if (numberToSeqToWorkcenter == null) {
                        numberToSeqToWorkcenter = new HashMap<>(8);
                    }
                    this.putMessageToMap(number, seq, rangeList, groupList, numberToseqToGroup, numberToSeqToWorkcenter);
                    if (!typeToNumberToSeqToGroup.containsKey(type)) {
                        typeToNumberToSeqToGroup.put(type, numberToseqToGroup);
                    }
                    if (!typeToNumberToSeqToWorkcenter.containsKey(type)) {
                        typeToNumberToSeqToWorkcenter.put(type, numberToSeqToWorkcenter);
                    }
                    continue;
                }
                //获取map中的没一个key值及对应的值，一般仅对比当前规则的组织或者全局的
                for (Map.Entry<String, Map<Integer, List<Long>>> mapEntry_number : numberToseqToGroup
                    .entrySet()) {
                    String number_exit = mapEntry_number.getKey();
                    Long orgId_exit = numberToOrgId.get(number_exit);
                    String ctrlstrategy_exit = numberToCtrlstrategy.get(number_exit);
                    // A pair is compared only when either side has ctrlstrategy "5" or both have
                    // the same creating org. For example, orgs 100 and 200 with strategies other
                    // than "5" are skipped.
                    if ("5".equals(ctrlstrategy) || orgId_exit.toString().equals(orgId.toString())
                        || "5".equals(ctrlstrategy_exit)) {
                        Map<Integer, List<Long>> seqToGroup = mapEntry_number.getValue();
                        for (Map.Entry<Integer, List<Long>> mapEntry_seq : seqToGroup.entrySet()) {
                            int seq_key = mapEntry_seq.getKey();
                            List<Long> groupList_seq = mapEntry_seq.getValue();
                            // Works on a copy because retainAll modifies its list, and groupList
                            // is reused for every stored row.
                            List<Long> exit_grouplist = new ArrayList<>(groupList);
                            //求交集
                            exit_grouplist.retainAll(groupList_seq);
                            //获取对比单据的工作中心信息
                            Map<Integer, List<Long>> seqToWorkcenter = numberToSeqToWorkcenter.get(number_exit);
                            // Empty by default for a bill that has no work center map.
                            List<Long> workcenter_list = new ArrayList<>(8);
                            //对比单据的工作中心映射可能为空
                            if (seqToWorkcenter != null) {
                                workcenter_list = seqToWorkcenter.get(seq_key);
                            }
                            //拼接错误信息
                            if ("A".equals(type)) {
                                // A cross-group clash needs at least two shared groups. Current
                                // [G1,G2,G3] against stored [G2,G3,G4] leaves [G2,G3], size 2, so
                                // a shared work center raises an error. [G1,G2] against [G2,G5]
                                // shares only G2 and raises none.
                                if (exit_grouplist.size() > 1) {
                                    // A copy again, so rangeList stays intact for the next stored
                                    // row.
                                    List<Long> exitworkcenter_list = new ArrayList<>(rangeList);
                                    //处理工作中心是否重复
                                    exitworkcenter_list.retainAll(workcenter_list);
                                    if (exitworkcenter_list.size() > 0) {
                                        StringBuilder sb = new StringBuilder(ResManager.loadKDString("在第", "MpsMutexRulesSaveValidator_0", "mmc-mps-opplugin", new Object[0]));
                                        // Within the same bill the message names both row seqs.
                                        // Against another bill it names only the current seq and
                                        // later adds the other bill's number.
                                        if (number.equals(number_exit)) {
                                            sb.append(seq_key).append(ResManager.loadKDString("和", "MpsMutexRulesSaveValidator_1", "mmc-mps-opplugin", new Object[0])).append(seq);
                                        } else {
                                            sb.append(seq);
                                        }
                                        sb.append(ResManager.loadKDString("行数据，跨组互斥中分组集[", "MpsMutexRulesSaveValidator_2", "mmc-mps-opplugin", new Object[0]));
                                        //获取对应的分组编码
                                        int i = 1;
                                        for (Long id : exit_grouplist) {
                                            String groupNumber = groupIdToNumber.get(id);
                                            if (i == exit_grouplist.size()) {
                                                sb.append(groupNumber).append("]+");
                                            } else {
                                                sb.append(groupNumber).append(",");
                                            }
                                            i++;
                                        }
                                        // Only the first shared work center is named in the
                                        // message.
                                        String workcenter_number = workcenterIdToNumber.get(exitworkcenter_list.get(0));
                                        if (number.equals(number_exit)) {
                                            sb.append(ResManager.loadKDString("工作中心：", "MpsMutexRulesSaveValidator_8", "mmc-mps-opplugin", new Object[0])).append(workcenter_number).append(ResManager.loadKDString("有重复，请检查数据。", "MpsMutexRulesSaveValidator_3", "mmc-mps-opplugin", new Object[0]));
                                        } else {
                                            sb.append(ResManager.loadKDString("工作中心：", "MpsMutexRulesSaveValidator_8", "mmc-mps-opplugin", new Object[0])).append(workcenter_number).append(ResManager.loadKDString("和", "MpsMutexRulesSaveValidator_1", "mmc-mps-opplugin", new Object[0]))
                                                    .append(ResManager.loadKDString("单据编码：“", "MpsMutexRulesSaveValidator_7", "mmc-mps-opplugin", new Object[0])).append(number_exit).append(ResManager.loadKDString("”有重复，请检查数据。", "MpsMutexRulesSaveValidator_9", "mmc-mps-opplugin", new Object[0]));
                                        }
                                        this.addErrorMessage(extendedDataEntity, sb.toString());
                                        // Leaving the labelled loop ends all checks for this bill
                                        // after its first clash. This row and the bill's later
                                        // rows are then never added to the index, so later bills
                                        // in the batch do not compare against them.
                                        break OUTFIND;
                                    }

                                }
                            } else {
                                //组内互斥中分组重复，不一致的话需要检查下
                                if (exit_grouplist.size() > 0) {
                                    List<Long> exitworkcenter_list = new ArrayList<>(rangeList);
                                    exitworkcenter_list.retainAll(workcenter_list);
                                    if (exitworkcenter_list.size() > 0) {
                                        StringBuilder sb = new StringBuilder(ResManager.loadKDString("在第", "MpsMutexRulesSaveValidator_0", "mmc-mps-opplugin", new Object[0]));
                                        if (number.equals(number_exit)) {
                                            sb.append(seq_key).append(ResManager.loadKDString("和", "MpsMutexRulesSaveValidator_1", "mmc-mps-opplugin", new Object[0])).append(seq);
                                        } else {
                                            sb.append(seq);
                                        }
                                        sb.append(ResManager.loadKDString("行数据，组内互斥中分组", "MpsMutexRulesSaveValidator_4", "mmc-mps-opplugin", new Object[0]));
                                        // Only the first shared group is named.
                                        sb.append(groupIdToNumber.get(exit_grouplist.get(0))).append("+");
                                        String workcenter_number = workcenterIdToNumber.get(exitworkcenter_list.get(0));
                                        if (number.equals(number_exit)) {
                                            sb.append(ResManager.loadKDString("工作中心：", "MpsMutexRulesSaveValidator_8", "mmc-mps-opplugin", new Object[0])).append(workcenter_number).append(ResManager.loadKDString("有重复，请检查数据。", "MpsMutexRulesSaveValidator_3", "mmc-mps-opplugin", new Object[0]));
                                        } else {
                                            sb.append(ResManager.loadKDString("工作中心：", "MpsMutexRulesSaveValidator_8", "mmc-mps-opplugin", new Object[0])).append(workcenter_number).append(ResManager.loadKDString("和", "MpsMutexRulesSaveValidator_1", "mmc-mps-opplugin", new Object[0]))
                                                    .append(ResManager.loadKDString("单据编码：“", "MpsMutexRulesSaveValidator_7", "mmc-mps-opplugin", new Object[0])).append(number_exit).append(ResManager.loadKDString("”有重复，请检查数据。", "MpsMutexRulesSaveValidator_9", "mmc-mps-opplugin", new Object[0]));
                                        }
                                        this.addErrorMessage(extendedDataEntity, sb.toString());
                                        break OUTFIND;
                                    }
                                }
                            }
                        }
                    }
                }
                // The row is indexed only after it has been compared, so it is never compared with
                // itself. Later rows of this bill and later bills see it.
                this.putMessageToMap(number, seq, rangeList, groupList, numberToseqToGroup,
                    numberToSeqToWorkcenter);

            }
        }
    }

    /**
     * Stores a row's group ids and work center ids under its bill number and seq in the two maps
     * passed in, creating the per-bill seq map when it is missing. Both call sites pass maps that
     * are already non-null.
     */
    private void putMessageToMap(String number, int seq, List<Long> rangeList, List<Long> groupList, Map<String, Map<Integer, List<Long>>> numberToseqToGroup, Map<String, Map<Integer, List<Long>>> numberToSeqToWorkcenter) {

        if (numberToseqToGroup == null) {
            numberToseqToGroup = new HashMap<>(8);
        }
        Map<Integer, List<Long>> seqToGroup = numberToseqToGroup.get(number);
        if (seqToGroup == null) {
            seqToGroup = new HashMap<>(8);
        }
        // A seq already present for this bill has its list replaced.
        seqToGroup.put(seq, groupList);
        if (!numberToseqToGroup.containsKey(number)) {
            numberToseqToGroup.put(number, seqToGroup);
        }
        if (numberToSeqToWorkcenter == null) {
            numberToSeqToWorkcenter = new HashMap<>(8);
            Map<Integer, List<Long>> seqToWorkcenter = new HashMap<>(8);
            seqToWorkcenter.put(seq, rangeList);
            numberToSeqToWorkcenter.put(number, seqToWorkcenter);
        } else {
            // Mirrors the group handling: the bill's seq map is fetched or created, the seq is set
            // and the map is attached if it is new.
            Map<Integer, List<Long>> seqToWorkcenter = numberToSeqToWorkcenter.get(number);
            if (seqToWorkcenter == null) {
                seqToWorkcenter = new HashMap<>(8);
            }
            seqToWorkcenter.put(seq, rangeList);
            if (!numberToSeqToWorkcenter.containsKey(number)) {
                numberToSeqToWorkcenter.put(number, seqToWorkcenter);
            }
        }
    }
}
