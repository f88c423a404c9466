/*
 * Splits a script into statements at semicolons, one character at a time. A semicolon inside
 * braces does not end a statement. Tab, CR and LF characters are dropped, and each non-empty
 * statement is trimmed and stored in exprs. Each parse call clears the list first.
 */
package kd.epm.eb.business.expr.parse;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.expr.ParseException;

/**
 * 脚本转到表达式
 * 
 */
public final class Parse2Expr {
	private String script = null;

	private int point = 0;

	private int length = 0;

	/**
	 * Holds the current character; '\0' marks the end of the text, and a new instance given a null
	 * or blank script starts there, so exprs stays empty.
	 */
	private char look;

	private List<String> exprs = new ArrayList<String>();

	public List<String> getExprs() {
		return exprs;
	}

	public void parse(String script) throws ParseException {
		init(script);
		while (look != '\0') {
			// 读取表达式 以分号为结束符
			readScript();
			// Skips the semicolon that ended the statement just read.
			getChar();
		}
	}

	private void init(String script) {
		exprs.clear();
		if (script != null && script.trim().length() > 0) {
			this.script = script.trim();
			this.point = 0;
			this.length = this.script.length();
		}
		getChar();
	}

	private void getChar() {
		if (this.point == this.length) {
			this.look = (char) 0;
			return;
		}
		this.look = script.charAt(this.point++);
	}

	private void readScript() {
		StringBuilder script = new StringBuilder();
		// 可能是个展开语句，这时不能通过分号确定结尾
		int count = 0;
		// count tracks brace depth, so 'a=1;b={x;y};' yields 'a=1' and 'b={x;y}'.
		while (!isSemicolon(look) || count != 0) {
			if (look == '\0') {
				break;
			}
			if (!isOther(look)) {
				if (look == '{') {
					count++;
				}
				if (look == '}') {
					count--;
				}
				script.append(look);
			}
			getChar();

		}
		if (script.length() > 0) {
			exprs.add(script.toString().trim());
		}
	}

	private boolean isSemicolon(char c) {
		return (';' == c);
	}

	private boolean isOther(char c) {
		return ('\t' == c || '\r' == c || '\n' == c);
	}
}
