/*
 * Holds the settings screen's seven rows. Each row is an included row layout with its own
 * ItemSettingBinding, so it has its own title variable and value view. The subclass gives the rows
 * their titles.
 */
package com.android.amiloop.databinding;

import android.view.View;

import androidx.databinding.DataBindingUtil;

import com.android.amiloop.R;

public abstract class ActivitySettingsBinding extends BaseBinding {
    public final ItemSettingBinding layoutChangeLanguage;
    public final ItemSettingBinding layoutCheckUpdate;
    public final ItemSettingBinding layoutResetSetting;
    public final ItemSettingBinding layoutSetMode;
    public final ItemSettingBinding layoutFirmware;
    public final ItemSettingBinding layoutFirmwareNote;
    public final ItemSettingBinding layoutQa;

    protected ActivitySettingsBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        // DataBindingUtil.bind returns the binding already attached to the row's root, or creates
        // one through the mapper. This way each row keeps one binding instead of getting a second
        // one.
        layoutChangeLanguage = DataBindingUtil.bind(root.findViewById(R.id.layout_change_language));
        layoutCheckUpdate = DataBindingUtil.bind(root.findViewById(R.id.layout_check_update));
        layoutResetSetting = DataBindingUtil.bind(root.findViewById(R.id.layout_reset_setting));
        layoutSetMode = DataBindingUtil.bind(root.findViewById(R.id.layout_set_mode));
        layoutFirmware = DataBindingUtil.bind(root.findViewById(R.id.layout_firmware));
        layoutFirmwareNote = DataBindingUtil.bind(root.findViewById(R.id.layout_firmware_note));
        layoutQa = DataBindingUtil.bind(root.findViewById(R.id.layout_qa));
    }
}
