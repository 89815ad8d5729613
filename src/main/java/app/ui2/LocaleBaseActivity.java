/*
 * Gives every subclass activity a base context whose locale list holds only the app's current
 * language. attachBaseContext stores the application context the first time, then refreshes the
 * language in Strings before it builds the new configuration. The configuration is copied from the
 * incoming one.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

public abstract class LocaleBaseActivity extends Activity {
    @Override
    public final void attachBaseContext(Context context) {
        if (Strings.appContext == null) {
            Strings.appContext = context.getApplicationContext();
        }
        if (Strings.appContext != null) {
            Strings.refreshLanguage();
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocales(new LocaleList(Strings.currentLanguage().locale));
        context = context.createConfigurationContext(configuration);
        super.attachBaseContext(context);
    }
}
