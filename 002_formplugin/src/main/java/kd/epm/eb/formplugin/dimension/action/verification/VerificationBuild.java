/*
 * Picks the member verifier for a dimension manager view by comparing the dimension's number with
 * the numbers of system dimensions in SysDimensionEnum, and builds it with the same five
 * arguments. The checks run top to bottom and the first equal number wins. A custom dimension, or
 * any number that matches none of them, gets DefaultVerification.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

public class VerificationBuild {
    public static IVerification of(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {

        // The comparison is exact and case-sensitive, since each test calls equals on the enum's
        // number with this string; a null number equals none of them and ends at the default.
        String dimensionNumber = dimInfo.getDimension().getNumber();
        if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
            return new EntityVerification(dimInfo, action, plugin, view, pageCache);
        } else if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            return new AccountVerification(dimInfo, action, plugin, view, pageCache);
        } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumber)) {
            return new BgPeriodVerification(dimInfo, action, plugin, view, pageCache);
        } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber)) {
            return new AuditTrialVerification(dimInfo, action, plugin, view, pageCache);
        } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimensionNumber)) {
            return new ChangeTypeVerification(dimInfo, action, plugin, view, pageCache);
        } else if (SysDimensionEnum.Currency.getNumber().equals(dimensionNumber)) {
            return new CurrencyVerification(dimInfo, action, plugin, view, pageCache);
        } else if (SysDimensionEnum.DataType.getNumber().equals(dimensionNumber)) {
            return new DataTypeVerification(dimInfo, action, plugin, view, pageCache);
        } else if (SysDimensionEnum.Year.getNumber().equals(dimensionNumber)) {
            return new YearVerification(dimInfo, action, plugin, view, pageCache);
        } else if (SysDimensionEnum.Period.getNumber().equals(dimensionNumber)) {
            return new PeriodVerification(dimInfo, action, plugin, view, pageCache);
        } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber)) {
            return new InternalCompanyVerification(dimInfo, action, plugin, view, pageCache);
        } else if (SysDimensionEnum.Version.getNumber().equals(dimensionNumber)) {
            return new VersionVerification(dimInfo, action, plugin, view, pageCache);
        }

        // Reached for every dimension number not listed above, so giving another system dimension
        // its own rules means adding a branch before this line.
        return new DefaultVerification(dimInfo, action, plugin, view, pageCache);
    }
}
