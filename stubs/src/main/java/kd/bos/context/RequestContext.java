/*
 * Stand-in for the platform's request context kd.bos.context.RequestContext, loaded by name: the
 * tenant and account ids come from the system properties tenantId and accountId.
 */
package kd.bos.context;

public class RequestContext {

    public static RequestContext getOrCreate() {
        return new RequestContext();
    }

    public String getTenantId() {
        return System.getProperty("tenantId", "");
    }

    public String getAccountId() {
        return System.getProperty("accountId", "");
    }
}
