// Stand-in for the host platform: the base class of web APIs.
package kd.bos.bill;

public abstract class AbstractBillWebApiPlugin implements IBillWebApiPlugin {
}
