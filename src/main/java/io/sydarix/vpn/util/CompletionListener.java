/*
 * Callback with no arguments, called once some work has finished.
 */
package io.sydarix.vpn.util;

public interface CompletionListener {
    void completed();
}
