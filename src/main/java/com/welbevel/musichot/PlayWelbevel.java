package com.welbevel.musichot;

import com.briroVan.dSasdSas.dSasdSasdSasdSas;

/**
 * The player, under the name that this program starts it by.
 */
public class PlayWelbevel extends dSasdSasdSasdSas {
}
