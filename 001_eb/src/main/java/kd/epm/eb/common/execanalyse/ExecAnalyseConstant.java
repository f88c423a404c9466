/*
 * Holds shared execution-analysis constants. The set of clickable preset columns is wrapped as
 * unmodifiable, so any attempt to add or remove columns throws UnsupportedOperationException.
 */
package kd.epm.eb.common.execanalyse;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public final class ExecAnalyseConstant {
    /** 可点击联查执行记录的预置列：实际数、占用数、执行数。 */
    public static final Set<AnalysePreColType> canClickRows = Collections.unmodifiableSet(
            EnumSet.of(AnalysePreColType.ACTUAL, AnalysePreColType.OCCUPY, AnalysePreColType.EXECUTE));
}
