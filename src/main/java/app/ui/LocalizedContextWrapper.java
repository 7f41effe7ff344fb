/*
 * Builds a context whose resources use a chosen language, wrapping either the reconfigured context
 * or the original one.
 */
package app.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

public class LocalizedContextWrapper extends ContextWrapper {

    public LocalizedContextWrapper(Context base) {
        super(base);
    }

    @TargetApi(24)
    public static void applyLocale(Configuration config, Locale locale) {
        config.setLocale(locale);
        config.setLocales(new LocaleList(locale));
    }

    public static ContextWrapper wrap(Context context, String lang) {
        Configuration config = context.getResources().getConfiguration();
        // An empty language code skips reconfiguration and just wraps the given context. When a
        // code is given, the default locale is also changed for the whole process.
        if (!lang.equals("")) {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            applyLocale(config, locale);
            config.setLayoutDirection(locale);
            context = context.createConfigurationContext(config);
        }
        return new LocalizedContextWrapper(context);
    }

}
