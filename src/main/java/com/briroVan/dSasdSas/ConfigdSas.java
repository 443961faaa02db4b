package com.briroVan.dSasdSas;

import java.io.Serializable;

/**
 * Класс для редактирования конфигурации приложения
 */
public class ConfigdSas implements Serializable{
    private static final long serialVersionUID = 1L;
    /**
     * Compile-time constant, so code that branches on it is settled when the app is built.
     */
    public static final boolean ENABLE_ADMOB_ADS = false; // Переключение для включения АдМоб

}
