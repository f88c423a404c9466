/*
 * Splits one OLAP select command into several smaller ones. The values of each filter dimension
 * are paged, and every combination of pages becomes one sub-command. Each sub-command copies the
 * original's dimensions, measures and exclude-null flag.
 */
package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 把一个多维查询按过滤成员分页，拆成多个小查询。
 */
public class PageUtil {

    private PageUtil() {
    }

    /**
     * 组织维度的过滤成员每 orgSize 个一页，其他维度的过滤成员每 otherSize 个一页，各维度的页相互组合，
     * 每个组合成一个查询（维度与度量沿用原查询）。没有过滤的维度不拆。
     */
    public static List<SelectCommandInfo> getSelectCommandInfoPage2(SelectCommandInfo info, int orgSize, int otherSize) {
        // Starts with one empty page so the first filter has something to combine with. With no
        // filter at all, the result is one command without filters.
        List<List<DimensionFilterItem>> pages = new ArrayList<>(16);
        pages.add(new ArrayList<>(16));
        if (info.getFilter() != null) {
            for (DimensionFilterItem item : info.getFilter()) {
                int size = SysDimensionEnum.Entity.getNumber().equals(item.getName()) ? orgSize : otherSize;
                // A size of 0 or less is raised to 1; otherwise the split loop would never
                // advance.
                List<List<String>> parts = split(item.getValues(), Math.max(size, 1));
                // The page count multiplies per filter. Entity with 5 values and orgSize 2 gives 3
                // parts; another dimension with 4 values and otherSize 3 gives 2 parts; together
                // they make 6 commands.
                List<List<DimensionFilterItem>> next = new ArrayList<>(pages.size() * parts.size());
                for (List<DimensionFilterItem> page : pages) {
                    for (List<String> part : parts) {
                        List<DimensionFilterItem> copy = new ArrayList<>(page);
                        copy.add(new DimensionFilterItem(item.getName(), part));
                        next.add(copy);
                    }
                }
                pages = next;
            }
        }
        List<SelectCommandInfo> result = new ArrayList<>(pages.size());
        for (List<DimensionFilterItem> page : pages) {
            SelectCommandInfo sub = new SelectCommandInfo();
            if (info.getDimensions() != null) {
                sub.setDimensions(new ArrayList<>(info.getDimensions()));
            }
            if (info.getMeasures() != null) {
                sub.setMeasures(new ArrayList<>(info.getMeasures()));
            }
            sub.setExcludeNull(info.isExcludeNull());
            page.forEach(sub::addFilter);
            result.add(sub);
        }
        return result;
    }

    private static List<List<String>> split(List<String> values, int size) {
        List<List<String>> parts = new ArrayList<>(16);
        // A null or empty value list still gives one part, so the dimension keeps an empty filter
        // item and the page count is not cut to zero.
        if (values == null || values.isEmpty()) {
            parts.add(values == null ? new ArrayList<>(0) : values);
            return parts;
        }
        for (int i = 0; i < values.size(); i += size) {
            // Long arithmetic keeps i + size from overflowing for a huge size. Five values with
            // size 2 give [0,2), [2,4), [4,5), each copied out of the source list.
            parts.add(new ArrayList<>(values.subList(i, (int) Math.min((long) i + size, values.size()))));
        }
        return parts;
    }
}
