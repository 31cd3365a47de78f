/*
 * Stand-in for the platform's request context: the signed-in user of this run (user 1 unless the
 * host signs in another), the org
 * the user works in (none until one is set) and the language. One context serves every thread of
 * the run, so a background task that takes over the caller's context has it already.
 */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    /** Makes the context current on this thread: it is already. */
    public static RequestContext copyAndSet(RequestContext context) {
        return context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** Another user signs in (the host's way to act as a second user). */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}
