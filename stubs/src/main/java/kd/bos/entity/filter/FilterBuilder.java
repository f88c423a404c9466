// Stand-in for the host platform: turns a filter condition of an entity into a QFilter: each row a field, operator
// and value(s), rows joined by their and/or, brackets grouping (and binds before or).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final IDataEntityType entityType;
    private final FilterCondition condition;
    private FilterObject filterObject;

    public FilterBuilder(IDataEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public IDataEntityType getEntityType() {
        return entityType;
    }

    /** Builds the filter (again) from the condition. */
    public void buildFilter() {
        List<Object> tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            for (int n = count(row.getLeftBracket(), '('); n > 0; n--) {
                tokens.add("(");
            }
            tokens.add(row);
            for (int n = count(row.getRightBracket(), ')'); n > 0; n--) {
                tokens.add(")");
            }
            if (i < rows.size() - 1) {
                tokens.add("1".equals(row.getLogic() == null ? "" : row.getLogic().trim()) ? "or" : "and");
            }
        }
        int[] pos = {0};
        QFilter qFilter = null;
        while (pos[0] < tokens.size()) {
            Object t = tokens.get(pos[0]);
            if (")".equals(t) || "and".equals(t) || "or".equals(t)) {
                pos[0]++;
                if (qFilter != null && !")".equals(t) && pos[0] < tokens.size()) {
                    QFilter next = parseOr(tokens, pos);
                    qFilter = "or".equals(t) ? qFilter.copy().or(next) : qFilter.copy().and(next);
                }
                continue;
            }
            qFilter = parseOr(tokens, pos);
        }
        filterObject = new FilterObject(new FilterResult(qFilter));
    }

    public FilterObject getFilterObject() {
        if (filterObject == null) {
            buildFilter();
        }
        return filterObject;
    }

    public QFilter getQFilter() {
        return getFilterObject().getFilterResult().getQFilter();
    }

    private static QFilter parseOr(List<Object> tokens, int[] pos) {
        QFilter result = parseAnd(tokens, pos);
        while (pos[0] < tokens.size() - 1 && "or".equals(tokens.get(pos[0]))) {
            pos[0]++;
            result = result.copy().or(parseAnd(tokens, pos));
        }
        return result;
    }

    private static QFilter parseAnd(List<Object> tokens, int[] pos) {
        QFilter result = parsePrimary(tokens, pos);
        while (pos[0] < tokens.size() - 1 && "and".equals(tokens.get(pos[0]))) {
            pos[0]++;
            result = result.copy().and(parsePrimary(tokens, pos));
        }
        return result;
    }

    private static QFilter parsePrimary(List<Object> tokens, int[] pos) {
        Object t = tokens.get(pos[0]++);
        if ("(".equals(t)) {
            QFilter group = parseOr(tokens, pos);
            if (pos[0] < tokens.size() && ")".equals(tokens.get(pos[0]))) {
                pos[0]++;
            }
            return group;
        }
        return toQFilter((SimpleFilterRow) t);
    }

    private static int count(String s, char c) {
        int n = 0;
        if (s != null) {
            for (char x : s.toCharArray()) {
                if (x == c) {
                    n++;
                }
            }
        }
        return n;
    }

    private static QFilter toQFilter(SimpleFilterRow row) {
        String cp = CompareType.toQCP(row.getCompareType());
        if (cp == null) {
            throw new IllegalArgumentException("unknown compare type " + row.getCompareType() + " of field " + row.getFieldName());
        }
        List<Object> values = new ArrayList<>();
        for (FilterValue v : row.getValue()) {
            if (v != null && v.getValue() != null) {
                values.add(v.getValue());
            }
        }
        String field = row.getFieldName();
        if (QCP.is_null.equals(cp) || QCP.is_notnull.equals(cp)) {
            return new QFilter(field, cp);
        }
        if (QCP.in.equals(cp) || QCP.not_in.equals(cp)) {
            return new QFilter(field, cp, values);
        }
        Object value = values.isEmpty() ? null : values.get(0);
        if ((QCP.like.equals(cp) || QCP.not_like.equals(cp)) && value != null && !value.toString().contains("%")) {
            value = "%" + value + "%";
        }
        if (values.size() > 1 && (QCP.equals.equals(cp) || QCP.not_equals2.equals(cp))) {
            return new QFilter(field, QCP.equals.equals(cp) ? QCP.in : QCP.not_in, values);
        }
        return new QFilter(field, cp, value);
    }

    /** The built filter of a condition. */
    public static class FilterObject {
        private final FilterResult filterResult;

        FilterObject(FilterResult filterResult) {
            this.filterResult = filterResult;
        }

        public FilterResult getFilterResult() {
            return filterResult;
        }
    }

    /** The QFilter a condition gives (null for an empty condition). */
    public static class FilterResult {
        private final QFilter qFilter;

        FilterResult(QFilter qFilter) {
            this.qFilter = qFilter;
        }

        public QFilter getQFilter() {
            return qFilter;
        }
    }
}
