/*
 * Serves as the shared property set for every template column, and Jackson picks the concrete
 * subclass from the type property when reading JSON. Subclass constructors fix their own type and
 * field type, as CalculateColumn does. enable and baseVisible start true, and the other fields
 * start false, 0 or null.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.List;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import kd.bos.form.field.ComboItem;

/**
 * 申请模板分录的一列：标识、标题、列类型、字段类型、分类（h 表头/业务列）及显示、必录、可编辑等设置。
 * 维度、度量、计算、文本、数值等列都是它的子类；存为 JSON 时由列类型（type）还原为对应的子类。
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
        visible = true, defaultImpl = BaseColumn.class)
@JsonSubTypes({
        // EXISTING_PROPERTY with visible set means the id is the column's own type field, written
        // through getType and also set back into type on reading. A type value not listed here,
        // such as Format, or no type at all, falls back to BaseColumn through defaultImpl.
        @JsonSubTypes.Type(value = DimensionColumn.class, name = "Dimension"),
        @JsonSubTypes.Type(value = MeasureColumn.class, name = "Measure"),
        @JsonSubTypes.Type(value = CalculateColumn.class, name = "Cal"),
        @JsonSubTypes.Type(value = TextColumn.class, name = "Text"),
        @JsonSubTypes.Type(value = NumberColumn.class, name = "Number"),
        @JsonSubTypes.Type(value = RelationDimensionColumn.class, name = "RelationDimension")})
public class BaseColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private int sort;
    // Defaults to true, so a column built with either constructor starts enabled. baseVisible
    // below likewise starts true.
    private boolean enable = true;
    private String title;
    private boolean ignoreDB;
    private ColumnEnum type;
    private FieldTypeEnum fieldtype;
    private boolean baseVisible = true;
    private boolean ismustinput;
    private String key;
    private String baseEntityId;
    private String category;
    private String grouptitle;
    // Combo choices for the column. The list passed to the constructor or setter is stored as
    // given, not copied.
    private List<ComboItem> enumdata;
    private boolean ispullfrommodel;
    private boolean freeze;

    public BaseColumn() {
    }

    // Sets only title, key, field type and choices, so type stays null unless a subclass or
    // setType fills it, and sort stays 0.
    public BaseColumn(String title, String key, FieldTypeEnum fieldtype, List<ComboItem> enumdata) {
        this.title = title;
        this.key = key;
        this.fieldtype = fieldtype;
        this.enumdata = enumdata;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isIgnoreDB() {
        return ignoreDB;
    }

    public void setIgnoreDB(boolean ignoreDB) {
        this.ignoreDB = ignoreDB;
    }

    public ColumnEnum getType() {
        return type;
    }

    public void setType(ColumnEnum type) {
        this.type = type;
    }

    public FieldTypeEnum getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(FieldTypeEnum fieldtype) {
        this.fieldtype = fieldtype;
    }

    public boolean isBaseVisible() {
        return baseVisible;
    }

    public void setBaseVisible(boolean baseVisible) {
        this.baseVisible = baseVisible;
    }

    /**
     * 列最终是否显示：模板上的显示设置（辅助列如层级列、被隐藏的列为否）。
     */
    public boolean isFinalVisible() {
        return baseVisible;
    }

    // Uses the get prefix on a boolean, which bean-style tools still map to the property
    // ismustinput.
    public boolean getIsmustinput() {
        return ismustinput;
    }

    public void setIsmustinput(boolean ismustinput) {
        this.ismustinput = ismustinput;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getGrouptitle() {
        return grouptitle;
    }

    public void setGrouptitle(String grouptitle) {
        this.grouptitle = grouptitle;
    }

    public List<ComboItem> getEnumdata() {
        return enumdata;
    }

    public void setEnumdata(List<ComboItem> enumdata) {
        this.enumdata = enumdata;
    }

    /** 是否从模型（多维数据）取数的列。 */
    public boolean getIspullfrommodel() {
        return ispullfrommodel;
    }

    public void setIspullfrommodel(boolean ispullfrommodel) {
        this.ispullfrommodel = ispullfrommodel;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }
}
