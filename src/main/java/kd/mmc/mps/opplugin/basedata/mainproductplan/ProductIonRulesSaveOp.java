/*
 * Registers the production rule validator for an operation and asks for the header fields plus the
 * fields of both entry levels to be loaded beforehand, so the validator can read them.
 */
package kd.mmc.mps.opplugin.basedata.mainproductplan;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 *
 * mmc-mps 排产规则保存和提交操作插件
 *
 * <p>该类是保存和提交操作的基础操作，用于提供操作中共用的属性，如（number，分录字段等）</p>
 *
 */
public class ProductIonRulesSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("workcenter.number");
        e.getFieldKeys().add("productiontype");
        e.getFieldKeys().add("capacitydefinition.number");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("ctrlstrategy");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("modifytime");

        // The validator reads e_type, e_max, e_group and e_ratio from every e_entryentity row.
        e.getFieldKeys().add("e_entryentity");
        e.getFieldKeys().add("e_entryentity.e_type");
        e.getFieldKeys().add("e_entryentity.e_max");
        e.getFieldKeys().add("e_entryentity.e_group");
        e.getFieldKeys().add("e_entryentity.e_ratio");

        // Sub-entry rows are reached through each e_entryentity row for the s_group, s_type and
        // s_max checks.
        e.getFieldKeys().add("subentryentity");
        e.getFieldKeys().add("subentryentity.s_group");
        e.getFieldKeys().add("subentryentity.s_type");
        e.getFieldKeys().add("subentryentity.s_max");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProductIonRulesSaveValidator());
    }
}
