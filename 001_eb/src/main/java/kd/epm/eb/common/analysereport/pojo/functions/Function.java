/*
 * Holds one analysis-report function: its type, number, model and business model ids, and the data
 * of each wizard step in a FunctionStepDataContainer. setStepData(String) loads all steps from
 * JSON and replaces every existing step. setStepData(FunctionStepData) sets one step, keyed by its
 * class. getStepDataStr writes the whole map back to JSON. getInstance chooses the subclass for
 * the type, so objects are made through it rather than through the protected constructor.
 */
package kd.epm.eb.common.analysereport.pojo.functions;

import java.io.Serializable;

import kd.epm.eb.common.analysereport.constants.FunctionEnum;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData;

/**
 * 分析报告的函数：类型、所属模型/业务模型，以及设置向导各步骤的数据（以 JSON 存于 allstepdata_tag）。
 */
public class Function implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private Long modelId;
    private Long busModelId;
    private final FunctionEnum functionType;
    /**
     * Final and created here, so each function keeps one container for its whole life; parse
     * clears it in place rather than replacing it.
     */
    private final FunctionStepDataContainer stepDataContainer = new FunctionStepDataContainer();

    protected Function(FunctionEnum functionType) {
        this.functionType = functionType;
    }

    /**
     * 按函数类型建函数对象：排序函数为 OrderFunction。
     */
    public static Function getInstance(FunctionEnum functionType) {
        if (functionType == FunctionEnum.ORDER) {
            return new OrderFunction();
        }
        return new Function(functionType);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * 由存储的 JSON 还原各步骤数据。
     */
    public void setStepData(String stepDataStr) {
        // Replaces every step: the container clears itself first, so a null or blank string leaves
        // no steps at all.
        stepDataContainer.parse(stepDataStr);
    }

    /**
     * 设置（替换）一个步骤的数据。
     */
    public void setStepData(FunctionStepData stepData) {
        if (stepData != null) {
            // The key comes from the step's class, so a second step of the same class replaces the
            // first. A class with no FunctionStepEnum mapping makes getStepKey throw
            // IllegalArgumentException. A null step is ignored.
            stepDataContainer.getStepData().put(FunctionStepDataContainer.getStepKey(stepData), stepData);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends FunctionStepData> T getStepData(FunctionStepEnum stepEnum) {
        // The cast is unchecked: a step read as the wrong type fails with ClassCastException at
        // the caller's assignment, not here. Returns null when the step is absent.
        return (T) stepDataContainer.getStepData().get(stepEnum.name());
    }

    public FunctionStepData getStepData(String stepKey) {
        return stepDataContainer.getStepData().get(stepKey);
    }

    public void removeStepData(String stepKey) {
        stepDataContainer.getStepData().remove(stepKey);
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    public FunctionEnum getFunctionType() {
        return functionType;
    }

    public String getStepDataStr() {
        return stepDataContainer.toJsonString();
    }

    public FunctionStepDataContainer getStepDataContainer() {
        return stepDataContainer;
    }
}
