/*
 * Tests PreferenceList over a five-slot list of AlertProfile items kept in shared preferences. The
 * save helper takes the lowest free slot as the id, sets the name, and uses the name's length as
 * limitValue so stored values are easy to check. Each slot has its own preferences file, named by
 * the slot number followed by the suffix: slot 2 with "_limit" is "2_limit".
 */
package com.zaltefen.safe_speed_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PreferenceList: slots, delete marks and name lookups that limits and profiles rest on. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceListTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Capacity 5 and suffix "_limit"; once all five slots are taken, findFreeSlot returns -1.
     */
    private final PreferenceList<AlertProfile> list = new PreferenceList<>(AlertProfile.class, context, "_limit", 5);

    private AlertProfile save(String name) {
        AlertProfile limit = new AlertProfile();
        limit.id = list.findFreeSlot();
        limit.name = name;
        limit.limitValue = name.length();
        list.saveItem(limit);
        return limit;
    }

    @Test
    public void itemsTakeTheLowestFreeSlotAndDeletedSlotsAreReused() {
        assertEquals(0, save("A").id);
        assertEquals(1, save("B").id);
        assertEquals(2, save("CC").id);
        assertEquals(2f, list.loadItem(2).limitValue, 0f);
        assertEquals("CC", context.getSharedPreferences("2_limit", Context.MODE_PRIVATE).getString("name", null));

        // deleteByName returns false for a name that is already gone. The freed slot 1 loads as
        // null, like the never-used slot 4, and the next save takes slot 1 again.
        assertTrue(list.deleteByName("B"));
        assertFalse(list.deleteByName("B"));
        assertNull(list.loadItem(1));
        assertNull(list.loadItem(4));
        assertEquals(Arrays.asList("A", "CC"), list.getNames());
        assertEquals(1, save("D").id);
        assertEquals(3, list.findFreeSlot());

        // a full list has no free slot, and nothing is saved in its place
        save("E");
        save("F");
        // With the list full, an item whose id is -1 is refused by saveItem. getNames lists in
        // slot order, so "D" in slot 1 comes before "CC" in slot 2.
        assertEquals(-1, list.findFreeSlot());
        AlertProfile extra = new AlertProfile();
        extra.id = list.findFreeSlot();
        extra.name = "G";
        assertFalse(list.saveItem(extra));
        assertEquals(Arrays.asList("A", "D", "CC", "E", "F"), list.getNames());
    }

    @Test
    public void namesAreLookedUpInSlotOrder() {
        save("A");
        save("B");
        assertEquals(1, list.findByName("B").id);
        // findByName matches case exactly, and deleting "A" makes that name free again.
        assertNull(list.findByName("b"));
        assertFalse(list.isNameFree("A"));
        assertTrue(list.isNameFree("C"));
        list.deleteByName("A");
        assertTrue(list.isNameFree("A"));
    }
}
