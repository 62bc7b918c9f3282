/*
 * A consumer of three typed arguments that returns nothing.
 */
package com.cmcc.sy.hap.sdk;

public interface TiConsumer<A, B, C> {
    void accept(A a, B b, C c);
}
