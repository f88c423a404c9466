// Stand-in for the host platform: the design metadata of a decimal field.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

public class DecimalField extends Field<BigDecimal> {

    public void setScale(int scale) {
        props.put("scale", scale);
    }
}
