package com.calmeto.main.settings;

/**
 * One choice in a SettingOptionsDialog list: the text shown, an optional key, the value saved
 * when it is picked, and whether it is the current choice.
 */
public class OptionItem {
    public String title;
    public String key;
    public int index;
    public boolean selected;

    public OptionItem(String title, int index, boolean selected) {
        this(title, null, index, selected);
    }

    public OptionItem(String title, String key, int index, boolean selected) {
        this.title = title;
        this.key = key;
        this.index = index;
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public int getIndex() {
        return index;
    }

    public boolean isSelected() {
        return selected;
    }
}
