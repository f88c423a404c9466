/*
 * Carries the state of a custom component through getters and setters: two HTML strings, a root
 * style and a value string, each kept as given without copying or validation.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * The model of the common custom component: the Vue HTML it renders, its root style and the value bound in it.
 */
public class CommonComponentModelPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * vueHtmlString and insideHtmlString are separate fields; nothing here links them or derives
     * one from the other.
     */
    private String vueHtmlString;
    private String insideHtmlString;
    /**
     * Held by reference, so edits made to the returned style object change this model too.
     */
    private StylePojo rootStylePojo;
    private String prefabricatedValueString;

    public String getVueHtmlString() {
        return vueHtmlString;
    }

    public void setVueHtmlString(String vueHtmlString) {
        this.vueHtmlString = vueHtmlString;
    }

    public String getInsideHtmlString() {
        return insideHtmlString;
    }

    public void setInsideHtmlString(String insideHtmlString) {
        this.insideHtmlString = insideHtmlString;
    }

    public StylePojo getRootStylePojo() {
        return rootStylePojo;
    }

    public void setRootStylePojo(StylePojo rootStylePojo) {
        this.rootStylePojo = rootStylePojo;
    }

    public String getPrefabricatedValueString() {
        return prefabricatedValueString;
    }

    public void setPrefabricatedValueString(String prefabricatedValueString) {
        this.prefabricatedValueString = prefabricatedValueString;
    }
}
