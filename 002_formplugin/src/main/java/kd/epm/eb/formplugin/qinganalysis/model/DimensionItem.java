package kd.epm.eb.formplugin.qinganalysis.model;

import java.io.Serializable;

import kd.epm.eb.formplugin.qinganalysis.constant.QingAnalysisDSPluginConstants;

/**
 * A dimension of the data set as the data-source design page lays it out (kept in the page as
 * JSON): the dimension, and the pool (text, value or hidden) it sits in. Its control on the page
 * is the custom item keyed by the dimension id.
 */
public class DimensionItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    private String memberModel;
    private int seq;
    /**
     * The pool the dimension sits in: text, value or hidden.
     */
    private String panel;

    /**
     * The no-argument constructor and the setters let the item be rebuilt from the JSON kept in
     * the page.
     */
    public DimensionItem() {
    }

    public DimensionItem(Long id, String name, String number, String memberModel, int seq, String panel) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.memberModel = memberModel;
        this.seq = seq;
        this.panel = panel;
    }

    /** the key of the dimension's control: "cus_item_" and the dimension id */
    public String getFieldKey() {
        // E.g. id 12 gives "cus_item_12"; a null id gives "cus_item_null".
        return QingAnalysisDSPluginConstants.PREFIX_CUSTOM_ITEM + id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getPanel() {
        return panel;
    }

    public void setPanel(String panel) {
        this.panel = panel;
    }
}
