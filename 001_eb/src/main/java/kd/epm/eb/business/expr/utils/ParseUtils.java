/*
 * Character helpers for the expression parser. They cover converting full-width characters to
 * half-width, classifying operators, letters and digits, and detecting whitespace.
 */
package kd.epm.eb.business.expr.utils;

import kd.epm.eb.common.constant.ExprConstants;

/**
 * @Title ParseUtils
 * @Description 解析辅助类
 */
public class ParseUtils {

    /**
     * A null input is returned as is. Otherwise each character is converted independently through
     * toDBC, so the output always has the same length as the input.
     */
    public String qj2bj(String src) {
        if (src == null) {
            return src;
        }
        StringBuilder buf = new StringBuilder(src.length());
        char[] ca = src.toCharArray();
        for (int i = 0, len = ca.length; i < len; i++) {
            buf.append(toDBC(ca[i]));
        }
        return buf.toString();
    }

    /**
     * The full-width space becomes an ASCII space. Characters from 65281 to 65374 are shifted by
     * the fixed offset. Any other character is returned unchanged.
     */
    public char toDBC(char c) {
        char _char = c;
        if (_char == 12288) { // 全角空格
            _char = ' ';
        } else if (_char > 65280 && _char < 65375) { // 其他字符半角(33-126)与全角(65281-65374)的对应关系是：均相差65248
            // Example: full-width 'Ａ' (65313) minus 65248 gives 65, which is 'A'.
            _char = (char) (_char - 65248);
        } else {
            switch (_char) {
                case 0xFF0b:
                    _char = '+';
                    break;
                case 0xFF0d:
                    _char = '-';
                    break;
                case 0xFF0a:
                    _char = '*';
                    break;
                case 0xFF0f:
                    _char = '/';
                    break;
                case 0xFF08:
                    _char = '(';
                    break;
                case 0xFF09:
                    _char = ')';
                    break;
                case 0xFF3b:
                    _char = '[';
                    break;
                case 0xFF3d:
                    _char = ']';
                    break;
                case 0xFF05:
                    _char = '%';
                    break;
                case 0xFF3f:
                    _char = '_';
                    break;
                case 0xFF1d:
                    _char = '=';
                    break;
                case 0xFF1e:
                    _char = '>';
                    break;
                case 0xFF1a:
                    _char = ':';
                    break;
                case 0xFF0c:
                    _char = ',';
                    break;
                case 0xFF5c:
                    _char = '|';
                    break;
                case 0xFF5d:
                    _char = '}';
                    break;
                case 0xFF5b:
                    _char = '{';
                    break;
                case 0xFF06:
                    _char = '&';
                    break;
                case 0xFF20:
                    _char = '@';
                    break;
                case 0xFF1c:
                    _char = '<';
                    break;
                case 0xFF1b:
                    _char = ';';
                    break;
                case 0xFF0e:
                    _char = '.';
                    break;
                default:
                    break;
            }
        }
        return _char;
    }

    /**
     * Performs a linear scan of the operator characters from ExprConstants, comparing exact char
     * values.
     */
    public boolean isOperation(char c) {
        for (char tmpChar : ExprConstants.getOperations()) {
            if (tmpChar == c) {
                return true;
            }
        }
        return false;
    }

    private boolean IsAlpha(char c) {
        return Character.isLetter(c);
    }

    public boolean isDigit(char c) {
        return Character.isDigit(c);
    }

    /**
     * Uses the Unicode-aware Character checks, so non-ASCII letters and digits also count.
     */
    public boolean isAlphanumeric(char c) {
        return IsAlpha(c) || isDigit(c);
    }

    /**
     * Only these four ASCII characters count as whitespace, so a full-width space qualifies only
     * after it has passed through toDBC.
     */
    public boolean IsWhite(char c) {
        return ((c == ' ') || (c == '\t') || (c == '\r') || (c == '\n'));
    }
}
