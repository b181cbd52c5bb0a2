/*
 * Checks ReflectionUtils' lookups by name. It covers building instances from a class name with
 * constructor types given as classes or as type names, invoking public and private methods, and
 * reading a private field. An unknown class, type or method is expected to give null rather than
 * throw.
 */
package com.lf.vfslib.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ReflectionUtilsTest {

    /**
     * Target has only private members, so the calls below must reach declared rather than public
     * ones.
     */
    private static class Target {
        private final String secret = "hidden";

        private String whisper() {
            return "declared";
        }
    }

    @Test
    public void newInstanceByClasses() {
        assertEquals("abc", ReflectionUtils.newInstance(true, "java.lang.String", new Class[] {String.class}, "abc"));
        assertNull(ReflectionUtils.newInstance(true, "no.such.Class", null));
    }

    @Test
    public void newInstanceByTypeNames() {
        byte[] bytes = "hi".getBytes(StandardCharsets.UTF_8);
        // "[B" is the JVM name of byte[], so these types pick String(byte[], String); one unknown
        // type name makes the call give null.
        assertEquals("hi", ReflectionUtils.newInstance("java.lang.String", true, new String[] {"[B", "java.lang.String"}, bytes, "UTF-8"));
        assertNull(ReflectionUtils.newInstance("java.lang.String", true, new String[] {"[B", "no.such.Type"}, bytes, "UTF-8"));
    }

    @Test
    public void invokePublicThenDeclared() {
        assertEquals(3, ReflectionUtils.invoke(true, "abc", "length", null));
        assertEquals('b', ReflectionUtils.invoke(true, "abc", "charAt", new Class[] {int.class}, 1));
        assertEquals("declared", ReflectionUtils.invoke(true, new Target(), "whisper", null));
        assertNull(ReflectionUtils.invoke(true, "abc", "noSuchMethod", null));
    }

    @Test
    public void getDeclaredField() throws Exception {
        assertEquals("hidden", ReflectionUtils.getDeclaredField(new Target(), "secret"));
        assertEquals("hidden", ReflectionUtils.getDeclaredField(new Target(), null, "secret"));
    }
}
