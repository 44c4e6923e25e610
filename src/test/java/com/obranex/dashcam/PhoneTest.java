package com.obranex.dashcam;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The base of the tests that run the app: a phone with its storage in a temporary folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Screen.class)
public abstract class PhoneTest
{
    @Rule
    public TemporaryFolder sdcard = new TemporaryFolder();
    protected Phone phone;
    protected PropertieAccess pa;

    @Before
    public void phone()
    {
        phone = new Phone(sdcard.getRoot());
        pa = new PropertieAccess(phone.app, "default.properties");
    }

    @After
    public void finish()
    {
        Phone.Screen.on_lock = null;
        phone.finish_all();
        // as in a new process, no USB scan is left over for the next test
        ReflectionHelpers.setStaticField(WebcamManager.class, "usbaccess", null);
    }

    /** The camera screen with the virtual camera attached, once its status line says Running. */
    protected MainActivity running()
    {
        phone.attach_camera(true);
        MainActivity main = phone.launch(MainActivity.class);
        assertTrue(phone.run_until(() -> "Running".equals(Phone.status(main)), 10000));
        return main;
    }
}
