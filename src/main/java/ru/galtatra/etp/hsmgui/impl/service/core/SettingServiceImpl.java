/*
 * Reads and saves application settings stored as named string values in the database. The general
 * lookup falls back to a default defined on Setting when a row or its value is missing. The two
 * numeric getters parse their stored value and return null in that case. Saving a list happens in
 * one transaction.
 */
package ru.galtatra.etp.hsmgui.impl.service.core;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.galtatra.etp.hsmgui.core.entities.core.Setting;
import ru.galtatra.etp.hsmgui.core.repository.core.SettingRepository;
import ru.galtatra.etp.hsmgui.core.service.core.SettingService;

@Service
public class SettingServiceImpl implements SettingService {

    private static final Logger LOG = LoggerFactory.getLogger(SettingServiceImpl.class);

    private SettingRepository settingRepository;

    @Autowired
    public SettingServiceImpl(SettingRepository settingRepository) {
        this.settingRepository = settingRepository;
    }

    @Override
    public String getSettingValue(String settingName) {
        Setting setting = settingRepository.findOneByName(settingName);
        if (setting != null && setting.getSettingValue() != null) {
            return setting.getSettingValue();
        }
        // Covers both a missing row and a row whose value is null.
        return Setting.getDefaultValue(settingName);
    }

    @Override
    public Integer getCaLevel() {
        Setting setting = settingRepository.findOneByName("CA_LEVEL");
        if (setting != null && setting.getSettingValue() != null) {
            // A stored value of 2 yields 2; a non-numeric value makes Integer.valueOf throw
            // NumberFormatException to the caller.
            return Integer.valueOf(setting.getSettingValue());
        }
        return null;
    }

    /**
     * Same parsing as getCaLevel, with no default: null means no valid stored value.
     */
    public Integer getOfficersRequired() {
        Setting setting = settingRepository.findOneByName("OFFICERS_REQUIRED");
        Integer officersRequired = null;
        if (setting != null && setting.getSettingValue() != null) {
            officersRequired = Integer.valueOf(setting.getSettingValue());
        }
        return officersRequired;
    }

    public List<Setting> getSettingsExcludeByName(String name) {
        return settingRepository.findAllExcludeByName(name);
    }

    /**
     * Any failure while saving rolls back every setting in the list, so settings are stored all
     * together or not at all.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveSettings(List<Setting> settingsList) {
        LOG.info("Сохранение настроек в БД:");
        for (Setting setting : settingsList) {
            // Each setting is logged before it is saved, so the log shows how far a failed save
            // got.
            LOG.info(setting.toLogString(4));
            settingRepository.save(setting);
        }
        LOG.info("Настройки успешно сохранены в БД!");
    }

}
