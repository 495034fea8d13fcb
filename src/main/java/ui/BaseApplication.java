/*
 * At process start, after the platform's own onCreate, the subclass's feature providers are handed
 * to the FeatureRegistry singleton; getAppComponent is left for subclasses to supply.
 */
package ui;

import android.app.Application;

import java.util.List;

import di.AppComponent;
import feature.FeatureProvider;
import feature.FeatureRegistry;

/**
 * The app's Application base: hands the app's feature providers to the
 * registry.
 */
public abstract class BaseApplication extends Application {

    protected abstract List<FeatureProvider> getModules();

    protected abstract AppComponent getAppComponent();

    @Override
    public void onCreate() {
        super.onCreate();
        // getModules is called once per onCreate, and its list replaces the registry's extra
        // providers.
        FeatureRegistry.INSTANCE.setExtraProviders(getModules());
    }
}
