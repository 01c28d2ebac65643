/*
 * Fills each settings row's title from string resources and then runs the rows' pending bindings
 * in the same pass. That way the titles appear together with the parent screen.
 */
package com.android.amiloop.databinding;

import android.content.res.Resources;
import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.android.amiloop.R;

public class ActivitySettingsBindingImpl extends ActivitySettingsBinding {
    public ActivitySettingsBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void bind() {
        // Titles are read from the root view's resources, so they follow the configuration of the
        // context that the layout was inflated with.
        Resources res = getRoot().getResources();
        layoutChangeLanguage.setTitle(res.getString(R.string.change_language));
        layoutCheckUpdate.setTitle(res.getString(R.string.check_update));
        layoutResetSetting.setTitle(res.getString(R.string.reset_setting));
        layoutSetMode.setTitle(res.getString(R.string.set_mode));
        layoutFirmware.setTitle(res.getString(R.string.firmware));
        layoutFirmwareNote.setTitle(res.getString(R.string.firmware_note));
        layoutQa.setTitle(res.getString(R.string.qa));
        // setTitle only marks a row dirty and requests a rebind. executeBindingsOn runs each row's
        // bind now, so no row waits for a later frame to show its title.
        for (ItemSettingBinding row : new ItemSettingBinding[]{layoutChangeLanguage, layoutCheckUpdate,
                layoutResetSetting, layoutSetMode, layoutFirmware, layoutFirmwareNote, layoutQa}) {
            executeBindingsOn(row);
        }
    }
}
