/*
 * Compares the symbol file written by aapt2, whose path comes from the aapt2.symbols system
 * property, with the static int fields of the compiled R classes. Both sides go into sorted maps
 * keyed "type/name" with hex id values. assertEquals then reports any entry that differs or exists
 * on one side only.
 */
package com.sytenia.bonedict.patient;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeMap;

import org.junit.Test;

/** Every resource that aapt2 linked has the id that the committed R.java gives it. */
public class StableIdsTest {

    @Test
    public void linkedResourcesKeepTheIdsOfR() throws Exception {
        TreeMap<String, String> linked = new TreeMap<String, String>();
        TreeMap<String, String> committed = new TreeMap<String, String>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("aapt2.symbols")))) {
            // A plain id line splits into four fields: "int", type, name and hex id.
            String[] f = line.trim().split(" "); // int layout main 0x7f030005
            // Lines whose first field is "int[]", and int lines of type styleable, are skipped.
            // Those entries are arrays or attribute indices rather than resource ids.
            if (f.length == 4 && f[0].equals("int") && !f[1].equals("styleable")) {
                linked.put(f[1] + "/" + f[2], f[3]);
                Class<?> type = Class.forName(R.class.getName() + "$" + f[1]);
                Field field = type.getField(f[2]);
                if (Modifier.isStatic(field.getModifiers())) {
                    // Formats the field the way aapt2 writes ids, for example 2130903045 becomes
                    // "0x7f030005". A symbol that has no R field throws before this point, which
                    // fails the test.
                    committed.put(f[1] + "/" + f[2], String.format("0x%08x", field.getInt(null)));
                }
            }
        }
        assertEquals(committed, linked);
    }
}
