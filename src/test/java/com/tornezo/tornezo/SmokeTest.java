package com.tornezo.tornezo;

import android.app.Activity;
import org.junit.Test;
import org.robolectric.Robolectric;
import static org.junit.Assert.*;

public class SmokeTest extends AppTestBase {
    @Test
    public void splashToTutorial() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        assertTrue(FileHelper.getFile(splash, "provider").toString().contains("012"));
        idleFor(2000);
        TutorialActivity t = startNext(TutorialActivity.class);
        assertNotNull(t);
    }
}
