/*
 * Hooks into import saving, but its validate body is empty, so nothing gets rejected.
 */
package kd.mmc.mps.opplugin.schedule.validator;

import kd.bos.entity.validate.AbstractValidator;

public class MpsScheduleImportSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
    }
}
