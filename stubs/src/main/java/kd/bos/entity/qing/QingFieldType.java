// Stand-in for the host platform: the type of a field of an analysis data source, and its number.
package kd.bos.entity.qing;

public enum QingFieldType {
    String(1), Number(2), Date(3);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
