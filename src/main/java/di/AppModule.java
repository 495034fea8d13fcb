/*
 * Tells Dagger how to build the objects the component exposes, each from the Application passed
 * in. Bindings marked Singleton are built once per component; the Context binding is unscoped but
 * always returns that same Application, and both repositories are built on it.
 */
package di;

import android.app.Application;
import android.content.Context;

import app.cull.ContentDetectionRepository;
import app.cull.ContentMeasurementRepository;
import app.cull.DetectionRepository;
import app.cull.MeasurementRepository;
import app.measure.DefaultPrefsSource;
import app.measure.PrefsSource;
import app.tools.DefaultLocaleSupplier;
import app.tools.LocaleSupplier;
import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class AppModule {
    private final Application application;

    public AppModule(Application application) {
        this.application = application;
    }

    @Provides
    Context context() {
        return application;
    }

    @Provides @Singleton
    PrefsSource prefsSource() {
        return new DefaultPrefsSource();
    }

    /**
     * Dagger passes in the Context from the binding above.
     */
    @Provides @Singleton
    MeasurementRepository measurementRepository(Context context) {
        return new ContentMeasurementRepository(context);
    }

    @Provides @Singleton
    DetectionRepository detectionRepository(Context context) {
        return new ContentDetectionRepository(context);
    }

    @Provides @Singleton
    LocaleSupplier localeSupplier() {
        return new DefaultLocaleSupplier();
    }
}
