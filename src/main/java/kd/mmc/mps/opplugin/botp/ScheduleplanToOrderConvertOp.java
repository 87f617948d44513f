/*
 * Fills in the production orders that conversion builds from schedule plans. It first loads the
 * unit settings for every material in the target bills. For each entry with a material, it
 * recomputes quantities from the base quantity and collects material and schedule-plan ids. For
 * each bill, it then asks the mpdm planning-scope service for inbound org, warehouse, location and
 * plan scope. After all bills are handled, one schedule-plan query sets each entry's planned begin
 * and end times.
 */
package kd.mmc.mps.opplugin.botp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.enums.PrecisionAccountEnum;
import kd.mpscmm.msplan.mrp.business.helper.BillUnitAndQtytHelper;

/**
 * 下达生产订单插件
 */
public class ScheduleplanToOrderConvertOp extends AbstractConvertPlugIn {
    private final static Log logger = LogFactory.getLog(ScheduleplanToOrderConvertOp.class);
    /**
     * Handed to every getUnitRateConv call made through coverMultiUnit, so all entries converted
     * by this plugin instance share the same map.
     */
    protected Map<String, String> cacheMap =  new HashMap<>();

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        e.addSrcField("id");
        e.addSrcField("sheduledate");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = this.getTgtMainType().toString();
        // Only bills of the target main entity are processed; if the array is empty, the loop does
        // nothing and setVersionValue returns at once.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        // Loaded once for all bills so that coverMultiUnit can look up each material's conversion
        // direction by master id without querying per entry.
        Map<Object, DynamicObject> materialsMap = this.getMaterials(entitys, "treeentryentity");
        Map<Long, Set<Object>> orgMaterialIdMap = new HashMap<>(entitys.length);
        // Declared outside the bill loop, so the set keeps growing: the service call for the
        // second bill receives the material ids of both the first and the second bill.
        Set<Long> masterIdSet = new HashSet<>(8);
        Set<Long> schedulePlanIds = new HashSet<>(entitys.length);

