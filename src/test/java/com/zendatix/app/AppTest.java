/*
 * Base of the app's Robolectric tests: the stand-in and the app.server setting are in place before
 * the class's first test creates the application, and each test starts from the seed.
 */
package com.zendatix.app;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @BeforeClass public static void host() { TestHost.server(); }

    @Before public void seed() { TestHost.reset(); }
}
