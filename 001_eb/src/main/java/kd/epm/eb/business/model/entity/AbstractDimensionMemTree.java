/*
 * Models a dimension's members as an in-memory tree of nodes that each carry member attributes, a
 * child list and a generated id. The dimension may be given as a DynamicObject or as an
 * IDimensionComponent, and checkDyn turns the latter into a DynamicObject. initToDyna stamps the
 * current user and time, builds the dimension node, then defers to the interface default.
 * actionSaveTreeMemAndOlap walks the tree parent-first, skipping repeated numbers. It saves the
 * dimension object, then the member map's values, then each collected node object, in that order.
 */
package kd.epm.eb.business.model.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.interfaces.IDimensionComponent;
import kd.epm.eb.model.interfaces.IInitSpecialTree;
import kd.epm.eb.model.interfaces.ISaveTreeAndOlap;

public abstract class AbstractDimensionMemTree
    implements IDimensionComponent, ISaveTreeAndOlap, IInitSpecialTree {

  private static final long serialVersionUID = 1L;

  public AbstractDimensionMemTree() {
    super();
  }

  /**
   * The dimension is converted at once, so getDimension returns a DynamicObject once construction
   * ends.
   */
  public AbstractDimensionMemTree(DynamicObject model, Object dimension) {
    super();
    this.model = model;
    this.dimension = dimension;
    checkDyn(dimension);
  }

  /**
   * Anything that is not a DynamicObject is cast to IDimensionComponent and replaced by its
   * initToDyna result. Other types throw ClassCastException, and a null dimension throws
   * NullPointerException.
   */
  private final void checkDyn(Object dimension) {
    if (!(dimension instanceof DynamicObject)) {
      this.dimension = ((IDimensionComponent) dimension).initToDyna();
    }
  }

  /**
   * Builds a DimensionMember from the enclosing node's name, number, dimension and model;
   * initDimensionMem creates one to build the dimension node.
   */
  private class DimensionMem extends DimensionMember {

    public DimensionMem() {
      super();
      setName(AbstractDimensionMemTree.this.name);
      setNumber(AbstractDimensionMemTree.this.number);
      // The check is repeated because dimension is protected and may have been reassigned without
      // conversion since construction.
      AbstractDimensionMemTree.this.checkDyn(AbstractDimensionMemTree.this.dimension);
      setDimension(AbstractDimensionMemTree.this.dimension);
      setModel(AbstractDimensionMemTree.this.model);
    }

  }

  private List<AbstractDimensionMemTree> children = new ArrayList<AbstractDimensionMemTree>();

  /**
   * A fresh id is generated per node at construction, and readResolve generates another on
   * deserialization.
   */
  private Long id = GlobalIdUtil.genGlobalLongId();

  protected Object dimension;

  protected DynamicObject model;

  private String name;

  private String nameKey;

  private String number;

  private String aggoprt;

  /**
   * A new node starts as a leaf at level 1 with dseq 1 and parent 0 until the setters change them.
   */
  private Long parent = 0L;

  private boolean isleaf = true;

  private int dseq = 1;

  private int level = 1;

  private String longnumber;

  private String membersource = MemberSourceEnum.PRESET.getIndex();

  private String status = "C";

  private String enable = "1";

  private DynamicObject creator;

  private DynamicObject modifier;

  private Date createtime;

  private Date modifytime;

  private String storagetype;

  @Override
  public String getDynaEntityname() {
    // The cast needs dimension to be a DynamicObject, which the constructors and setDimension
    // ensure.
    return ((DynamicObject) dimension).getString("membermodel");
  }

  @Override
  public DynamicObject initToDyna() {
    // The creator, modifier and time fields are filled first, so they hold values when the
    // interface default runs.
    initDimensionMem();
    return IDimensionComponent.super.initToDyna();
  }

  @Override
  public void initSpecialTrees() {

  }

  private void initDimensionMem() {

    // 以当前用户作为创建人和修改人
    creator = BusinessDataServiceHelper.newDynamicObject("bos_user");
    // The creator is a new bos_user object carrying only the current user's id, and modifier
    // refers to the same instance.
    creator.set("id", UserUtils.getUserId());
    modifier = creator;

    // 设置创建时间
    createtime = TimeServiceHelper.now();
    // Both times share one Date, so a new node's create and modify times are equal.
    modifytime = createtime;

    // 初始化维度节点
    new DimensionMem().initToDyna();

  }

  @Override
  public void actionSaveTreeMemAndOlap() {
    List<DynamicObject> dotmembertrees = new ArrayList<DynamicObject>();
    Map<String,DynamicObject> dotmembers = new HashMap<String,DynamicObject>();

    List<String> numbers = new ArrayList<String>();
    DynamicObject dimensionobj = (DynamicObject) getDimension();
    // Visits this node, then each child subtree in list order, so a parent is always collected
    // before its children.
    iteratorTrees(this, dotmembertrees, dotmembers,numbers);

    numbers.remove("CNone");
    numbers.remove("ICNone");
    numbers.remove("PRONone");
    numbers.remove("BPNone");
    numbers.remove("MBNone");
    numbers.remove("PJNone");
    numbers.remove("VNone");

    // The dimension is saved before the members and nodes that refer to it.
    SaveServiceHelper.save(new DynamicObject[] {dimensionobj});
    SaveServiceHelper.save(dotmembers.values().toArray(new DynamicObject[0]));
    SaveServiceHelper.save(dotmembertrees.toArray(new DynamicObject[0]));
  }

  private void iteratorTrees(AbstractDimensionMemTree abstractdimensionobj,
      List<DynamicObject> dotmembertrees,Map<String,DynamicObject> dotmembers,List<String> numbers) {
    saveData(abstractdimensionobj, dotmembertrees, dotmembers,numbers);
    for (AbstractDimensionMemTree atree : abstractdimensionobj.getChildren()) {
      iteratorTrees(atree, dotmembertrees, dotmembers,numbers);
    }
  }


  private void saveData(AbstractDimensionMemTree abstractdimensionobj, List<DynamicObject> dotmembertrees,
      Map<String, DynamicObject> dotmembers, List<String> numbers) {
    // A number already seen is skipped, so the first node with that number in parent-first order
    // wins, and a skipped node's children are still visited.
    if(numbers.contains(abstractdimensionobj.getNumber())){
      return;
    }
    // initToDyna runs per saved node, so each one stamps the current user and time again.
    DynamicObject dot = abstractdimensionobj.initToDyna();
    numbers.add(abstractdimensionobj.getNumber());
    
    // In the Entity dimension, a node other than the Entity root or RatePreset also records the
    // Entity number joined to its own by an underscore; a node numbered A adds that number
    // followed by _A.
    if(((DynamicObject)abstractdimensionobj.getDimension()).getString("number").equals(SysDimensionEnum.Entity.getNumber())
        && !abstractdimensionobj.getNumber().equals(SysDimensionEnum.Entity.getNumber())
        && !abstractdimensionobj.getNumber().equals("RatePreset")) {
      numbers.add(SysDimensionEnum.Entity.getNumber() + "_" + abstractdimensionobj.getNumber());
    }
    
    dotmembertrees.add(dot);
  }


  public List<AbstractDimensionMemTree> getChildren() {
    return children;
  }

  public void setChildren(List<AbstractDimensionMemTree> children) {
    this.children = children;
  }

  public String getAggoprt() {
    return aggoprt;
  }

  public void setAggoprt(String aggoprt) {
    this.aggoprt = aggoprt;
  }

  public Object getDimension() {
    return dimension;
  }

  public DynamicObject getModel() {
    return model;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setNameKey(String nameKey) {
    this.nameKey = nameKey;
  }

  public String getNameKey() {
    return this.nameKey;
  }

  public String getNumber() {
    return number;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public Long getParent() {
    return parent;
  }

  public void setParent(Long parent) {
    this.parent = parent;
  }

  public boolean getIsleaf() {
    return isleaf;
  }

  public void setIsleaf(boolean isleaf) {
    this.isleaf = isleaf;
  }

  public int getDseq() {
    return dseq;
  }

  public void setDseq(int dseq) {
    this.dseq = dseq;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public String getLongnumber() {
    return longnumber;
  }

  public void setLongnumber(String longnumber) {
    this.longnumber = longnumber;
  }

  /**
   * Applies the same conversion as the constructor, so a component passed here is stored as a
   * DynamicObject.
   */
  public void setDimension(Object dimension) {
    this.dimension = dimension;
    checkDyn(dimension);
  }

  public void setModel(DynamicObject model) {
    this.model = model;
  }

  public Long getId() {
    return this.id;
  }

  /**
   * Java serialization calls this after reading, so a deserialized copy gets its own id instead of
   * sharing the stored one.
   */
  public Object readResolve() {
    id = GlobalIdUtil.genGlobalLongId();
    return this;
  }

  public String getMembersource() {
    return membersource;
  }

  public void setMembersource(String membersource) {
    this.membersource = membersource;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getEnable() {
    return enable;
  }

  public void setEnable(String enable) {
    this.enable = enable;
  }

  public DynamicObject getCreator() {
    return creator;
  }

  public void setCreator(DynamicObject creator) {
    this.creator = creator;
  }

  public DynamicObject getModifier() {
    return modifier;
  }

  public void setModifier(DynamicObject modifier) {
    this.modifier = modifier;
  }

  public Date getCreatetime() {
    return createtime;
  }

  public void setCreatetime(Date createtime) {
    this.createtime = createtime;
  }

  public Date getModifytime() {
    return modifytime;
  }

  public void setModifytime(Date modifytime) {
    this.modifytime = modifytime;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getStoragetype() {
    return storagetype;
  }

  public void setStoragetype(String storagetype) {
    this.storagetype = storagetype;
  }

  /**
   * Depth-first, parent-first search by number that returns the first match or null; treeNumber
   * must not be null.
   */
  protected AbstractDimensionMemTree searchTree(
      AbstractDimensionMemTree roottreemodel, String treeNumber) {

    if (treeNumber.equals(roottreemodel.getNumber())) {
      return roottreemodel;
    }
    for (IDimensionComponent child : roottreemodel.getChildren()) {
      roottreemodel = (AbstractDimensionMemTree) child;
      AbstractDimensionMemTree truetree = searchTree(roottreemodel, treeNumber);
      if (truetree != null) {
        return truetree;
      }
    }
    return null;
  }
  

}
