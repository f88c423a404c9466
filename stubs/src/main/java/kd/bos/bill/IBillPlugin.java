// Stand-in for the host platform: a bill form's plugin.
package kd.bos.bill;

import kd.bos.form.plugin.IFormPlugin;

public interface IBillPlugin extends IFormPlugin {
}
