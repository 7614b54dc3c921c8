/*
 * Callback that receives a list dialog's per-option checked flags and a checked index.
 */
package com.obroria.jelly.utils.interfaces;

public interface DialogListInterface {
    void saveSelectedOptions(boolean[] checked, int checkedItem);
}
