/*
 * Application class that gives the base application exactly one feature provider and builds the
 * dependency-injection component lazily. On startup it lets the base class finish first, then
 * hands the component to the tools-level holder, then initializes error reporting and the Intercom
 * manager, in that order.
 */
package ee.almemex;

import di.AppComponent;
import di.AppModule;
import di.DaggerAppComponent;

import java.util.Collections;
import java.util.List;

import ui.BaseApplication;

import app.measure.ErrorReporter;
import app.measure.IntercomManager;

import feature.FeatureProvider;
import feature.OverrideFeatureProvider;

public class Application2 extends BaseApplication {
    private AppComponent appComponent;

    @Override
    protected List<FeatureProvider> getModules() {
        return Collections.singletonList(OverrideFeatureProvider.INSTANCE);
    }

    @Override
    protected AppComponent getAppComponent() {
        // The component is built on first request and cached, so onCreate and every later caller
        // share one instance.
        if (appComponent == null) {
            appComponent = DaggerAppComponent.builder()
                    .appModule(new AppModule(this))
                    .build();
        }
        return appComponent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app.tools.AppComponent.init(getAppComponent());
        ErrorReporter.init(this);
        IntercomManager.init(this);
    }
}
