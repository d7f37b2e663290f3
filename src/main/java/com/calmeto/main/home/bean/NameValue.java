package com.calmeto.main.home.bean;

/**
 * A name with its value: a drawable id (Integer) or a logo URL (String).
 */
public class NameValue {

    public String name;
    public Object value;

    public NameValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
