// Stand-in for the host platform: the request's user, org and tenant (one user, set by the launcher).
package kd.bos.context;

public class RequestContext {
    /**
     * One context for all threads, where the host keeps one per thread.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private String userId = "1001";
    private String userName = "administrator";
    private long orgId = 100000L;
    private String tenantId = "ebtenant";
    private String accountId = "ebaccount";
    private String traceId = "";
    private String loginIP = "127.0.0.1";
    private String queryString = "";

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    /**
     * Ignores the argument and answers the shared context; the host copies it and sets it as the
     * current thread's.
     */
    public static RequestContext copyAndSet(RequestContext context) {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    /** The query string of the request's url (the launcher sends none unless set). */
    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }
}
