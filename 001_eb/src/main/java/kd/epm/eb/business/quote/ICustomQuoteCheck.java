/*
 * Contract for a custom reference check: from a CheckQuote and Long-keyed ID sets it returns
 * nested maps of Long, then Integer, to Long ID sets.
 */
package kd.epm.eb.business.quote;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface ICustomQuoteCheck {

	/**
	 * 返回引用单据Id|成员ID|成员类型
	 */
	Map<Long, Map<Integer, Set<Long>>> getResourceMap(@NotNull CheckQuote checkQuote, @NotNull Map<Long,Set<Long>> memberIdsMap);

}
