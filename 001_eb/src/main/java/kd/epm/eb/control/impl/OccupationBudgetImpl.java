/*
 * Control implementation that passes its parameter to AbstractControlImpl and exposes an
 * occupation entry point.
 */
package kd.epm.eb.control.impl;

import kd.bos.exception.KDBizException;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;

public class OccupationBudgetImpl extends AbstractControlImpl{

	public OccupationBudgetImpl(IControlParameter parameter) {
		super(parameter);
	}

	public IControlResult occupationBudget() throws KDBizException {
		return null;

	}
}
