/*
 * Enumerates control types, each backed by a multi-language bridge for its display name, an
 * English code and an index, with lookups by index and by code.
 */
package kd.epm.eb.control.eums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/** 
 * 控制类型
 *  
 */
public enum ControlTypeEnum
{
  NOTCONTROL(new MultiLangEnumBridge("不控制", "ControlTypeEnum_0", "epm-eb-business"), "Not Control", -1),

  EXECUTE(new MultiLangEnumBridge("执行", "ControlTypeEnum_1", "epm-eb-business"), "Execute", 0),

  OCCUPATION(new MultiLangEnumBridge("占用","ControlTypeEnum_2", "epm-eb-business"), "Occupation", 1);

  private String number = null;
  private int index = 0;
  private MultiLangEnumBridge bridge;

  private ControlTypeEnum(MultiLangEnumBridge bridge, String number, int index) {
    this.bridge = bridge;
    this.number = number;
    this.index = index;
  }

  /**
   * Resolves the text through the bridge on every call instead of storing it in a field.
   */
  public String getAlias() {
    return bridge.loadKDString();
  }

  public String getNumber() {
    return this.number;
  }

  public int getIndex() {
    return this.index;
  }

  /**
   * Indexes start at -1, so valueOf(0) returns EXECUTE rather than NOTCONTROL, and valueOf(2)
   * returns null.
   */
  public static ControlTypeEnum valueOf(int value) {
    for (ControlTypeEnum _enum : values()) {
      if (_enum.getIndex() == value) {
        return _enum;
      }
    }
    return null;
  }

  public static ControlTypeEnum valueOfNumber(String number) {
    for (ControlTypeEnum _enum : values()) {
      if (_enum.getNumber().equals(number)) {
        return _enum;
      }
    }
    return null;
  }
}
