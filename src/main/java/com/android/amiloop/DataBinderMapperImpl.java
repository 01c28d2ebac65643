/*
 * Maps layout resource ids to their generated binding classes for the data binding runtime. A
 * static block fills INTERNAL_LAYOUT_ID_LOOKUP, which turns each of six R.layout ids into a small
 * internal code. getDataBinder translates the requested id through that table, checks the root
 * view's tag against the expected string, and constructs the matching binding. InnerLayoutIdLookup
 * holds the reverse path from tag string to layout id, and InnerBrLookup turns BR integer ids back
 * into property names; each holder is filled by its own static initialiser on first use.
 */
package com.android.amiloop;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.android.amiloop.databinding.ActivityAmiloopBindingImpl;
import com.android.amiloop.databinding.ActivityHomeBindingImpl;
import com.android.amiloop.databinding.ActivitySettingsBindingImpl;
import com.android.amiloop.databinding.ItemAmiloopBindingImpl;
import com.android.amiloop.databinding.ItemGameBindingImpl;
import com.android.amiloop.databinding.ItemSettingBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Internal codes start at 1 so that 0, which SparseIntArray.get returns for an absent key, can
     * only mean an unknown layout.
     */
    private static final int LAYOUT_ACTIVITYAMILOOP = 1;
    private static final int LAYOUT_ACTIVITYHOME = 2;
    private static final int LAYOUT_ACTIVITYSETTINGS = 3;
    private static final int LAYOUT_ITEMAMILOOP = 4;
    private static final int LAYOUT_ITEMGAME = 5;
    private static final int LAYOUT_ITEMSETTING = 6;
    /**
     * Keyed by R.layout id and valued by the codes above; its capacity of 6 matches the six
     * entries put in below.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(6);

    private static class InnerBrLookup {
        /**
         * The index equals the BR constant, so id 2 maps to "game".
         */
        static final SparseArray<String> sKeys = new SparseArray<>(4);

        static {
            sKeys.put(0, "_all");
            sKeys.put(1, "ami");
            sKeys.put(2, "game");
            sKeys.put(3, "title");
        }
    }

    private static class InnerLayoutIdLookup {
        /**
         * Keys are the tag strings the root views are expected to carry, each ending in _0.
         */
        static final HashMap<String, Integer> sKeys = new HashMap<>(6);

        static {
            sKeys.put("layout/activity_amiloop_0", R.layout.activity_amiloop);
            sKeys.put("layout/activity_home_0", R.layout.activity_home);
            sKeys.put("layout/activity_settings_0", R.layout.activity_settings);
            sKeys.put("layout/item_amiloop_0", R.layout.item_amiloop);
            sKeys.put("layout/item_game_0", R.layout.item_game);
            sKeys.put("layout/item_setting_0", R.layout.item_setting);
        }
    }

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_amiloop, LAYOUT_ACTIVITYAMILOOP);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_home, LAYOUT_ACTIVITYHOME);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_settings, LAYOUT_ACTIVITYSETTINGS);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_amiloop, LAYOUT_ITEMAMILOOP);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_game, LAYOUT_ITEMGAME);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_setting, LAYOUT_ITEMSETTING);
    }

    /**
     * Only this single-view variant builds bindings, so the switch needs a case for every code
     * stored in the lookup table.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View view, int layoutId) {
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        // A layout id not in the table yields 0 here, so a foreign id returns null rather than
        // throwing.
        if (localizedLayoutId <= 0) {
            return null;
        }
        // The tag is checked only after the layout is known, so untagged views from other layouts
        // still return null above.
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        switch (localizedLayoutId) {
            case LAYOUT_ACTIVITYAMILOOP:
                // Calling equals on the literal means a non-String tag never matches, and any
                // mismatch throws instead of falling through.
                if ("layout/activity_amiloop_0".equals(tag)) {
                    return new ActivityAmiloopBindingImpl(dataBindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for activity_amiloop is invalid. Received: " + tag);
            case LAYOUT_ACTIVITYHOME:
                if ("layout/activity_home_0".equals(tag)) {
                    return new ActivityHomeBindingImpl(dataBindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for activity_home is invalid. Received: " + tag);
            case LAYOUT_ACTIVITYSETTINGS:
                if ("layout/activity_settings_0".equals(tag)) {
                    return new ActivitySettingsBindingImpl(dataBindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for activity_settings is invalid. Received: " + tag);
            case LAYOUT_ITEMAMILOOP:
                if ("layout/item_amiloop_0".equals(tag)) {
                    return new ItemAmiloopBindingImpl(dataBindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for item_amiloop is invalid. Received: " + tag);
            case LAYOUT_ITEMGAME:
                if ("layout/item_game_0".equals(tag)) {
                    return new ItemGameBindingImpl(dataBindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for item_game is invalid. Received: " + tag);
            case LAYOUT_ITEMSETTING:
                if ("layout/item_setting_0".equals(tag)) {
                    return new ItemSettingBindingImpl(dataBindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for item_setting is invalid. Received: " + tag);
            // Not reached for ids in the table, since every code it stores has a case.
            default:
                return null;
        }
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View[] views, int layoutId) {
        // Returns null when views is null or empty, the layout is unknown, or the first view
        // already has a tag; only a known layout with an untagged first view reaches the throw, so
        // this variant never constructs a binding.
        if (views == null || views.length == 0 || INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) <= 0 || views[0].getTag() != null) {
            return null;
        }
        throw new RuntimeException("view must have a tag");
    }

    @Override
    public int getLayoutId(String tag) {
        Integer layoutId;
        // Null tags and unknown tags both give 0, e.g. "layout/item_game_0" gives
        // R.layout.item_game while "layout/item_game_1" gives 0.
        if (tag == null || (layoutId = InnerLayoutIdLookup.sKeys.get(tag)) == null) {
            return 0;
        }
        return layoutId;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // SparseArray.get returns null for an id outside 0 to 3.
        return InnerBrLookup.sKeys.get(localId);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> arrayList = new ArrayList<>(1);
        // A new one-element list is built on every call; nothing is cached.
        arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return arrayList;
    }
}
