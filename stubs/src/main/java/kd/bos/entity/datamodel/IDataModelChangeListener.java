// Stand-in for the host platform: the listener of a data model's field changes.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {
    default void beforePropertyChanged(PropertyChangedArgs e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }
}
