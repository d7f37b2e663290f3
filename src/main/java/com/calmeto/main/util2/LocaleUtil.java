/*
 * Decides, stores and applies the app's display language. A chosen Locale is saved as Gson JSON in
 * a private preferences file. resolveLocale maps the saved locale, or else the system locale, onto
 * one of the constants here and falls back to English; getLanguageCode turns the result into a
 * short code. setLanguage applies the saved locale to both a given context and the application
 * context. selectLanguage maps a user's pick to a constant, saves it if it differs from the
 * application context's current locale, and posts a relaunch event.
 */
package com.calmeto.main.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.syrenor.spn.browser.BrowserEventReporter;
import com.common.unit.AnalyticsReporter;
import com.common.unit.ui.BusRegistrar;
import com.common.unit.ui.Logger;
import com.calmeto.main.home.bean.EventbusEvents;
import com.calmeto.main.start.DvbApplication;
import com.google.gson.Gson;

import java.util.Locale;

/**
 * Android 语言切换的工具类
 */
public class LocaleUtil {

	/**
	 * The Chinese constants carry a script variant, Hans or Hant, which getLanguageCode uses to
	 * tell them apart; the other constants set only a language.
	 */
	public static final Locale CHINESE_SIMPLIFIED = new Locale("zh", "CN", "Hans");
	public static final Locale ENGLISH = new Locale("en", "", "");
	public static final Locale JAPANESE = new Locale("ja", "", "");
	public static final Locale KOREAN = new Locale("ko", "", "");
	public static final Locale HINDI = new Locale("hi", "", "");

	public static final Locale CHINESE_TRADITIONAL = new Locale("zh", "TW", "Hant");
	public static final Locale SPANISH = new Locale("es", "", "");

	public static final Locale FRENCH = new Locale("fr", "", "");
	public static final Locale INDONESIAN = new Locale("in", "", "");

	public static final Locale BENGALI = new Locale("bn", "", "");

	public static final Locale MARATHI = new Locale("mr", "", "");
	public static final Locale TELUGU = new Locale("te", "", "");
	public static final Locale TAMIL = new Locale("ta", "", "");
	public static final Locale GUJARATI = new Locale("gu", "", "");
	public static final Locale KANNADA = new Locale("kn", "", "");
	public static final Locale MALAYALAM = new Locale("ml", "", "");
	public static final Locale PUNJABI = new Locale("pa", "", "");

	public static boolean languageChanged = false;

	public static String LANGUAGE = "language";

	/**
	 * 功能：获取保存的区域
	 */
	public static Locale getSavedLocale(Context context) {
		if (context == null) {
			return null;
		}
		// With an empty default, Gson returns null, and callers read that as "no saved choice".
		String languageStr = context.getSharedPreferences("locale_sp_file", Context.MODE_PRIVATE).getString("locale_sp_key", "");

		Locale savedLocale = new Gson().fromJson(languageStr, Locale.class);
		return savedLocale;
	}

	private static void saveLocale(Context context, Locale language) {
		if (context == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences("locale_sp_file", Context.MODE_PRIVATE).edit();
		editor.putString("locale_sp_key", new Gson().toJson(language));
		editor.apply();

		Logger.d("mtest", " setLocale : " + language);
	}

	private static Context updateContextLocale(Context context, Locale type, boolean needSaveLocale) {

		if (context == null) {
			return context;
		}
		// Normalizes a Chinese locale to one of the two Chinese constants. The variant is checked
		// first, and the country check then reads the possibly replaced locale, so zh_TW_Hans ends
		// as CHINESE_SIMPLIFIED. A zh locale with neither marker passes through unchanged.
		if (type != null && type.getLanguage().startsWith("zh")) {

			if (type.getVariant().contains("Hans")) {
				type = CHINESE_SIMPLIFIED;
			} else if (type.getVariant().contains("Hant")) {
				type = CHINESE_TRADITIONAL;
			}

			if (type.getCountry().contains("CN")) {
				type = CHINESE_SIMPLIFIED;
			} else if (type.getCountry().contains("TW")) {
				type = CHINESE_TRADITIONAL;
			}
		}

		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			config.setLocale(type);
		} else {
			config.locale = type;
		}

		DisplayMetrics dm = resources.getDisplayMetrics();
		// The caller's flag lets setLanguage save the choice once while also updating the
		// application context without saving.
		if (needSaveLocale) {
			saveLocale(context, type);
		}
		// Updates this context's Resources in place, and also returns a new context built from the
		// same configuration.
		resources.updateConfiguration(config, dm);

		return context.createConfigurationContext(config);
	}

