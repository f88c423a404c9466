// Stand-in for the host platform: hears the cells of a list about to be shown (it may format their values).
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
