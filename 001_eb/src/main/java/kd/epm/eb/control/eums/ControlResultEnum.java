/*
 * Enumerates control outcomes, each with a code, an English alias and an index, with lookups by
 * index and by code that return null when nothing matches.
 */
package kd.epm.eb.control.eums;

/** 
 * 控制结果
 *  
 */
public enum ControlResultEnum
{
  DONTCONTROL("DONTCONTROL", "don`t control", 0), 

  PASS("PASS", "has budget", 1), 

  BEYOND("BEYOND", "beyond budget", 3);

  private String number = null;
  private String alias = null;
  private int index = 0;

  private ControlResultEnum(String number, String alias, int index) {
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
   * The indexes are 0, 1 and 3, so valueOf(2) finds no constant and returns null.
   */
  public static ControlResultEnum valueOf(int value) {
    for (ControlResultEnum _enum : values()) {
      if (_enum.getIndex() == value)
        return _enum;
    }
    return null;
  }

  /**
   * Comparison is case-sensitive: valueOfNumber("pass") returns null while "PASS" returns PASS.
   */
  public static ControlResultEnum valueOfNumber(String number) {
    for (ControlResultEnum _enum : values()) {
      if (_enum.getNumber().equals(number))
        return _enum;
    }
    return null;
  }
}
