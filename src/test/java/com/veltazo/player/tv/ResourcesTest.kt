/*
 * Checks that every static field in each nested class of R resolves, through the app's resources,
 * back to the same type and entry names.
 */
package com.veltazo.player.tv

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test fun everyIdOfRNamesItsResource() {
        val resources = RuntimeEnvironment.getApplication().resources
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            // getInt(null) reads the static field's id.
            val id = field.getInt(null)
            assertEquals(type.simpleName + "/" + field.name, resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id))
        }
    }
}
