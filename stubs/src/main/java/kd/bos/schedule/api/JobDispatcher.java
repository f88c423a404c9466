// Stand-in for the host platform: the scheduler's service (found as "JobDispatcher" through ServiceFactory).
package kd.bos.schedule.api;

public interface JobDispatcher {
    /** Records the job and answers its id. */
    String createJob(JobInfo jobInfo);

    /** Records the plan and arranges its runs; answers its id. */
    String createPlan(PlanInfo planInfo);
}
