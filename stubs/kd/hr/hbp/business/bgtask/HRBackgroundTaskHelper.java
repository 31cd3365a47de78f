/*
 * Stand-in for the HR shared module's background task service: it runs a task (a CommonBizTask
 * class) as a background task of the host (kd.bos.host.Background) with a new task id, and records the progress each
 * task reports, for the user's task list (and the tests) to read.
 */
package kd.hr.hbp.business.bgtask;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.context.RequestContext;
import kd.bos.host.Background;

public class HRBackgroundTaskHelper {
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    /** A progress report: the task, its percentage and its description. */
    public record Feedback(String taskId, int progress, String desc) {
    }

    private final List<Feedback> feedbacks = new CopyOnWriteArrayList<>();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    /** Starts a task of the class in the background with the parameters; returns its task id. */
    public String dispatch(String taskClassName, Map<String, Object> params) {
        CommonBizTask task;
        try {
            task = (CommonBizTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create task " + taskClassName, e);
        }
        task.taskId = UUID.randomUUID().toString();
        Background.run(() -> task.execute(RequestContext.get(), params));
        return task.taskId;
    }

    public void feedbackProgress(String taskId, int progress, String desc, Map<String, Object> params) {
        feedbacks.add(new Feedback(taskId, progress, desc));
    }

    /** The reports so far, oldest first. */
    public List<Feedback> getFeedbacks() {
        return feedbacks;
    }
}
