/*
 * Signals a currency conversion failure by wrapping the given message in a platform ErrorCode.
 */
package kd.epm.eb.business.currencyConvert;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * description: 汇率转换异常
 */
public class CurrencyConvertException extends KDException {


    public CurrencyConvertException(String message) {
        super(new ErrorCode("", message));
    }
}
