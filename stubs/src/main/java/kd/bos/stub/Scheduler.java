// Stand-in for the host platform: the scheduler. Jobs run their task class in this JVM: a dispatched job at once on
// the caller's thread; a plan's job at the plan's cron times between its start and end, on a timer thread.
package kd.bos.stub;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Keeps jobs, plans and task records in memory for the life of the JVM; createPlan arms one daemon
 * timer that fires each plan by dispatching its job, then arms itself again from one second past
 * that run.
 */
public final class Scheduler implements JobDispatcher {
    private static final Log LOG = LogFactory.getLog(Scheduler.class);
    private static final Scheduler INSTANCE = new Scheduler();

    private final Map<String, JobInfo> jobs = new ConcurrentHashMap<>();
    private final Map<String, PlanInfo> plans = new ConcurrentHashMap<>();
    private final Map<String, TaskInfo> tasks = new ConcurrentHashMap<>();
    private final Map<String, AbstractTask> running = new ConcurrentHashMap<>();
    private ScheduledExecutorService timer;

    private Scheduler() {
    }

    public static Scheduler get() {
        return INSTANCE;
    }

    public String createJob(JobInfo jobInfo) {
        if (jobInfo.getId() == null || jobInfo.getId().isEmpty()) {
            jobInfo.setId(UUID.randomUUID().toString());
        }
        jobs.put(jobInfo.getId(), jobInfo);
        return jobInfo.getId();
    }

    public JobInfo getJob(String jobId) {
        return jobs.get(jobId);
    }

    /** The jobs made so far, as the host's schedule centre lists them. */
    public java.util.Collection<JobInfo> jobs() {
        return jobs.values();
    }

    public String createPlan(PlanInfo planInfo) {
        if (planInfo.getId() == null || planInfo.getId().isEmpty()) {
            planInfo.setId(UUID.randomUUID().toString());
        }
        plans.put(planInfo.getId(), planInfo);
        long from = planInfo.getStartTime() == null ? System.currentTimeMillis() : planInfo.getStartTime().getTimeInMillis();
        scheduleNext(planInfo, Math.max(from, System.currentTimeMillis()));
        return planInfo.getId();
    }

    public PlanInfo getPlan(String planId) {
        return plans.get(planId);
    }

