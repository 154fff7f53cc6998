/*
 * Checks that every int id in R resolves to a resource of the same type and name, and that the
 * overseas country labels and OVERSEAS_CODES have the same length.
 */
package ai.melsara.mirage

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /** R.java's ids are the truth: the built apk must carry each under the same name. */
    @Test fun everyRFieldNamesItsResource() {
        val res = RuntimeEnvironment.getApplication().resources
        for (type in R::class.java.declaredClasses) for (f in type.declaredFields) {
            // Only plain int ids are checked, so int[] fields such as styleable arrays are
            // skipped.
            if (f.type != Int::class.javaPrimitiveType) continue
            assertEquals("ai.melsara.mirage:${type.simpleName}/${f.name}", res.getResourceName(f.getInt(null)))
        }
        // The labels and codes must match one for one: spinner position 1 is read as code "44"
        // elsewhere.
        assertEquals(OVERSEAS_CODES.size, res.getStringArray(R.array.overseas_countries).size)
    }
}
