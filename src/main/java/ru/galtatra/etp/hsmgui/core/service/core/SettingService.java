/*
 * Settings contract: reading a value by name, the CA level and required officer count, and saving
 * a list.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.util.List;

import ru.galtatra.etp.hsmgui.core.entities.core.Setting;

public interface SettingService {

    String getSettingValue(String settingName);

    Integer getCaLevel();

    Integer getOfficersRequired();

    List<Setting> getSettingsExcludeByName(String name);

    void saveSettings(List<Setting> settingsList);
}
