/*
 * Checked exception that register throws for a failed or incomplete server reply.
 */
package io.teldano.hq_core;

class HQSdkServerException extends Exception {

    HQSdkServerException(String message) {
        super(message);
    }

}
