/*
 * Supplies an ad helper and a yes-or-no constraint check to its callers.
 */
package com.privenex.batterysaver.logic;

import com.privenex.batterysaver.ad.AdHelper;

public interface AppController {
    AdHelper adHelper();
    boolean checkConstraints();
}
