package kd.epm.eb.business.qinganalysis.processor;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.qinganalysis.model.DataCell;
import kd.epm.eb.common.cache.impl.Member;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Implementations turn member combinations into cells and consume them row by row.
 */
public interface IQingAnalysisDSProcessor {
    /**
     * 处理单元格数据，按行组装后输出
     *
     * @param batchRowData 单元格数据
     * @param batchRow 本批次行数
     */
    void process(List<DataCell> batchRowData, int batchRow);

    /**
     * 构建返回的维度（文本字段）数据
     *
     * @param memberMap 文本维度对应的成员信息
     * @param pageMemRowKeyList 用于收集本页每行的rowKey
     * @param pageMemNumberMap 用于收集本页按维度分组的成员编码
     * @param startRow 要展示的成员的起始行索引
     * @param limit 要展示的成员的数量
     * @return 列数以及构建的单元格数据
     */
    Pair<Integer, List<DataCell>> buildTextFieldCell(Map<String, List<Member>> memberMap,
                                                     List<String> pageMemRowKeyList,
                                                     Map<String, Set<String>> pageMemNumberMap,
                                                     int startRow, int limit);
}
