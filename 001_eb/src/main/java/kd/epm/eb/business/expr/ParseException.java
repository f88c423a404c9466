/*
 * Business exception that only carries a message, passing it to KDBizException unchanged.
 */
package kd.epm.eb.business.expr;

import kd.bos.exception.KDBizException;

public class ParseException extends KDBizException {

    private static final long serialVersionUID = 1581837328316853867L;

    public ParseException(String message) {
        super(message);
    }
}
