/*
 * Immutable value holding a has-reference flag and its message, with PASS_RESULT as the shared
 * no-reference result and merge to combine two results.
 */
package kd.epm.eb.business.quote;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * 成员引用检查的结果：是否存在引用，以及给用户看的引用说明。
 */
public class QuoteCheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 没有引用，检查通过
     */
    public static final QuoteCheckResult PASS_RESULT = new QuoteCheckResult(false, "");

    private final boolean hasQuote;

    private final String msg;

    public QuoteCheckResult(boolean hasQuote, String msg) {
        this.hasQuote = hasQuote;
        this.msg = msg;
    }

    public boolean isHasQuote() {
        return hasQuote;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * 合并两次检查：任一方有引用即有引用，说明按先后拼接。
     */
    public QuoteCheckResult merge(QuoteCheckResult other) {
        // A result without a reference is dropped from the merge, and if neither has one this is
        // returned unchanged. When both have references and messages, say "A" and "B", the merged
        // message is "A" and "B" joined by a CRLF line break. An empty message on either side is
        // not joined.
        if (other == null || !other.isHasQuote()) {
            return this;
        }
        if (!this.hasQuote) {
            return other;
        }
        String merged = StringUtils.isEmpty(msg) ? other.getMsg()
                : (StringUtils.isEmpty(other.getMsg()) ? msg : msg + "\r\n" + other.getMsg());
        return new QuoteCheckResult(true, merged);
    }
}
