/*
 * Keeps a fixed number of numbered slots, each holding one item of type T in its own
 * SharedPreferences file named from the slot index plus prefixKey. Items read and write their own
 * fields through StoredItem, so T must implement that interface and have a no-argument
 * constructor. Deletion is soft: deleteByName saves the item under a marker name, and loadItem
 * then reports that slot as null. As a result getNames, findByName and findFreeSlot each scan
 * every slot from 0 to maxItems-1, and findFreeSlot can hand out a marked slot again.
 */
package com.zaltefen.safe_speed_free;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class PreferenceList<T>
{
    private Context context;
    /**
     * Suffix of each slot's preferences file name; slot 3 with "_limit" is stored in the file
     * "3_limit".
     */
    private String prefixKey;
    private int maxItems = 100;
    private Class<T> itemClass;

    public interface StoredItem
    {
        String getName();
        int getIndex();
        void   setName(String name);

        void writeTo(SharedPreferences.Editor editor);
        void readFrom(SharedPreferences prefs);
    }

    PreferenceList(Class<T> c, Context context_, String prefixKey_, int maxItems_)
    {
        itemClass = c;
        context = context_;
        prefixKey = prefixKey_;
        maxItems = maxItems_;
    }

    public ArrayList<String> getNames()
    {
        ArrayList<String> names = new ArrayList<String>();

        for(int i = 0; i < maxItems; i++)
        {
            StoredItem item = (StoredItem) loadItem(i);

            if(item == null) continue;

            if(!item.getName().equals("--**Deleted**--!!")) names.add(item.getName());
        }

        return names;
    }

    /**
     * Returns the lowest slot whose item loads as null, which includes deleted ones, or -1 when
     * every slot holds an item. Costs one preference file read per slot scanned.
     */
    public int findFreeSlot()
    {
        int index = maxItems;

        for(int i = 0; i < maxItems; i++)
        {
            StoredItem item = (StoredItem) loadItem(i);

            if(item == null)
            {
                index = i;
                break;
            }

            if(item.getName().equals("--**Deleted**--!!")) // this item marked as deleted
            {
                index = i;
                break;
            }
        }

        if(index == maxItems) return -1;

        return index;
    }

    public boolean saveItem(StoredItem item)
    {
        // -1 is findFreeSlot's answer for a full list; there is no such slot to save in.
        if(item.getIndex() < 0) return false;

        // The item's own index picks the file, so an item saves back into the slot it reports, for
        // example index 0 with "_profile" writes "0_profile".
        String itemKey = String.valueOf(item.getIndex()) + prefixKey;
        SharedPreferences itemPrefs = context.getSharedPreferences(itemKey, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = itemPrefs.edit();

        item.writeTo(editor);

        // commit writes synchronously, so a loadItem right after this call sees the new values.
        editor.commit();

        return true;
    }

    public T findByName(String name)
    {
        T item;

        for(int i = 0; i < maxItems; i++)
        {
            item = loadItem(i);

            if((item == null)) continue; // empty slot

            // The comparison is exact and case-sensitive; with duplicate names the lowest slot
            // wins.
            if(((StoredItem)item).getName().equals(name)) return item;
        }

        return null;
    }

    public boolean isNameFree(String name)
    {
        T item = findByName(name);

        if(item == null) return true; // name is not found, that means is free...

        return false;
    }

    public T loadItem(int index)
    {
        T item = null;

        try
        {
            // A fresh instance per call, filled by readFrom from the slot's file.
            item = itemClass.newInstance();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        String itemKey = String.valueOf(index) + prefixKey;
        SharedPreferences itemPrefs = context.getSharedPreferences(itemKey, Context.MODE_PRIVATE);

        if(item != null) ((StoredItem)item).readFrom(itemPrefs);

        // A slot whose stored name is the deletion marker is reported as null, the same as an
        // unused slot.
        if(((StoredItem)item).getName().equals("--**Deleted**--!!")) return null; // item exists, but is deleted

        return item;
    }

    public boolean deleteByName(String name)
    {
        StoredItem item = (StoredItem) findByName(name);
        if(item == null) return false;

        // The slot's file is kept and only the name is overwritten; the marker lands in the right
        // slot only because saveItem uses the index the loaded item reports.
        item.setName("--**Deleted**--!!");
        saveItem(item);

        return true;
    }
}
