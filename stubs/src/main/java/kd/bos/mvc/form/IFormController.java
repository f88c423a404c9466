// Stand-in for the host platform: a view's controller: loads its data and runs its plugins' opening events.
package kd.bos.mvc.form;

public interface IFormController {
    void loadData();
}
