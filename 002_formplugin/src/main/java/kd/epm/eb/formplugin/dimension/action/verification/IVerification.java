/*
 * Contract with one method returning the verification outcome as a boolean.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

public interface IVerification {

    boolean verification();

}
