// Stand-in for the host platform: what the client is doing in this request (its method).
// The launcher's F7 command is a click on the F7 button, so the method is "click" unless set otherwise.
package kd.bos.context;

public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);

    private String opMethod = "click";

    public static OperationContext get() {
        return CURRENT.get();
    }

    public static void set(OperationContext context) {
        CURRENT.set(context == null ? new OperationContext() : context);
    }

    public String getOpMethod() {
        return opMethod;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }

}
