/*
 * Maps a row of the setting table as a name-value pair keyed by name. getDefaultValue supplies
 * built-in values for three names and null for every other one.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "setting")
public class Setting {

    /**
     * The name is the primary key and is not generated, so each name can appear at most once in
     * the table.
     */
    @Id
    private String name;

    private String settingValue;

    public Setting() {
    }

    public Setting(String name, String settingValue) {
        this.name = name;
        this.settingValue = settingValue;
    }

    /**
     * Unknown names return null; a null name throws NullPointerException from the switch.
     */
    public static String getDefaultValue(String name) {
        switch (name) {
            case "HSM_ADDRESS": return "127.0.0.1";
            case "HSM_PORT": return "1500";
            case "LMK_ID": return "0";
            default: return null;
        }
    }

    public String toLogString(int indent) {
        return " ".repeat(indent) + name + " = " + settingValue;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSettingValue() { return settingValue; }
    public void setSettingValue(String settingValue) { this.settingValue = settingValue; }
}
