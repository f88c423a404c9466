// Stand-in for the host platform: options of the data entity serializer.
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
    private boolean includeComplexProperty;
    private boolean includeCollectionProperty = true;

    public boolean isIncludeComplexProperty() {
        return includeComplexProperty;
    }

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }

    public boolean isIncludeCollectionProperty() {
        return includeCollectionProperty;
    }

    public void setIncludeCollectionProperty(boolean includeCollectionProperty) {
        this.includeCollectionProperty = includeCollectionProperty;
    }
}
