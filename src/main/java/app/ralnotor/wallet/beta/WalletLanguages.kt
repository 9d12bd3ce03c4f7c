/*
 * Stores and reads the wallet's chosen language and builds resources for it. On Android 13
 * (TIRAMISU) and later, the choice lives in the system LocaleManager's application locales.
 * Earlier versions keep it in private shared preferences. migrateIfNeeded copies a preference
 * value into LocaleManager once, so it must run before selection is read on newer devices for that
 * value to count. locale turns the choice into a Locale, and configuration and resources apply
 * that Locale to a context.
 */
package app.ralnotor.wallet.beta

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale

internal object WalletLanguages {
    private const val PREFERENCES = "wallet-language-v1"
    private const val SELECTED = "selected"
    private const val MIGRATED = "framework-migrated"
    /**
     * The empty tag means follow the device language.
     */
    val tags = listOf("", "en", "ru")

    fun selection(context: Context): String {
        val root = rootWalletContext(context)
        val selected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            root.getSystemService(LocaleManager::class.java)!!.applicationLocales
                .takeIf { !it.isEmpty }
                ?.get(0)
                ?.language
                .orEmpty()
        } else {
            root.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(SELECTED, "").orEmpty()
        }
        // On newer devices only the language of the first app locale counts, so "ru-RU" yields
        // "ru". An empty list yields "", which is kept because "" is in tags. A value outside
        // tags, such as "de", becomes "en".
        return selected.takeIf(tags::contains) ?: "en"
    }

    fun migrateIfNeeded(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val root = rootWalletContext(context)
        val preferences = root.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // The flag makes migration run at most once, even when nothing was copied.
        if (preferences.getBoolean(MIGRATED, false)) return
        val manager = root.getSystemService(LocaleManager::class.java)!!
        val selected = preferences.getString(SELECTED, "").orEmpty()
        // An app locale already set in the framework wins over the stored preference, and a stored
        // "" is not copied.
        if (manager.applicationLocales.isEmpty && selected in listOf("en", "ru")) {
            manager.applicationLocales = LocaleList.forLanguageTags(selected)
        }
        // commit writes synchronously, and check throws IllegalStateException if the write fails.
        check(preferences.edit().putBoolean(MIGRATED, true).commit())
    }

    fun select(context: Context, tag: String) {
        // Any other tag throws IllegalArgumentException.
        require(tag in tags)
        val root = rootWalletContext(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // For "", forLanguageTags returns an empty list, which clears the app locale so the
            // device language applies.
            root.getSystemService(LocaleManager::class.java)!!.applicationLocales =
                LocaleList.forLanguageTags(tag)
        } else {
            check(
                root.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(SELECTED, tag)
                    .commit(),
            )
        }
    }

    fun locale(context: Context): Locale {
        val selected = selection(context)
        if (selected.isNotEmpty()) return Locale.forLanguageTag(selected)
        val systemLocales = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            rootWalletContext(context).getSystemService(LocaleManager::class.java)!!.systemLocales
        } else {
            Resources.getSystem().configuration.locales
        }
        // For example, device locales [de-DE, ru-RU, en-US] give ru-RU; a list with no English or
        // Russian locale gives Locale.ENGLISH.
        return supportedDeviceLocale(systemLocales)
    }

    internal fun supportedDeviceLocale(device: LocaleList): Locale {
        for (index in 0 until device.size()) {
            val locale = device[index]
            if (locale.language in listOf("en", "ru")) return locale
        }
        return Locale.ENGLISH
    }

    /**
     * Copying the current configuration means only the locales and the layout direction change.
     */
    fun configuration(context: Context): Configuration = Configuration(context.resources.configuration).apply {
        val target = locale(context)
        setLocales(LocaleList(target))
        setLayoutDirection(target)
    }

    fun resources(context: Context): Resources =
        context.createConfigurationContext(configuration(context)).resources
}
