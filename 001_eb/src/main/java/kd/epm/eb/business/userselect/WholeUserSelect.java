/*
 * Holds one user's remembered dimension choices for a model as nullable Long ids, which
 * UserSelectUtils turns into JSON and back through the getters and setters. An instance can be
 * built from a user-select data object. Five of the dimensions can also be read or written by the
 * property names used on those objects.
 */
package kd.epm.eb.business.userselect;

import kd.bos.dataentity.entity.DynamicObject;

public class WholeUserSelect {
  private Long model;
  private Long org;
  private Long year;
  private Long scene;
  private Long period;
  private Long currency;
  private Long version;

  public WholeUserSelect() {
  }

  public WholeUserSelect(Long model) {
    this.model = model;
  }

  public Long getOrg() {
    return org;
  }

  public void setOrg(Long org) {
    this.org = org;
  }

  public Long getModel() {
    return model;
  }

  public void setModel(Long model) {
    this.model = model;
  }

  public Long getYear() {
    return year;
  }

  public void setYear(Long year) {
    this.year = year;
  }

  public Long getVersion() {
    return version;
  }

  public void setVersion(Long version) {
    this.version = version;
  }

  public Long getScene() {
    return scene;
  }

  public void setScene(Long scene) {
    this.scene = scene;
  }

  public Long getPeriod() {
    return period;
  }

  public void setPeriod(Long period) {
    this.period = period;
  }

  public Long getCurrency() {
    return currency;
  }

  public void setCurrency(Long currency) {
    this.currency = currency;
  }

  /**
   * Field names on the data object differ from the property names here: "entity" fills org and
   * "scenario" fills scene.
   */
  public static WholeUserSelect getByDoj(DynamicObject userSelectDoj){
    WholeUserSelect userSelect = new WholeUserSelect();
    userSelect.setModel(userSelectDoj.getLong("model"));
    userSelect.setOrg(userSelectDoj.getLong("entity"));
    userSelect.setCurrency(userSelectDoj.getLong("currency"));
    userSelect.setPeriod(userSelectDoj.getLong("period"));
    userSelect.setScene(userSelectDoj.getLong("scenario"));
    userSelect.setYear(userSelectDoj.getLong("year"));
    userSelect.setVersion(userSelectDoj.getLong("version"));
    return userSelect;
  }
  
  /**
   * Only year, entity, period, currency and version are handled, and any other name, including
   * "model" or "scenario", changes nothing. A null propertyName throws NullPointerException from
   * the string switch.
   */
  public void putByPropertyName(String propertyName,Long id) {
	  switch (propertyName) {
		  case "year":
			  this.setYear(id);
			  break;
		  case "entity":
			  this.setOrg(id);
			  break;
		  case "period"://会计期间
			  this.setPeriod(id);
			  break;
		  case "currency":
			  this.setCurrency(id);
			  break;
		  case "version":
			  this.setVersion(id);
			  break;
	  }
  }
  
  /**
   * Mirrors putByPropertyName: an unknown name returns null, the same value an unset field
   * returns.
   */
  public Long getByPropertyName(String propertyName) {
	  Long propertyValue=null;
	  switch (propertyName) {
	  case "year":
		  propertyValue=this.getYear();
		  break;
	  case "entity":
		  propertyValue=this.getOrg();
		  break;
	  case "period"://会计期间
		  propertyValue=this.getPeriod();
		  break;
	  case "currency":
		  propertyValue=this.getCurrency();
		  break;
	  case "version":
		  propertyValue=this.getVersion();
		  break;
	  }
	  return propertyValue;
  }
}
