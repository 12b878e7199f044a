package com.novinsheed.mpa3;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void stringsResolveThroughR() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        assertEquals("Resigned: ", context.getString(R.string.resigned));
    }
}
