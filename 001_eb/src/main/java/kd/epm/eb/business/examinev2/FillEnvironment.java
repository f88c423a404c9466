/*
 * Carries the fixed context of one fillExprRefMembers walk: the model cache, the examine being
 * processed, the default dataset id, variable values and whether new items are check items. There
 * are no setters, and the only thing that changes along the walk is the top flag, which pushTop
 * clears for children.
 */
package kd.epm.eb.business.examinev2;

import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.examine.domain.ExamineDto;

public class FillEnvironment {
    private IModelCacheHelper modelCache;
    private Long mainDataSetId;
    /**
     * Set by the caller for the root node; every copy made by pushTop carries false.
     */
    private boolean top;
    private Map<String, Map<String, String>> varValues;
    private ExamineDto examineDto;
    private boolean checkItem;

    public FillEnvironment(IModelCacheHelper modelCache, ExamineDto examineDto, Long mainDataSetId, Map<String, Map<String, String>> varValues, boolean top, boolean checkItem) {
        this.modelCache = modelCache;
        this.examineDto = examineDto;
        this.mainDataSetId = mainDataSetId;
        this.top = top;
        this.varValues = varValues;
        this.checkItem = checkItem;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public Long getMainDataSetId() {
        return mainDataSetId;
    }

    public boolean isTop() {
        return top;
    }

    public boolean isCheckItem() {
        return checkItem;
    }

    public Map<String, Map<String, String>> getVarValues() {
        return varValues;
    }

    public ExamineDto getExamineDto() {
        return examineDto;
    }

    /**
     * Returns a new instance instead of changing this one, so sibling calls that each use
     * pushTop() on the same parent see the same values.
     */
    public FillEnvironment pushTop() {
        return new FillEnvironment(this.modelCache, this.examineDto, this.mainDataSetId, this.varValues, false, this.checkItem);
    }
}
