/*
 * Checks under Robolectric that the main activity starts with its Service bound and ends up
 * showing the fragment tagged "obderex:home".
 */
package com.obderex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.obderex.irc.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObdeRexTest {

    @Test
    public void startsAndShowsTheHomeScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Service service = Robolectric.setupService(Service.class);
        // Robolectric runs no real service binding, so the shadow application returns this
        // Service's binder whenever the activity binds to that component; without it the activity
        // would never get its connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service.class), service.onBind(null));

        ObdeRex activity = Robolectric.buildActivity(ObdeRex.class).setup().get();
        // Running the main looper's queued tasks lets work posted during setup, such as fragment
        // commits, finish before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("obderex:home"));
    }
}
