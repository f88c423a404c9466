// Stand-in for the host platform: the listener of a data model's field changes.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {
    default void beforePropertyChanged(PropertyChangedArgs e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void afterAddRow(AfterAddRowEventArgs e) {
    }

    default void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    default void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    default void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
    }

    default void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
    }

    default void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
    }
}