        for (int i = 0; i < entitys.length; i++) {
            ExtendedDataEntity entity = entitys[i];
            DynamicObject order = entity.getDataEntity();
            // A missing org falls back to id 10000 and a missing entrusted dept to 0; both values
            // are passed to the planning-scope service.
            Long orgid = order.get("org") == null ? 10000 : order.getDynamicObject("org").getLong("id");
            Long bailedorg = order.get("entrustdept") == null?0:order.getDynamicObject("entrustdept").getLong("id");
            DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntrys) {
                DynamicObject material = orderEntry.getDynamicObject("materielmasterid");
                //物料为空，不处理
                if (material == null) {
                    continue;
                }
                //多计量关联的基本计量单位
                this.coverMultiUnit(orderEntry, materialsMap, this.cacheMap);

                masterIdSet.add(material.getLong("id"));

                orgMaterialIdMap.computeIfAbsent(orgid, k -> new HashSet<>(10)).add(material.getPkValue());

                // The source entry seq field is read as the schedule plan id. Null gives 0, and a
                // non-numeric string makes Long.parseLong throw NumberFormatException, which stops
                // the conversion.
                long schedulePlanId = orderEntry.get("sourceentryseq") == null?0:Long.parseLong(orderEntry.getString("sourceentryseq"));
                schedulePlanIds.add(schedulePlanId);
            }
            if(entity !=null) {
                // Called once per bill with that bill's org and entrusted dept; the returned map
                // is keyed by material master id.
                Map<Long, Map<String, Object>> mtfMessage = getMtfMessage(orgid, masterIdSet, bailedorg);
                setDefaultValue(entity, mtfMessage);
            }
        }
        // Runs after the loop so that a single schedule-plan query covers every collected id.
        setVersionValue(entitys,schedulePlanIds);
    }

    /**
     * The untyped service result is cast to a map keyed by material master id. Its inner maps hold
     * inwarorg, inwarehouse, inwarelocation and planscope, which setDefaultValue reads.
     */
    private Map<Long, Map<String, Object>> getMtfMessage(Long orgid, Set<Long> masterIdSet, Long bailedorg) {
        return (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("bd", "mpdm",
                "IPlanScopeHelperService", "getMaterialInwareInfo",  new Object[]{orgid, bailedorg, masterIdSet});
    }



    /**
     * 获取物料编码的基本单位和辅助单位
     */
    protected Map<Object, DynamicObject> getMaterials( ExtendedDataEntity[] entitys,String entryName) {
        Set<Long> materialIdSet = new HashSet<>(16);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryName);
            DynamicObject materialInfo , material;
            for (DynamicObject entry : entrys) {
                materialInfo = entry.getDynamicObject("material");
                if (materialInfo == null) {
                    continue;
                }
                material = materialInfo.getDynamicObject("masterid");
                if (material == null) {
                    continue;
                }
                // Entries without a material or without its master are skipped; ids are collected
                // as Long parsed from the master's primary key string.
                materialIdSet.add(Long.valueOf(material.getPkValue().toString()));
            }
        }
        // The result is keyed by material primary key and carries only id, auxptyunit and
        // unitconvertdir, the fields coverMultiUnit reads.
        return BusinessDataServiceHelper.loadFromCache("bd_material", "id,auxptyunit,unitconvertdir",
                new QFilter[]{new QFilter("id", "in", materialIdSet)});
    }


    /**
     * Copies the service's inbound defaults onto each entry whose material master id appears in
     * mtfMessage. Entries with no match keep their mapped values, and bills without an org are
     * left untouched.
     */
    private void setDefaultValue(ExtendedDataEntity entity, Map<Long, Map<String, Object>> mtfMessage) {
        DynamicObject obj = entity.getDataEntity();
        // 组织id
        DynamicObject bizOrg = obj.getDynamicObject("org");
        if (bizOrg != null) {
            // 获取下达行
            DynamicObjectCollection treeentryentity = obj.getDynamicObjectCollection("treeentryentity");
            if (treeentryentity != null && !treeentryentity.isEmpty()) {
                for (DynamicObject entry : treeentryentity) {
                    DynamicObject material = entry.getDynamicObject("material");
                    if (material != null) {
                        DynamicObject masterid = material.getDynamicObject("masterid");
                        long id = masterid.getLong("id");
                        Map<String, Object> map = mtfMessage.get(id);
                        if (map != null) {
                            entry.set("inwardept_id", map.get("inwarorg"));
                            entry.set("warehouse_id", map.get("inwarehouse"));
                            entry.set("location_id", map.get("inwarelocation"));
                            entry.set("planscope_id", map.get("planscope"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 关联多计量单位，生产订单分录数据转换
     */
    protected void coverMultiUnit(DynamicObject entityEntry, Map<Object, DynamicObject> materialsMap,Map<String, String> cacheMap) {
        //物料
        DynamicObject materialInfo = entityEntry.getDynamicObject("material");
        if (materialInfo == null) {
            return;
        }
        DynamicObject material = materialInfo.getDynamicObject("masterid");
        //生产计量单位
        DynamicObject materialUnit = materialInfo.getDynamicObject("mftunit");
        if(materialUnit == null){
            return;
        }
        // The material's production unit replaces the entry unit, even when the quantity steps
        // below return early.
        entityEntry.set("unit",materialUnit);


        //基本计量单位(多计量单位取关联的主计量单位）
        DynamicObject baseunit = entityEntry.getDynamicObject("baseunit");
        //基本计量单位数量
        BigDecimal baseqty = entityEntry.getBigDecimal("baseqty");
        // With no base unit or a zero base quantity there is nothing to convert, so qty, planqty
        // and auxptyqty keep their mapped values.
        if (baseunit == null || BigDecimal.ZERO.compareTo(baseqty)==0) {
            return;
        }
        Object materialId=material.getPkValue();
        // Replaces the master with the loaded bd_material row so that unitconvertdir is available
        // below; the key is the master's primary key, matching how getMaterials built the map.
        material=materialsMap.get(materialId);
        //生产计量单位和关联的主/基本单位关系
        BigDecimal unit2ndRate = BillUnitAndQtytHelper.getUnitRateConv( (Long)material.getPkValue(), (Long)materialUnit.getPkValue(),(Long)baseunit.getPkValue(), cacheMap);
        // The rate converts from production unit to base unit; a missing or zero rate stops here
        // instead of dividing by zero.
        if (unit2ndRate == null || BigDecimal.ZERO.compareTo(unit2ndRate)==0) {
            return;
        }
        BigDecimal qtyUnit2nd = BigDecimal.ZERO;
        if (baseqty != null && baseqty.compareTo(BigDecimal.ZERO)!=0) {
            // qty is baseqty divided by the rate, scaled to the production unit's precision and
            // rounded as its precisionaccount specifies. For example, baseqty 100, rate 12 and
            // precision 2 give 8.33 when rounding down or half up, and 8.34 when rounding up.
            qtyUnit2nd = baseqty.divide(unit2ndRate,  materialUnit.getInt("precision"), PrecisionAccountEnum.getEnumByVal(materialUnit.getInt("precisionaccount")));
        }
        entityEntry.set("qty",qtyUnit2nd);
        entityEntry.set("planqty",qtyUnit2nd);

        //处理辅助单位
        DynamicObject auxptyunit = entityEntry.getDynamicObject("auxptyunit");
        // The conversion direction comes from the loaded bd_material row, not from the entry.
        String unitconvertdir=material.getString("unitconvertdir");
        //如果存在基本计量单位到辅助单位的换算率
        if (auxptyunit != null && ("A".equals(unitconvertdir) || "C".equals(unitconvertdir))) {
            // The aux quantity is base quantity divided by the aux-to-base rate, at the aux unit's
            // precision. If that rate is missing or zero, auxptyqty is written as 0 rather than
            // left alone.
            BigDecimal auxptyRate = BillUnitAndQtytHelper.getUnitRateConv(  (Long)material.getPkValue(),(Long)auxptyunit.getPkValue(),(Long)baseunit.getPkValue(), cacheMap);
            //辅助计量单位的数量
            BigDecimal auxptyqty = BigDecimal.ZERO;
            if (baseqty != null && baseqty.compareTo(BigDecimal.ZERO)!=0 && auxptyRate != null && auxptyRate.compareTo(BigDecimal.ZERO)!=0) {
                auxptyqty = baseqty.divide(auxptyRate, auxptyunit.getInt("precision"), PrecisionAccountEnum.getEnumByVal(auxptyunit.getInt("precisionaccount")));
            }
            entityEntry.set("auxptyqty",auxptyqty);
        }

    }

    /*
    * @description: SP可能按天合并下达；
    *               该情况下，要取最小时间为计划开始时间，取最大时间为计划完成时间。
    */
    private void setVersionValue(ExtendedDataEntity[] entitys, Set<Long> schedulePlanIds) {
        // No bills means no query is run.
        if(entitys.length<1){
            return;
        }
        logger.info("ScheduleplanToOrderConvertOp setVersionValue begin ");
        // Closing the Algo context at the end of the block releases the datasets created inside
        // it.
        try (AlgoContext context = Algo.newContext()) {
            QFilter qf =new QFilter("id","in",schedulePlanIds);
            DataSet scheduleplanDataset = QueryServiceHelper.queryDataSet(this.getClass().getName()+"setVersionValue","mps_scheduleplan",
                    "id,entryentity.ontime,entryentity.instocktime,sheduledate",qf.toArray(),null);
            if(scheduleplanDataset == null){
                return;
            }
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject obj = entity.getDataEntity();
            // 获取下达行
            DynamicObjectCollection treeentryentity = obj.getDynamicObjectCollection("treeentryentity");
            if (treeentryentity != null && !treeentryentity.isEmpty()) {
                for (DynamicObject entry : treeentryentity) {
                    // Grouping by id and sheduledate yields the earliest entry ontime and the
                    // latest instocktime for each plan and date. For example, plan entries
                    // starting on days 3 and 1 and finishing on days 4 and 6 give ontime day 1 and
                    // instocktime day 6. copy() lets the queried dataset be grouped again for the
                    // next entry.
                    DataSet finish = scheduleplanDataset.copy().groupBy(new String[]{"id","sheduledate"})
                            .min("entryentity.ontime")
                            .max("entryentity.instocktime")
                            .finish();
                    // Parsed the same way as in afterFieldMapping, so the id matches one that was
                    // queried.
                    long schedulePlanId = entry.get("sourceentryseq") == null?0:Long.parseLong(entry.getString("sourceentryseq"));
                    DataSet filter = finish.filter("id = "+schedulePlanId);
                    // Only the first matching row is used; an entry whose plan is not found keeps
                    // its mapped begin and end times.
                    if(filter.hasNext()){
                        Row row = filter.next();
                        Object ontime = row.get("entryentity.ontime");
                        // When an aggregated time is null, the plan's sheduledate is used instead,
                        // for the begin time and the end time alike.
                        if(ontime != null) {
                            entry.set("planbegintime",ontime);
                        }else{
                            entry.set("planbegintime",row.get("sheduledate"));
                        }
                        ontime = row.get("entryentity.instocktime");
                        if(ontime != null) {
                            entry.set("planendtime",ontime);
                        }else{
                            entry.set("planendtime",row.get("sheduledate"));
                        }

                    }
                }
            }

        }
        }
        logger.info("ScheduleplanToOrderConvertOp setVersionValue and ");
    }
}
