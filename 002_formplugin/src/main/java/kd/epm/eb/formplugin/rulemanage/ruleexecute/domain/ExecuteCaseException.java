/*
 * Checked exception that carries only a message; because it extends Throwable directly, a catch
 * (Exception) block does not intercept it, so callers must catch or declare it by name.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

public class ExecuteCaseException extends Throwable {
    private static final long serialVersionUID = 8543964039522163291L;

    public ExecuteCaseException(String message) {
        super(message);
    }
}
