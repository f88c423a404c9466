// Stand-in for the host platform: the type of a data entity, known by its name, with its declared properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    String getAlias();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    Object createInstance();
}
