// Stand-in for another app's enum of the rounding of a unit's precision.
package kd.mpscmm.common.enums;

import java.math.RoundingMode;

public enum PrecisionAccountEnum {
    ROUND_HALF_UP(1, RoundingMode.HALF_UP),
    ROUND_UP(2, RoundingMode.UP),
    ROUND_DOWN(3, RoundingMode.DOWN);

    private final int value;
    private final RoundingMode roundingMode;

    PrecisionAccountEnum(int value, RoundingMode roundingMode) {
        this.value = value;
        this.roundingMode = roundingMode;
    }

    public static RoundingMode getEnumByVal(int value) {
        for (PrecisionAccountEnum precisionAccount : values()) {
            if (precisionAccount.value == value) {
                return precisionAccount.roundingMode;
            }
        }
        return null;
    }
}
