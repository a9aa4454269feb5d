// play-services-awareness replacement (not served): a condition on the device state, combinable with and/or.
package com.google.android.gms.awareness.fence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class AwarenessFence {
    /** Whether the condition holds when the detected activity goes from previous to current. */
    public abstract boolean isTrue(int previous, int current);

    public static AwarenessFence and(AwarenessFence... fences) {
        final List<AwarenessFence> all = Arrays.asList(fences);
        return new AwarenessFence() {
            @Override
            public boolean isTrue(int previous, int current) {
                for (AwarenessFence fence : all) {
                    if (!fence.isTrue(previous, current)) return false;
                }
                return true;
            }
        };
    }

    /**
     * Here or takes only a Collection and and takes only varargs, while the real AwarenessFence
     * has both forms of each.
     */
    public static AwarenessFence or(Collection<AwarenessFence> fences) {
        final List<AwarenessFence> any = new ArrayList<>(fences);
        return new AwarenessFence() {
            @Override
            public boolean isTrue(int previous, int current) {
                for (AwarenessFence fence : any) {
                    if (fence.isTrue(previous, current)) return true;
                }
                return false;
            }
        };
    }
}
