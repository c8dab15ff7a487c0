/*
 * Declares a callback with a single no-argument complete() notification.
 */
package com.synerel.video;

public interface CopyListener {
    public void complete();
}