    private synchronized ScheduledExecutorService timer() {
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "schedule-plans");
                t.setDaemon(true);
                return t;
            });
        }
        return timer;
    }

    private void scheduleNext(PlanInfo plan, long from) {
        long end = plan.getEndTime() == null ? Long.MAX_VALUE : plan.getEndTime().getTimeInMillis();
        // The search for the next run stops 400 days past from, or at the plan's end if that comes
        // sooner; with no match in that window the plan is not armed again.
        Date next = Cron.next(plan.getCronExpression(), new Date(from), new Date(Math.min(end, from + 400L * 24 * 3600 * 1000)));
        if (next == null || next.getTime() > end) {
            LOG.info("plan {} ({}): no run left between its start and end", plan.getId(), plan.getCronExpression());
            return;
        }
        long delay = Math.max(0, next.getTime() - System.currentTimeMillis());
        LOG.info("plan {}: job {} runs at {}", plan.getId(), plan.getJobId(), next);
        timer().schedule(() -> {
            JobInfo job = jobs.get(plan.getJobId());
            if (job != null && plans.containsKey(plan.getId())) {
                dispatch(job);
                scheduleNext(plan, next.getTime() + 1000L);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /** Runs the job's task now on this thread; answers the task id. */
    public String dispatch(JobInfo jobInfo) {
        return run(jobInfo).getId();
    }

    public TaskInfo run(JobInfo jobInfo) {
        createJob(jobInfo);
        TaskInfo task = new TaskInfo();
        task.setId(UUID.randomUUID().toString());
        task.setJobId(jobInfo.getId());
        tasks.put(task.getId(), task);
        task.setStatus(TaskInfo.RUNNING);
        task.setStartTime(new Date());
        AbstractTask executor = null;
        try {
            executor = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            executor.setTaskInfo(task);
            running.put(task.getId(), executor);
            Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams();
            executor.execute(RequestContext.get(), params);
            task.setStatus(executor.isStop() ? TaskInfo.ABORTED : TaskInfo.COMPLETED);
            if (!executor.isStop()) {
                task.setProgress(100);
            }
        } catch (Throwable e) {
            LOG.error("task " + jobInfo.getTaskClassname() + " failed", e);
            task.setStatus(TaskInfo.FAILED);
            task.setFailureReason(String.valueOf(e.getMessage()));
        } finally {
            running.remove(task.getId());
            task.setEndTime(new Date());
        }
        return task;
    }

    public TaskInfo getTask(String taskId) {
        return taskId == null ? null : tasks.get(taskId);
    }

    /** Asks a running task to stop (its isStop() turns true). */
    public void stop(String taskId) {
        AbstractTask t = running.get(taskId);
        if (t != null) {
            t.stop();
        }
    }

    /** Quartz-style cron: seconds minutes hours day-of-month month day-of-week [year]; '*', '?', lists, ranges, steps. */
    static final class Cron {
        private Cron() {
        }

        static Date next(String expr, Date from, Date until) {
            if (expr == null || expr.trim().isEmpty()) {
                return from;
            }
            String[] f = expr.trim().split("\\s+");
            if (f.length < 6) {
                throw new IllegalArgumentException("bad cron expression: " + expr);
            }
            Calendar c = Calendar.getInstance();
            c.setTime(from);
            c.set(Calendar.MILLISECOND, 0);
            if (c.getTime().before(from)) {
                c.add(Calendar.SECOND, 1);
            }
            while (!c.getTime().after(until)) {
                if (!match(f[4], c.get(Calendar.MONTH) + 1, 1)) {
                    c.add(Calendar.MONTH, 1);
                    c.set(Calendar.DAY_OF_MONTH, 1);
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                } else if (!match(f[3], c.get(Calendar.DAY_OF_MONTH), 1) || !match(f[5], c.get(Calendar.DAY_OF_WEEK), 1)
                        || f.length > 6 && !match(f[6], c.get(Calendar.YEAR), 1970)) {
                    c.add(Calendar.DAY_OF_MONTH, 1);
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                } else if (!match(f[2], c.get(Calendar.HOUR_OF_DAY), 0)) {
                    c.add(Calendar.HOUR_OF_DAY, 1);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                } else if (!match(f[1], c.get(Calendar.MINUTE), 0)) {
                    c.add(Calendar.MINUTE, 1);
                    c.set(Calendar.SECOND, 0);
                } else if (!match(f[0], c.get(Calendar.SECOND), 0)) {
                    c.add(Calendar.SECOND, 1);
                } else {
                    return c.getTime();
                }
            }
            return null;
        }

        /**
         * Fields are read only as numbers, so names such as MON or JAN and Quartz's L, W and #
         * make Integer.parseInt throw, whereas Quartz accepts them; day-of-month and day-of-week
         * must also both match unless one is * or ?.
         */
        private static boolean match(String field, int value, int low) {
            if ("*".equals(field) || "?".equals(field)) {
                return true;
            }
            for (String part : field.split(",")) {
                int step = 1;
                String range = part;
                int slash = part.indexOf('/');
                if (slash >= 0) {
                    step = Integer.parseInt(part.substring(slash + 1));
                    range = part.substring(0, slash);
                }
                int from;
                int to;
                if ("*".equals(range)) {
                    from = low;
                    to = Integer.MAX_VALUE;
                } else if (range.contains("-")) {
                    from = Integer.parseInt(range.substring(0, range.indexOf('-')));
                    to = Integer.parseInt(range.substring(range.indexOf('-') + 1));
                } else {
                    from = Integer.parseInt(range);
                    to = slash >= 0 ? Integer.MAX_VALUE : from;
                }
                if (value >= from && value <= to && (value - from) % step == 0) {
                    return true;
                }
            }
            return false;
        }
    }
}
