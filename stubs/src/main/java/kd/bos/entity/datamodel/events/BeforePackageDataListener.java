// Stand-in for the host platform: hears a page of a list about to be shown.
package kd.bos.entity.datamodel.events;

public interface BeforePackageDataListener {
    void beforePackageData(BeforePackageDataEvent e);
}
