// Stand-in for the host platform: gives an analysis page the metadata and rows of its data source.
package kd.bos.entity.qing;

public interface IQingDataProvider {
    QingMeta getMeta(String pageId);

    QingData getData(String pageId, int startRow, int limit);
}
