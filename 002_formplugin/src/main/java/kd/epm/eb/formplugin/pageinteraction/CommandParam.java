/*
 * Carries one message between interacting pages: the sender and receiver form ids, an operation
 * name and an argument list. Its flags choose how MainPage.dispatchMsg delivers it. With no flag
 * set, the receiver's dealMsg gets the whole object; with isModule or reFlect set, the method
 * named by operation is called by reflection.
 */
package kd.epm.eb.formplugin.pageinteraction;

import java.util.Arrays;
import java.util.List;

public class CommandParam {

    private String operation;
    private List<Object> param;
    private String sender;
    private String receiver;

    public CommandParam(String sender,
        String receiver,
        String operation,
        Object... param){
        this.operation=operation;
        // The varargs become a fixed-size list, so dispatch reads arguments by position; in module
        // mode, positions 0 and 1 name the page and control, and position 2 is the single method
        // argument.
        this.param= Arrays.asList(param);
        this.sender=sender;
        this.receiver=receiver;
    }


    public String getOperation() {
        return operation;
    }

    public List<Object> getParam() {
        return param;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getSender() {
        return sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }
    public void setOperation(String operation) {
        this.operation = operation;
    }
    public void setParam(List<Object> param) {
        this.param = param;
    }


    /**
     * When set, delivery first checks the listener register and then makes a one-argument
     * reflective call.
     */
    private boolean isModule;

    public void setModule(boolean module) {
        isModule = module;
    }

    public boolean isModule() {
        return isModule;
    }

    /**
     * When set, the operation is called by reflection with all arguments, and parameter types are
     * matched to the arguments' runtime classes.
     */
    private boolean reFlect;

    public void setReFlect(boolean reFlect) {
        this.reFlect = reFlect;
    }

    public boolean isReFlect() {
        return reFlect;
    }

    private boolean asMainPage;

    public boolean isAsMainPage() {
        return asMainPage;
    }

    public void setAsMainPage(boolean asMainPage) {
        this.asMainPage = asMainPage;
    }
}
