/*
 * Stand-in for the HR shared module's background business task: it runs with parameters and
 * reports its progress under its task id.
 */
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class CommonBizTask {
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    protected void feedbackProgress(int progress) {
        HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, progress, null, null);
    }
}
