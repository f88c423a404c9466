// Stand-in for the host platform: hands the request context to pool threads (one context per JVM here).
package kd.bos.context;

public class RequestContextCreator {
    public static RequestContext createForThreadPool() {
        return RequestContext.get();
    }

    public static void restoreForThreadPool(RequestContext context) {
        RequestContext.copyAndSet(context);
    }
}