	private static boolean isLocaleChanged(Context context, Locale languageType) {
		if (context == null) {
			return false;
		}
		boolean isChanged = false;
		if (languageType != null) {
			Locale currentLocale = getCurrentLocale(context);
			// Compares language, country and variant, so zh_CN without the Hans variant counts as
			// different from CHINESE_SIMPLIFIED.
			isChanged = !currentLocale.equals(languageType);
		}
		return isChanged;
	}

	private static Locale getCurrentLocale(Context context) {
		if (context == null) {
			return null;
		}
		Locale locale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// From API 24 the configuration holds a locale list, whose first entry is the primary
			// locale.
			locale = context.getResources().getConfiguration().getLocales().get(0);
		} else {
			locale = context.getResources().getConfiguration().locale;
		}

		Log.d("mtest", " getCurrentLocale  language: " + locale.getLanguage() + "   locale: " + locale);
		return locale;
	}

	/**
	 * 功能：根据上下文的区域是否改变来更新区域。
	 */
	public static boolean updateLocaleIfChanged(Context context, Locale language) {
		if (context == null) {
			return false;
		}
		// Only saves the new locale. It reaches the resources later, when setLanguage or
		// refreshLanguage reads the saved value.
		if (isLocaleChanged(context, language)) {
			saveLocale(context, language);
			return true;
		}
		return false;
	}

	/**
	 * 功能：获取要显示的语言，如果是拿不到展示英文
	 */
	private static Locale resolveLocale(Context context) {
		if (context == null) {
			return null;
		}

		// A saved choice wins over the system locale. Each branch maps a language prefix onto a
		// constant, so returned locales compare with equals.
		Locale savedLocale = getSavedLocale(context);

		if (savedLocale == null) {
			Locale currentLocale = getCurrentLocale(context);
			if (currentLocale == null) {
				return ENGLISH;
			}
			String language = currentLocale.getLanguage();

			// Unlike the saved branch, a zh locale with no script variant and no CN or TW country
			// falls through to English here.
			if (language.startsWith("zh")) {
				if (currentLocale.getVariant().contains("Hans")) {
					return CHINESE_SIMPLIFIED;
				} else if (currentLocale.getVariant().contains("Hant")) {
					return CHINESE_TRADITIONAL;
				} else if (currentLocale.getCountry().contains("CN")) {
					return CHINESE_SIMPLIFIED;
				} else if (currentLocale.getCountry().contains("TW")) {
					return CHINESE_TRADITIONAL;
				}
			} else if (language.startsWith("en")) {
				return ENGLISH;
			} else if (language.startsWith("ja")) {
				return JAPANESE;
			} else if (language.startsWith("ko")) {
				return KOREAN;
			} else if (language.startsWith("hi")) {
				return HINDI;
			} else if (language.startsWith("es")) {
				return SPANISH;
			} else if (language.startsWith("fr")) {
				return FRENCH;
			} else if (language.startsWith("bn")) {
				return BENGALI;
			} else if (language.startsWith("mr")) {
				return MARATHI;
			} else if (language.startsWith("te")) {
				return TELUGU;
			} else if (language.startsWith("ta")) {
				return TAMIL;
			} else if (language.startsWith("gu")) {
				return GUJARATI;
			} else if (language.startsWith("kn")) {
				return KANNADA;
			} else if (language.startsWith("ml")) {
				return MALAYALAM;
			} else if (language.startsWith("pa")) {
				return PUNJABI;
			} else if (language.startsWith("in")) {
				return INDONESIAN;
			}
			// Unlisted languages, for example de, fall back to English.
			return ENGLISH;
		} else {
			if (savedLocale.getLanguage().startsWith("zh")) {

				if (savedLocale.getVariant().contains("Hans")) {
					return CHINESE_SIMPLIFIED;
				} else if (savedLocale.getVariant().contains("Hant")) {
					return CHINESE_TRADITIONAL;
				} else if (savedLocale.getCountry().contains("CN")) {
					return CHINESE_SIMPLIFIED;
				} else if (savedLocale.getCountry().contains("TW")) {
					return CHINESE_TRADITIONAL;
				} else {
					// A saved zh locale with no recognized script or country is returned as it is.
					return savedLocale;
				}
			} else if (savedLocale.getLanguage().startsWith("en")) {
				return ENGLISH;
			} else if (savedLocale.getLanguage().startsWith("ja")) {
				return JAPANESE;
			} else if (savedLocale.getLanguage().startsWith("ko")) {
				return KOREAN;
			} else if (savedLocale.getLanguage().startsWith("hi")) {
				return HINDI;
			} else if (savedLocale.getLanguage().startsWith("es")) {
				return SPANISH;
			} else if (savedLocale.getLanguage().startsWith("fr")) {
				return FRENCH;
			} else if (savedLocale.getLanguage().startsWith("bn")) {
				return BENGALI;
			} else if (savedLocale.getLanguage().startsWith("mr")) {
				return MARATHI;
			} else if (savedLocale.getLanguage().startsWith("te")) {
				return TELUGU;
			} else if (savedLocale.getLanguage().startsWith("ta")) {
				return TAMIL;
			} else if (savedLocale.getLanguage().startsWith("gu")) {
				return GUJARATI;
			} else if (savedLocale.getLanguage().startsWith("kn")) {
				return KANNADA;
			} else if (savedLocale.getLanguage().startsWith("ml")) {
				return MALAYALAM;
			} else if (savedLocale.getLanguage().startsWith("pa")) {
				return PUNJABI;
			} else if (savedLocale.getLanguage().startsWith("in")) {
				return INDONESIAN;
			}
		}

		return ENGLISH;
	}

	public static void refreshLanguage(Context base) {
		// Passing null makes setLanguage use the saved locale.
		setLanguage(base, null);
	}

	/**
	 * 未传入语言时会利用保存的语言
	 */
	public static void setLanguage(Context context, Locale language) {

		if (context == null) {
			return;
		}

		final Locale locale1 = getCurrentLocale(context);
		Log.d("mtest", "setLanguage  locale1:" + locale1);

		Log.d("mtest", "setLanguage  locale:" + language + "  LanguageUtil.getLocale(): " + getSavedLocale(context));

		// With no explicit locale the saved one is used. If nothing was saved either, the
		// context's current locale is reapplied and saved, so later calls find a saved value.
		if(language ==null){
			language = getSavedLocale(context);
		}

		Log.d("mtest", "saveLocale :" + language + " " + (language == null ? "" : (language.getLanguage())));

		if (language != null) {
			// The given context is updated and the locale is saved; the application context is
			// then updated without saving again, so lookups through either context use the same
			// locale.
			updateContextLocale(context, language, true);
			Logger.d("mtest", "updateLocaleNoJudge after baseContext: " + getSavedLocale(context) + "  baseContext: " + context.hashCode());
			Logger.d("mtest", "updateLocaleNoJudge DvbApplication.getContext(): " + DvbApplication.getContext().hashCode());
			final Context context2 = updateContextLocale(DvbApplication.getContext(), language, false);
			Logger.d("mtest", "updateLocaleNoJudge after : " + getCurrentLocale(DvbApplication.getContext()));
			Logger.d("mtest", "updateLocaleNoJudge after2 : " + getCurrentLocale(context2) + "  context: " + context2.hashCode());
		} else {
			final Locale currentLocale1 = getCurrentLocale(context);
			if (currentLocale1 != null) {
				updateContextLocale(context, currentLocale1, true);
				updateContextLocale(DvbApplication.getContext(), currentLocale1, false);
			}
		}

	}


	public static String getLanguageCode(Context context) {

		if (context == null) {
			return null;
		}
		Locale locale = resolveLocale(context);

		if (locale == null) {
			return "en";
		}

		String language;
		// Chinese results carry a variant: CHINESE_TRADITIONAL gives zh-hant, while KOREAN gives
		// ko.
		if (locale.getVariant().equals("Hant")) {
			language = "zh-hant";
		} else if (locale.getVariant().equals("Hans")) {
			language = "zh-hans";
		} else {
			language = locale.getLanguage();
		}

		return language;
	}

	/**
	 * Unlike the other readers, this method has no null check, so context must be non-null.
	 */
	public static String getCurrentLanguage(Context context) {
		Locale locale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locale = context.getResources().getConfiguration().getLocales().get(0);
		} else {
			locale = context.getResources().getConfiguration().locale;
		}
		return locale.getLanguage();
	}

	/**
	 * 功能：用户主动选择语言
	 */
	public static void selectLanguage(String localeLanguage , String from) {
		Logger.d("mtest", "setUserSelectLanguage  localeLanguage: " + localeLanguage);
		BrowserEventReporter.INSTANCE.reportAllLanguageManual(localeLanguage);
		AnalyticsReporter.logEventWithParam("dl_language", "value", localeLanguage);
		// Any code not matched below, including en, zh, ja, ko and es, ends as English.
		Locale locale = LocaleUtil.ENGLISH;

		if (LocaleUtil.HINDI.getLanguage().equalsIgnoreCase(localeLanguage)) {
			locale = LocaleUtil.HINDI;
		} else if (LocaleUtil.BENGALI.getLanguage().equalsIgnoreCase(localeLanguage)) {
			locale = LocaleUtil.BENGALI;
		} else if (LocaleUtil.MARATHI.getLanguage().equalsIgnoreCase(localeLanguage)) {
			locale = LocaleUtil.MARATHI;
		} else if (LocaleUtil.TELUGU.getLanguage().equalsIgnoreCase(localeLanguage)) {
			locale = LocaleUtil.TELUGU;
		} else if (LocaleUtil.TAMIL.getLanguage().equalsIgnoreCase(localeLanguage)) {
			locale = LocaleUtil.TAMIL;
		} else if (LocaleUtil.GUJARATI.getLanguage().equalsIgnoreCase(localeLanguage)) {
			locale = LocaleUtil.GUJARATI;
		} else if (LocaleUtil.KANNADA.getLanguage().equalsIgnoreCase(localeLanguage)) {
			locale = LocaleUtil.KANNADA;
		} else if (LocaleUtil.MALAYALAM.getLanguage().equalsIgnoreCase(localeLanguage)) {
			locale = LocaleUtil.MALAYALAM;
		} else if (LocaleUtil.PUNJABI.getLanguage().equalsIgnoreCase(localeLanguage)) {
			locale = LocaleUtil.PUNJABI;
		} else if (LocaleUtil.FRENCH.getLanguage().equalsIgnoreCase(localeLanguage)) {
			locale = LocaleUtil.FRENCH;
		}else if (LocaleUtil.INDONESIAN.getLanguage().equalsIgnoreCase(localeLanguage)) {
			locale = LocaleUtil.INDONESIAN;
		}

		Logger.d("mtest", "setUserSelectLanguage  locale: " + locale);
		// Checks the pick against the application context's current locale. If it is unchanged
		// nothing is written, but the relaunch event below is posted either way.
		LocaleUtil.updateLocaleIfChanged(DvbApplication.getContext(), locale);

		BusRegistrar.post(new EventbusEvents.RelaunchAppEvent(from));
	}

	public static boolean isChineseOrEnglish() {
		String language = getCurrentLanguage(DvbApplication.getContext());
		// Compares only the language code, so both Chinese scripts count as Chinese.
		return language.equalsIgnoreCase(LocaleUtil.CHINESE_SIMPLIFIED.getLanguage()) || language.equalsIgnoreCase(LocaleUtil.ENGLISH.getLanguage());
	}



}
