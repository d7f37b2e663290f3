/*
 * Describes a list of LanguageItem objects so that Gson can parse a JSON array into that list.
 */
package com.syrenor.spn.activity;

import com.calmeto.main.settings.model.LanguageItem;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class LanguageListTypeToken extends TypeToken<List<? extends LanguageItem>> {
}
