/*
 * Enumerates the reasons attached to a control result, each with a code, an English alias and an
 * index from 1 to 3, plus lookups by index and by code.
 */
package kd.epm.eb.control.eums;

/** 
 * 控制原因
 *  
 */
public enum ControlCauseEnum
{
  BYOND("BYOND", "byond budget", 1), 

  PERMIT("PERMIT", "permit beyond", 2), 

  LEGAL("LEGAL", "legal amount", 3);

  private String number = null;
  private String alias = null;
  private int index = 0;

  private ControlCauseEnum(String number, String alias, int index) {
    this.number = number;
    this.alias = alias;
    this.index = index;
  }

  public String getNumber() {
    return this.number;
  }

  public String getAlias() {
    return this.alias;
  }

  public int getIndex() {
    return this.index;
  }

  /**
   * Linear scan over the constants; an index with no match, such as 0, gives null rather than an
   * exception.
   */
  public static ControlCauseEnum valueOf(int value) {
    for (ControlCauseEnum _enum : values()) {
      if (_enum.getIndex() == value) {
        return _enum;
      }
    }
    return null;
  }

  public static ControlCauseEnum valueOfNumber(String number) {
    for (ControlCauseEnum _enum : values()) {
      if (_enum.getNumber().equals(number)) {
        return _enum;
      }
    }
    return null;
  }
}
