package com.bradavik.straykids.bayam;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import stubs.AudioServer;

/**
 * Base of the tests that run on every audio screen: the stand-in server, the services' host and
 * the screen as Android builds it. Subclasses run with @RunWith(ParameterizedRobolectricTestRunner.class).
 */
abstract class ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> sections() {
        return Arrays.asList(new Object[][]{{"505793"}, {"505805"}, {"505808"}, {"505814"}, {"505832"}});
    }

    final String section;
    final Class<? extends Activity> screenClass;
    AudioServer server;
    AppHost host;
    ActivityController<? extends Activity> controller;

    ScreenTest(String section) {
        this.section = section;
        try {
            screenClass = Class.forName("com.bradavik.straykids.bayam.Audio" + section).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void startHost() throws IOException {
        server = AudioServer.start(8765);
        host = new AppHost();
    }

    @After
    public void stopServer() {
        // LocalBroadcastManager outlives the test: a screen left open would hear the next test's broadcasts.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Opens the screen with the given launch intent extras (may be null) and runs what it starts. */
    Activity open(Intent intent) {
        if (intent == null) {
            intent = new Intent();
        }
        intent.setClassName(RuntimeEnvironment.getApplication(), screenClass.getName());
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        host.run();
        return controller.get();
    }

    /** Closes the open screen as Android does when it is left. */
    void close() {
        controller.pause().stop().destroy();
        controller = null;
        host.run();
    }

    /** The toolbar's refresh item, whose action view is the spinner. */
    MenuItem refreshItem() {
        return ((Toolbar) controller.get().findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
    }

    /** A resource of this section, such as "track_files" of type "array". */
    int res(String name, String type) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(
                "Audio" + section + "_" + name, type, RuntimeEnvironment.getApplication().getPackageName());
    }
}
