/*
 * Collects validation messages, one per CRLF-terminated line, together with the row index each
 * message refers to.
 */
package kd.epm.eb.formplugin.mapping;

import java.util.ArrayList;
import java.util.List;

class CheckResult {

    public StringBuilder validateStr = new StringBuilder();

    public List<Integer> rowIndexes = new ArrayList<>();

    public void append(String message, int rowIndex) {
        validateStr.append(message).append("\r\n");
        rowIndexes.add(rowIndex);
    }

}
