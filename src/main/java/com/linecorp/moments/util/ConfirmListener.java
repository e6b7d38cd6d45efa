/*
 * Callback for the confirm dialog; onConfirm is required, onCancel optional.
 */
package com.linecorp.moments.util;

abstract public class ConfirmListener {
    abstract public void onConfirm();
    public void onCancel() {};
}
