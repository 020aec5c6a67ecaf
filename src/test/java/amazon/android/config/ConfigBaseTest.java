/*
 * Exercises ConfigBase through TestConfig, a subclass whose three values are built against a
 * registry that setUp makes fresh for every test, so no stored value passes from one test to the
 * next. Each test reads the same value objects again after changing a store behind them, so a read
 * reflects the store as it is at that moment. Server values are written straight into the SERVER
 * store's SharedPreferences, while overrides and INTERNAL values go through the registry's config
 * editors.
 */
package amazon.android.config;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Config values read through {@link ConfigBase}: defaults, values the server stored, local overrides of them, and
 * INTERNAL values kept apart per configuration. Each test uses a registry of its own, bound to this test's app.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigBaseTest {
    private enum Mode { OFF, SLOW, FAST }

    private static final class TestConfig extends ConfigBase {
        final ConfigurationValue<Integer> mRetries = newIntConfigValue("test_retries", 3, ConfigType.SERVER);
        final ConfigurationValue<Mode> mMode = newEnumConfigValue("test_mode", Mode.OFF, Mode.class, ConfigType.SERVER);
        /**
         * This INTERNAL value is stored under the namespace, a colon and this key, so
         * TestConfig("First") keeps it as First:lastShown.
         */
        final ConfigurationValue<Long> mLastShown = newLongConfigValue("lastShown", 0L, ConfigType.INTERNAL);

        TestConfig(final String namespace, final ConfigRegistry registry) {
            super(namespace, registry);
        }
    }

    private ConfigRegistry mRegistry;

    @Before
    public void setUp() {
        // A registry of this test's own, initialized with the Robolectric application whose
        // preferences back its stores.
        mRegistry = new ConfigRegistry();
        mRegistry.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void serverValuesReplaceDefaultsAndLocalOverridesWin() {
        final TestConfig config = new TestConfig("Test", mRegistry);
        assertEquals(3, config.mRetries.getValue().intValue());
        assertEquals(Mode.OFF, config.mMode.getValue());

        // The server's values arrive as strings in the server's store.
        mRegistry.getConfigEditor(ConfigType.SERVER).getSharedPreferences().edit()
                .putString("test_retries", "7").putString("test_mode", "fast").commit();
        // The stored strings are parsed on read: "7" becomes 7, and the lowercase "fast" still
        // finds Mode.FAST.
        assertEquals(7, config.mRetries.getValue().intValue());
        assertEquals(Mode.FAST, config.mMode.getValue());

        // An override in DEBUG_OVERRIDES comes before the server's store: with 7 from the server
        // and 9 here, the value reads 9.
        mRegistry.getConfigEditor(ConfigType.DEBUG_OVERRIDES).setStringConfig("test_retries", "9");
        mRegistry.getConfigEditor(ConfigType.DEBUG_OVERRIDES).setStringConfig("test_mode", "SLOW");
        assertEquals(9, config.mRetries.getValue().intValue());
        assertEquals(Mode.SLOW, config.mMode.getValue());

        // With its override removed, the retries value falls back to the server's 7; an override
        // naming no Mode constant gives the default OFF, not the server's FAST.
        mRegistry.getConfigEditor(ConfigType.DEBUG_OVERRIDES).remove("test_retries");
        mRegistry.getConfigEditor(ConfigType.DEBUG_OVERRIDES).setStringConfig("test_mode", "no_such_mode");
        assertEquals(7, config.mRetries.getValue().intValue());
        assertEquals(Mode.OFF, config.mMode.getValue());
    }

    /**
     * Values of type SERVER refuse updateValue with UnsupportedOperationException.
     */
    @Test(expected = UnsupportedOperationException.class)
    public void serverValuesCannotBeWrittenByTheApp() {
        new TestConfig("Test", mRegistry).mRetries.updateValue(5);
    }

    @Test
    public void internalValuesAreKeptPerNamespace() {
        final TestConfig first = new TestConfig("First", mRegistry);
        final TestConfig second = new TestConfig("Second", mRegistry);

        // The write goes into the INTERNAL store under First:lastShown, so Second, reading
        // Second:lastShown, still gets its default 0.
        first.mLastShown.updateValue(1234L);

        assertEquals(1234L, first.mLastShown.getValue().longValue());
        assertEquals(0L, second.mLastShown.getValue().longValue());
        assertEquals(1234L, mRegistry.getConfigEditor(ConfigType.INTERNAL).getLongConfig("First:lastShown", -1L));
        // A new TestConfig with the same namespace reads the stored 1234, so the value lives in
        // the store and not in the object.
        assertEquals(1234L, new TestConfig("First", mRegistry).mLastShown.getValue().longValue());
    }
}
