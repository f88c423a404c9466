/*
 * A checker that never finds a reference: checkQuote returns an empty set and checkQuoteResult
 * returns the shared pass result. This makes it the neutral start of MemberQuote's merge chain.
 */
package kd.epm.eb.business.quote;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class QuoteBaseCheck extends AbstractQuoteCheck {

	@Override
	public Set<Long> checkQuote(@NotNull CheckQuote checkQuote) {
		return Collections.emptySet();
	}

	@Override
	public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote) {
		return QuoteCheckResult.PASS_RESULT;
	}

	public static QuoteBaseCheck get() {
		return new QuoteBaseCheck();
	}
}
