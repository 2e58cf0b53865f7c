/*
 * Checks that each field of R's nested classes whose resource the app compiled holds the same id
 * that Resources finds by type and name.
 */
package com.zenvarex.roadqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** R.java is kept by hand: every resource that the build compiles keeps the id R.java gives it. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void compiledResourcesKeepTheIdsOfRJava() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field f : type.getFields()) {
                int id = res.getIdentifier(f.getName(), type.getSimpleName(), "com.zenvarex.roadqu");
                // getIdentifier gives 0 for a name the build did not compile, so such fields are
                // skipped; the final count stops the test passing with nothing matched.
                if (id != 0) {
                    assertEquals(type.getSimpleName() + "." + f.getName(), f.getInt(null), id);
                    checked++;
                }
            }
        }
        assertTrue(checked > 0);
    }
}
