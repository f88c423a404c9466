// Stand-in for the host platform: runs a job from a form. The job's task runs at once in this JVM (see
// kd.bos.stub.Scheduler); when it ends, the close callback hears {"taskinfo": the task as JSON, its fed-back data
// under "data"}, as when the host's progress form closes.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.stub.JobForms;

public class JobForm {
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobForms.dispatch(jobFormInfo, view);
    }
}
