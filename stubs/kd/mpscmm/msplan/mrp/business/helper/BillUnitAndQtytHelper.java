// Stand-in for another app's unit conversion helper: rates from the stored bd_measureunitconv records.
package kd.mpscmm.msplan.mrp.business.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillUnitAndQtytHelper {
    /** How many desUnit make one unit, for the material; null when no conversion is stored. */
    public static BigDecimal getUnitRateConv(Long materialId, Long unitId, Long desUnitId, Map<String, String> cache) {
        if (unitId.equals(desUnitId)) {
            return BigDecimal.ONE;
        }
        String key = materialId + "_" + unitId + "_" + desUnitId;
        if (!cache.containsKey(key)) {
            QFilter filter = new QFilter("unit", "in", Arrays.asList(unitId, desUnitId)).and("desunit", "in", Arrays.asList(unitId, desUnitId));
            BigDecimal rate = null;
            int rank = 0;
            for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "material,unit,desunit,rate", filter.toArray())) {
                long material = conv.getLong("material");
                if ((material != 0 && material != materialId) || conv.getBigDecimal("rate").signum() == 0) {
                    continue;
                }
                boolean forward = conv.getLong("unit") == unitId;
                int convRank = (material != 0 ? 2 : 0) + (forward ? 1 : 0);
                if (rate == null || convRank > rank) {
                    rate = forward ? conv.getBigDecimal("rate") : BigDecimal.ONE.divide(conv.getBigDecimal("rate"), MathContext.DECIMAL64);
                    rank = convRank;
                }
            }
            cache.put(key, rate == null ? null : rate.toPlainString());
        }
        return cache.get(key) == null ? null : new BigDecimal(cache.get(key));
    }
}
