/*
 * Dagger component that hands out the app-wide context, preferences source, repositories and
 * locale supplier; its Singleton scope keeps one instance of each scoped binding per component.
 */
package di;

import android.content.Context;

import app.cull.DetectionRepository;
import app.cull.MeasurementRepository;
import app.measure.PrefsSource;
import app.tools.LocaleSupplier;
import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {
    Context context();

    PrefsSource prefsSource();

    MeasurementRepository measurementRepository();

    DetectionRepository detectionRepository();

    LocaleSupplier localeSupplier();
}
