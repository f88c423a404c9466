/*
 * Holds a dimension-mapping rule as a serializable value object: rule-level fields plus an ordered
 * list of pages. Each page carries a title, a priority, a condition, a metric and a list of
 * Object[] rows. Rows are addressed by their first element, and setBaseDataValue writes a
 * base-data id into column 1, 2 or 3 of a row. checkFields and checkField flatten the rule and
 * each page into fixed-order string arrays. None of these methods leave the page list null.
 */
package kd.epm.eb.formplugin.materule;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

public class DimmateRuleVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private Long modelId;
    /**
     * Defaults to 0 rather than null, so checkFields renders an unset business model as "0".
     */
    private Long businessModelId = 0L;
    private Long applicationId;
    private Long billId;
    private Date effectiveTime;
    private Date invalidTime;
    private String remark;

    /**
     * Starts empty, and both setDimmateRulePages and putDimmateRulePage ignore a null argument, so
     * getDimmateRulePages does not return null through these methods.
     */
    private List<DimmateRulePage> dimmateRulePages = new ArrayList<>(16);

    public DimmateRuleVo() {
    }

    public DimmateRuleVo(Long modelId) {
        this.modelId = modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBusinessModelId() {
        return businessModelId;
    }

    public void setBusinessModelId(Long businessModelId) {
        this.businessModelId = businessModelId;
    }

    public Long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(Long applicationId) {
        this.applicationId = applicationId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Date getEffectiveTime() {
        return effectiveTime;
    }

    public void setEffectiveTime(Date effectiveTime) {
        this.effectiveTime = effectiveTime;
    }

    public Date getInvalidTime() {
        return invalidTime;
    }

    public void setInvalidTime(Date invalidTime) {
        this.invalidTime = invalidTime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<DimmateRulePage> getDimmateRulePages() {
        return dimmateRulePages;
    }

    public void setDimmateRulePages(List<DimmateRulePage> dimmateRulePages) {
        if (dimmateRulePages != null)
            this.dimmateRulePages = dimmateRulePages;
    }

    public void putDimmateRulePage(DimmateRulePage dimmateRulePages) {
        if (dimmateRulePages != null)
            this.dimmateRulePages.add(dimmateRulePages);
    }

    /**
     * Flattens the rule-level fields (not number, modelId or the pages) into six strings in fixed
     * order. Dates are written as epoch milliseconds and a null date becomes an empty string,
     * while other nulls become the text "null" through String.valueOf.
     */
    public String[] checkFields() {
        return new String[]{
                String.valueOf(businessModelId),
                String.valueOf(applicationId),
                String.valueOf(billId),
                effectiveTime == null ? "" : String.valueOf(effectiveTime.getTime()),
                invalidTime == null ? "" : String.valueOf(invalidTime.getTime()),
                String.valueOf(remark)
        };
    }

    /**
     * One page of a rule. Each row of dimmateRule is an Object[] whose element 0 is the key
     * matched by setBaseDataValue and whose elements 1 to 3 hold the field, extfield and mapping
     * values.
     */
    public static class DimmateRulePage implements Serializable {
        private static final long serialVersionUID = 1L;
        private String title;
        private String priority;

        private String condition;
        private Long metric;

        private List<Object[]> dimmateRule = new ArrayList<>(16);

        public DimmateRulePage() {
        }

        public DimmateRulePage(String title, String priority) {
            this.title = title;
            this.priority = priority;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getPriority() {
            return priority;
        }

        public void setPriority(String priority) {
            this.priority = priority;
        }

        /**
         * Turns priority into a number: empty gives 1, and a value containing "tabpage" is ranked
         * by its first character, 0 to 3 giving 1 to 4 and any other character 4, so "2tabpage"
         * gives 3. Anything else must parse as an int, or parseInt throws NumberFormatException.
         */
        public int getTransPriority() {
            if (StringUtils.isEmpty(priority))
                return 1;
            else if (priority.contains("tabpage")) {
                String substring = priority.substring(0, 1);
                switch (substring) {
                    case "0":
                        return 1;
                    case "1":
                        return 2;
                    case "2":
                        return 3;
                    case "3":
                        return 4;
                    default:
                        return 4;
                }
            }

            return Integer.parseInt(priority);
        }

        public Long getMetric() {
            return metric;
        }

        public void setMetric(Long metric) {
            this.metric = metric;
        }

        public String getCondition() {
            return condition;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public List<Object[]> getDimmateRule() {
            return dimmateRule;
        }

        public void setDimmateRule(List<Object[]> dimmateRule) {
            this.dimmateRule = dimmateRule;
        }

        /**
         * The key is split on underscores: part 1 selects the row whose element 0 equals it and
         * part 2 names the column, so "x_dimA_mapping" writes into element 3 of the dimA row. A
         * null object stores 0L instead of an id. The key needs at least three parts, and
         * findAny().get() throws NoSuchElementException when no row matches.
         */
        public void setBaseDataValue(String key, DynamicObject dynamicObject) {
            String[] s = key.split("_");
            Object[] diminfo = dimmateRule.stream()
                    .filter(k -> s[1].equals(k[0]))
                    .findAny().get();
            if (dynamicObject == null)
                diminfo[getIdx(diminfo, s[2])] = 0L;
            else
                diminfo[getIdx(diminfo, s[2])] = dynamicObject.getLong("id");
        }

        /**
         * Maps a column name to its row index. Underscores are stripped first, so "ext_field" also
         * resolves to 2, and any other name throws KDBizException.
         */
        private int getIdx(Object[] objs, String col) {
            col = col.replace("_", "");
            if ("field".equals(col))
                return 1;
            if ("extfield".equals(col))
                return 2;
            if ("mapping".equals(col))
                return 3;

            throw new KDBizException("get column index error");
        }

        /**
         * Flattens the page into six strings: title, priority, the condition's description when
         * condition starts like a JSON object (else "null"), then columns 1, 2 and 3 across all
         * rows. A column is "0" when every row holds 0L there, which includes an empty row list;
         * otherwise its values are joined with commas. Example: rows {d1,5L,0L,0L} and
         * {d2,0L,0L,0L} give "5,0", "0", "0".
         */
        public String[] checkField() {
            return new String[]{
                    String.valueOf(title),
                    String.valueOf(priority),
                    condition != null && condition.startsWith("{")
                            ? JSONObject.parseObject(condition).getString("description")
                            : "null",
                    dimmateRule.stream().allMatch(k -> k[1].equals(0L))
                            ? "0"
                            : dimmateRule.stream().map(k -> k[1] == null ? "0" : String.valueOf(k[1]))
                            .collect(Collectors.joining(",")),

                    dimmateRule.stream().allMatch(k -> k[2].equals(0L))
                            ? "0"
                            : dimmateRule.isEmpty()
                            ? "0"
                            : dimmateRule.stream().map(k -> k.length > 2 ? String.valueOf(k[2]) : "0")
                            .collect(Collectors.joining(",")),

                    dimmateRule.stream().allMatch(k -> k[3].equals(0L))
                            ? "0"
                            : dimmateRule.isEmpty()
                            ? "0"
                            : dimmateRule.stream().map(k -> k.length > 3 ? String.valueOf(k[3]) : "0")
                            .collect(Collectors.joining(","))
            };
        }
    }
}
