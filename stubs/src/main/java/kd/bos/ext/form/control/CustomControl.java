// Stand-in for the host platform: a custom front-end control; data the plugin sends it is kept (newest last) and shown.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.stub.FormView;

public class CustomControl extends Control {
    /** The data as the front end receives it: JSON of the object's fields. */
    private static final ObjectMapper JSON = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL).disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    private final List<Object> sent = new ArrayList<>();

    public CustomControl() {
    }

    public CustomControl(String key, IFormView view) {
        super(key, view);
    }

    /** Sends data to the front end (here: keeps it). */
    public void setData(Object data) {
        sent.add(data);
        if (view instanceof FormView) {
            ((FormView) view).log(key + " got: " + text(data));
        }
    }

    /** Data as the front end receives it: a text as it is, else JSON of the object's fields. */
    public static String text(Object data) {
        try {
            return data instanceof String ? (String) data : JSON.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            return String.valueOf(data);
        }
    }

    /** The data sent so far, oldest first. */
    public List<Object> getSentData() {
        return sent;
    }
}
