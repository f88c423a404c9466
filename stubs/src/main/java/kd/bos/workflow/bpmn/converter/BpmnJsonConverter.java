// Stand-in for the host platform: reads a workflow model from its designer JSON. It reads the process variables
// ("variables": [{name, defaultValue|value}], at the top or under "properties") and the lines ("childShapes" with
// stencil SequenceFlow, or "sequenceFlows": [{id, sourceRef, targetRef}]).
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.Variable;

public class BpmnJsonConverter {
    public BpmnModel convertToBpmnModel(JsonNode json) {
        if (json == null || json.isNull()) {
            return null;
        }
        Process process = new Process();
        JsonNode props = json.path("properties");
        process.setId(text(props.has("process_id") ? props.get("process_id") : json.get("id")));
        JsonNode vars = json.has("variables") ? json.get("variables") : props.path("variables");
        for (JsonNode v : vars) {
            JsonNode value = v.has("defaultValue") ? v.get("defaultValue") : v.get("value");
            process.getVariables().add(new Variable(text(v.get("name")), value == null || value.isNull() ? null
                    : value.isValueNode() ? value.asText() : value.toString()));
        }
        for (JsonNode f : json.path("sequenceFlows")) {
            process.getSequenceFlows().add(new SequenceFlow(text(f.get("id")), text(f.get("sourceRef")), text(f.get("targetRef"))));
        }
        for (JsonNode shape : json.path("childShapes")) {
            if ("SequenceFlow".equals(shape.path("stencil").path("id").asText())) {
                process.getSequenceFlows().add(new SequenceFlow(text(shape.get("resourceId")),
                        text(shape.path("source").get("resourceId")), text(shape.path("target").get("resourceId"))));
            }
        }
        return new BpmnModel(process);
    }

    private static String text(JsonNode n) {
        return n == null || n.isNull() || n.isMissingNode() ? null : n.asText();
    }
}
