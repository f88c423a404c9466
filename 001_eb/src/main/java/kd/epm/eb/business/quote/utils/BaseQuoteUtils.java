/*
 * Gives quote helpers one save step: a non-empty MemberQuoteDao list goes to MemberQuoteService in
 * one call, and null or empty sends nothing.
 */
package kd.epm.eb.business.quote.utils;

import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

public class BaseQuoteUtils {
	protected void saveQuote(List<MemberQuoteDao> quotes) {
		if (null != quotes && quotes.size() > 0) {
			DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[] { quotes });
		}
	}
}
