/*
 * A callback that may throw checked exceptions, run by Utils.retryIOOnException.
 */
package io.teldano.hq_core;

interface ThrowingRunnable {
    void run() throws Exception;
}
