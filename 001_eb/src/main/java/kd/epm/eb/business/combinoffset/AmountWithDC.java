/*
 * Holds an amount tagged with an account direction and accumulates other such amounts into itself
 * in place, adding those of the same direction and subtracting those of the opposite one.
 */
package kd.epm.eb.business.combinoffset;

import java.math.BigDecimal;

import kd.epm.eb.common.ebcommon.common.enums.AccountDirectionEnum;

public class AmountWithDC {

	private AccountDirectionEnum direction;

	/**
	 * Both constructors overwrite this default with the amount they are given.
	 */
	private BigDecimal amount = BigDecimal.ZERO;

	public AmountWithDC(AccountDirectionEnum direction, BigDecimal amount) {
		this.direction = direction;
		this.amount = amount;
	}

	public AmountWithDC(int direction, BigDecimal amount) {
		// Resolves the numeric code through the enum's own lookup.
		this.direction = AccountDirectionEnum.getEnum(direction);
		this.amount = amount;
	}

	public AccountDirectionEnum getDirection() {
		return direction;
	}

	public void setDirection(AccountDirectionEnum direction) {
		this.direction = direction;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	/**
	 * Changes this object and returns it so calls can chain. A null argument, a null amount, or a
	 * direction that is neither same nor opposite leaves it unchanged. Example: 100 plus an
	 * opposite 30 gives 70.
	 */
	public AmountWithDC add(AmountWithDC amountWithDC) {
		if (amountWithDC == null || amountWithDC.getAmount() == null) {
			// nothing to do
		} else if (this.direction.isSameDC(amountWithDC.getDirection())) {
			this.amount = this.amount.add(amountWithDC.getAmount());
		} else if (this.direction.isOppositeDC(amountWithDC.getDirection())) {
			this.amount = this.amount.subtract(amountWithDC.getAmount());
		}
		return this;
	}
	
}
