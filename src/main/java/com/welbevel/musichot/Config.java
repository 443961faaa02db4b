/*
 * Holds app-wide settings; ads stay off through a compile-time constant.
 */
package com.welbevel.musichot;

import java.io.Serializable;

public class Config implements Serializable {
    // COMMON CONFIG
    public static final boolean ENABLE_ADMOB_ADS = false;
    private static final long serialVersionUID = 1L;
}
