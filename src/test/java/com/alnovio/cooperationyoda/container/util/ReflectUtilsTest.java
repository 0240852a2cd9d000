/*
 * Checks that ReflectUtils follows dot-separated field paths for reads and writes, going one
 * object per segment and searching superclasses for private fields. It also checks that missing
 * fields, a static final field and a null target all fail with exceptions.
 */
package com.alnovio.cooperationyoda.container.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ReflectUtilsTest {
    static class Base {
        private int hidden = 1;
    }

    static class Inner extends Base {
        private String name = "a";
    }

    static class Outer extends Base {
        private static final Object FIXED = new Object();
        private Inner inner = new Inner();
    }

    @Test
    public void readsAndWritesDottedPathsThroughSuperclasses() {
        Outer outer = new Outer();

        ReflectUtils.setFieldValues(outer, "inner.name", "b");
        // hidden is declared only on Base, so these calls pass only if the lookup climbs from
        // Inner and Outer to their superclass.
        ReflectUtils.setFieldValues(outer, "inner.hidden", 5);
        ReflectUtils.setFieldValues(outer, "hidden", 3);

        assertEquals("b", ReflectUtils.getFieldValues(outer, "inner.name"));
        assertEquals(5, ReflectUtils.getFieldValues(outer, "inner.hidden"));
        // getFieldValues returns the int boxed, so it equals the Integer 5.
        assertEquals(3, ReflectUtils.getFieldValues(outer, "hidden"));
    }

    @Test(timeout = 10000)
    public void aMissingOrUnsettableFieldOrObjectThrows() {
        Outer outer = new Outer();
        assertThrows(RuntimeException.class, () -> ReflectUtils.getFieldValues(outer, "inner.missing"));
        assertThrows(RuntimeException.class, () -> ReflectUtils.setFieldValues(outer, "missing", 1));
        // FIXED is static final, which reflection refuses to set even after setAccessible.
        assertThrows(RuntimeException.class, () -> ReflectUtils.setFieldValues(outer, "FIXED", 1));
        assertThrows(IllegalArgumentException.class, () -> ReflectUtils.getFieldValues(null, "hidden"));
    }
}
