/*
 * Stand-in for com.tonyodev.fetch2core.Func (Fetch 3): the callback through which Fetch hands back
 * a result. Fetch calls it on the main looper.
 */
package com.tonyodev.fetch2core;

public interface Func<R> {

    void call(R result);
}
