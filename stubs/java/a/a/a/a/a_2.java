// Stand-in for the locale helper library that the app names in obfuscated form (a.a.a.a.a_2; not
// served by a registry): a() gives the locale in use, a(context, key, setDefault) applies the
// language stored in the preferences under key, with the phone's country, to the context's
// resources (and, if asked, as the process default).
package a.a.a.a;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

public class a_2 {
    public static Locale a() {
        return Locale.getDefault();
    }

    public static void a(Context context, String preferenceKey, boolean setDefault) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString(preferenceKey, "");
        if (TextUtils.isEmpty(language)) {
            return;
        }
        Locale locale = new Locale(language, Resources.getSystem().getConfiguration().getLocales().get(0).getCountry());
        if (setDefault) {
            Locale.setDefault(locale);
        }
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
