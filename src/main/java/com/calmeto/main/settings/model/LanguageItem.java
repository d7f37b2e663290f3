package com.calmeto.main.settings.model;

/**
 * One entry of the conf_language assets: the locale key, its name, the short label shown on the
 * tile and the tile colour ("#RRGGBB").
 */
public class LanguageItem {
    private String key;
    private String name;
    private String value;
    private String color;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }
}
