// Stand-in for XCL-Charts' org.xclcharts.common.MathHelper, written from the app's calls: float arithmetic done
// in decimal, so that 1 - 0.3 gives 0.7 and not 0.70000005.
package org.xclcharts.common;

import java.math.BigDecimal;

public class MathHelper {

    private static MathHelper sInstance;

    public static synchronized MathHelper getInstance() {
        if (sInstance == null) {
            sInstance = new MathHelper();
        }
        return sInstance;
    }

    public float sub(float v1, float v2) {
        return new BigDecimal(Float.toString(v1)).subtract(new BigDecimal(Float.toString(v2))).floatValue();
    }
}
