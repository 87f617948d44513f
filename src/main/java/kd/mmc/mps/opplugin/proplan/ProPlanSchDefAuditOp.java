/*
 * Keeps the default flag of production plan scheme settings in step with audit and unaudit. On
 * audit, a bill becomes the default only when no stored scheme of its creating org is already
 * default, and only the first such bill per org in the batch is marked. On unaudit, the auditor
 * and audit time are cleared and the default flag is turned off.
 */
package kd.mmc.mps.opplugin.proplan;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * description: 生产计划方案设置审核、反审核事件
 */
public class ProPlanSchDefAuditOp extends AbstractOperationServicePlugIn{

	
	 /**
	  * Adds the fields that beforeExecuteOperationTransaction reads and writes to the properties
	  * loaded on the operation's data entities.
	  */
	 @Override
	    public void onPreparePropertys(PreparePropertysEventArgs preparepropertyseventargs) {
		 preparepropertyseventargs.getFieldKeys().add("createorg");
		 preparepropertyseventargs.getFieldKeys().add("isdefaultsche");
		 preparepropertyseventargs.getFieldKeys().add("enable");
	    preparepropertyseventargs.getFieldKeys().add("org");
	    preparepropertyseventargs.getFieldKeys().add("auditor");
	    preparepropertyseventargs.getFieldKeys().add("auditortime");
	    }
	
	
	 /**
     * 操作执行之前事件
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operate = e.getOperationKey();
        if ("audit".equals(operate)) {
        	// The orgs whose default was set in this call, so at most one bill per org is marked
        	// default.
        	Set<Object> defaultOrgs = new HashSet<>(16);
            for (DynamicObject obj : e.getDataEntities()) {
            	//取当前生产计划方案的创建组织
            	DynamicObject createorg = obj.getDynamicObject("createorg");
            	//过滤当前创建组织
            	QFilter filter = new QFilter("createorg.id", "=", createorg.getPkValue());
            	//查找是否存在默认
            	filter.and(new QFilter("isdefaultsche", "=", "1"));
            	//获取生产计划方案数据
            	Map<Object, DynamicObject> proplanschdefs = BusinessDataServiceHelper.loadFromCache("mps_proplanschdef", "masterid,number, name,createorg,enable", new QFilter[] { filter });
            	// Because && short-circuits, the add runs only when no stored default exists. It
            	// returns false for an org already marked earlier in this batch. For example,
            	// bills A and B of org X with no stored default: A is marked and B is not.
            	if(proplanschdefs.size() <= 0 && defaultOrgs.add(createorg.getPkValue())){
            		obj.set("isdefaultsche", "1");
            	}
            }
        } else if("unaudit".equals(operate)){
        	 for (DynamicObject obj : e.getDataEntities()) {
        		 //取消审核，清空审核人和审核时间信息,设置默认否
        		 obj.set("auditor", null);
        		 obj.set("auditortime", null);
        		 // A null flag counts as not default, so the bill's flag is left unchanged.
        		 Boolean isdefaultsche = obj.getBoolean("isdefaultsche");
        		 if(isdefaultsche != null && isdefaultsche){
        			 obj.set("isdefaultsche", "0");
        		 }
        	 }
        }
    }
}
