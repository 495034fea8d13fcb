/*
 * Checks which provider decides a feature in the shared FeatureRegistry. With no extra providers,
 * COPY_DB reads false and PANO_CAPTURE reads true. Among extra providers that override, the lower
 * version wins. Once copy_db is stored through SharedPrefsFeatureProvider, COPY_DB stays on even
 * beside a version 5 provider that answers false.
 */
package feature;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureRegistryTest {

    /**
     * Overrides every feature with one fixed value, so only its version sets its rank.
     */
    private static FeatureProvider provider(int version, boolean value) {
        return new FeatureProvider() {
            public boolean isOverridden(Feature feature) { return true; }
            public int getVersion() { return version; }
            public boolean getValue(Feature feature) { return value; }
        };
    }

    @Test
    public void lowestVersionThatOverridesDecides() {
        FeatureRegistry registry = FeatureRegistry.INSTANCE;
        registry.setExtraProviders(Collections.emptyList());
        assertFalse(registry.isFeatureEnabled(AppFeature.COPY_DB));
        assertTrue(registry.isFeatureEnabled(AppFeature.PANO_CAPTURE));

        // Version 5, which answers true, beats version 9, which answers false, even though it is
        // listed second.
        registry.setExtraProviders(Arrays.asList(provider(9, false), provider(5, true)));
        assertTrue(registry.isFeatureEnabled(AppFeature.COPY_DB));

        // the stored server flags (version 3) come before both
        SharedPrefsFeatureProvider.INSTANCE.updateFeatures(Collections.singletonList("copy_db"));
        registry.setExtraProviders(Arrays.asList(provider(5, false)));
        assertTrue(registry.isFeatureEnabled(AppFeature.COPY_DB));
        assertFalse(registry.isFeatureEnabled(AppFeature.QR_DETECTION));
    }
}
