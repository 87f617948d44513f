/*
 * For each schedule plan being cancelled, the validator checks whether a downstream production
 * order has been released for it. If none has been released and the plan is unlocked, the plan is
 * marked as cancellable. If one has been released, the validator asks the manufacturing-order
 * service to close or void that order entry. On success an unlocked plan is marked cancellable; on
 * failure the service's message becomes a validation error. Every cancellable plan then gets one
 * operation-log row, and all rows are written in a single batch, so validating has side effects.
 */
package kd.mmc.mps.opplugin.schedule.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mmc.mps.business.helper.OperateLogHelper;

/**
 * 取消确认操作校验规则
 * @ClassName  MpsSchedulePlanCancelValidator
 */
public class MpsSchedulePlanCancelValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // Both lists span all entities: plans judged cancellable, and the log rows built from them
        // after the loop.
        List<DynamicObject> updateObjs = new ArrayList<>(16);
        List<Map<String, Object>> fieldsMapList = new ArrayList<>(16);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // A fresh set per entity, so each service call carries only this plan's order entry
            // id.
            Set<Long> manuentryidSet = new HashSet<>(16);
            Map<Long, Map<String, Object>> orderCancelResults= null;
            String downbilltype = dynamicObject.getString("downbilltype");//获取下游单据类型
            Long downstreamentryid = dynamicObject.getLong("downstreamentryid");//获取生产订单分录id
            //当有生产生产订单时才触发
            if("pom_mftorder_BT_S".equals(downbilltype)) {
                // Only plans whose downstream type matches the production-order constant reach
                // here; any other type passes with no error and no log row.
                boolean noOrderReleased = downstreamentryid == null || downstreamentryid == 0L;
                if (noOrderReleased) {
                    //当未下达下游生产订单时
                    if (!dynamicObject.getBoolean("lock")) {
                        //排产计划未加锁时直接取消
                        updateObjs.add(dynamicObject);
                    }
                } else {//否则已下达下游生产订单时
                    manuentryidSet.add(downstreamentryid);
                    //根据分录ID关闭或作废生产订单
                    orderCancelResults = this.closeOrInvalidOrders(manuentryidSet);
                    // Results are keyed by order entry id; if the service returns no entry for
                    // this plan's id, the plan gets neither an error nor a log row.
                    if (orderCancelResults != null) {
                        for (Map.Entry<Long, Map<String, Object>> entry : orderCancelResults.entrySet()) {
                            Long orderEntryID = entry.getKey();
                            if (orderEntryID.equals(downstreamentryid)) {
                                Map<String, Object> orderCancelResult = entry.getValue();
                                // Success counts only when stored as the String "true"; a Boolean
                                // true or a missing value falls into the error branch.
                                String cancelResult = orderCancelResult.get("success") instanceof String ? (String) orderCancelResult.get("success") : null;
                                if ("true".equals(cancelResult)) {
                                    // A locked plan whose order was closed gets no error and no
                                    // log row.
                                    if (!dynamicObject.getBoolean("lock")) {
                                        updateObjs.add(dynamicObject);
                                    }
                                } else {
                                    // A non-String message is passed on as null.
                                    String message = orderCancelResult.get("message") instanceof String ? (String) orderCancelResult.get("message") : null;
                                    addErrorMessage(extendedDataEntity,message);
                                }
                            }
                        }
                    }
                }
            }
        }
        if(!updateObjs.isEmpty()){ 
            for (DynamicObject schedule : updateObjs) {
                Map<String, Object> logMap = new HashMap<>(16);
                StringBuilder message = new StringBuilder();
                // Each description reads prefix, then bill number, then suffix, for example
                // "排产计划单：" + billno + "取消成功。".
                message.append(ResManager.loadKDString("排产计划单：",
                        "MpsSchedulePlanSplitValidator_4", "mmc-mps-opplugin", new Object[0])).append(schedule.getString("billno"))
                        .append(ResManager.loadKDString("取消成功。",
                                "MpsSchedulePlanSplitValidator_7", "mmc-mps-opplugin", new Object[0]));
                logMap.put("createorg", schedule.getLong("org_id"));
                logMap.put("operateentity", "mps_scheduleplan");
                logMap.put("operatenum", "cancel");
                logMap.put("operatename", ResManager.loadKDString("取消",
                                "MpsSchedulePlanSplitValidator_8", "mmc-mps-opplugin", new Object[0]));
                logMap.put("operatedesc", message.toString());
                logMap.put("opentityid", schedule.getLong("id"));
                fieldsMapList.add(logMap);
            }
            // Runs only when at least one plan qualified.
            OperateLogHelper.genOperateLog(fieldsMapList);
        }
    }
    //调用接口
   private Map<Long, Map<String, Object>> closeOrInvalidOrders(Set<Long> manuentryidSet){
       // The remote result is cast without checking to a map from order entry id to result fields
       // ("success", "message").
       return (Map)DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMftOrderService",
                       "closeOrInvalidOrderByOrderEntryId", new Object[]{manuentryidSet,"pom_mftorder"});
   }

}
