/*
 * Loads the region table from the regions array resource into a static array. Each entry holds a
 * display name and a consumable filter value. init must run before any getter, because each getter
 * throws IllegalStateException until it has run. Region ids are array indexes, in resource order.
 */
package de.galtevel.neckarquelle.ui.kiosk;

import android.content.Context;
import android.content.res.TypedArray;

import de.galtevel.neckarquelle.R;

public class Regions {

    /**
     * Stays null until init runs, and calling init again replaces the whole table.
     */
    private static Region availableRegions[] = null;

    public static void init(Context context) {
        TypedArray regionsArray = context.getResources().obtainTypedArray(R.array.regions);
        int count = regionsArray.length();

        availableRegions = new Region[count];

        for (int i = 0; i < count; ++i) {
            // Each resource item must be a text array with at least two entries: the name first,
            // then the filter.
            CharSequence[] region = regionsArray.getTextArray(i);
            String name = region[0].toString();
            String consumableFilter = region[1].toString();

            availableRegions[i] = new Region(name, consumableFilter);
        }

        // The TypedArray is recycled only after every entry has been copied into Region objects.
        regionsArray.recycle();
    }

    public static String getRegionNameForId(int id) {
        if (availableRegions == null) {
            throw new IllegalStateException("Regions array is not initialized. Call init() first!");
        }

        // id is an index. A value outside 0 to getCount()-1 throws ArrayIndexOutOfBoundsException.
        return availableRegions[id].name;
    }

    public static String getRegionFilterShortForId(int id) {
        if (availableRegions == null) {
            throw new IllegalStateException("Regions array is not initialized. Call init() first!");
        }

        return availableRegions[id].consumableFilter;
    }

    public static int getCount() {
        if (availableRegions == null) {
            throw new IllegalStateException("Regions array is not initialized. Call init() first!");
        }

        return availableRegions.length;
    }

    public static String[] getRegionNames() {
        if (availableRegions == null) {
            throw new IllegalStateException("Regions array is not initialized. Call init() first!");
        }

        int count = availableRegions.length;
        // Returns a new array each call, in resource order, so changing it does not change the
        // table.
        String[] regions = new String[count];
        for (int i = 0; i < count; ++i) {
            regions[i] = availableRegions[i].name;
        }

        return regions;
    }

    private static final class Region {
        private final String name, consumableFilter;

        Region(String name, String consumableFilter) {
            this.name = name;
            this.consumableFilter = consumableFilter;
        }
    }
}
