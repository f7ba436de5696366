/*
 * Envelope saved to disk: the Config JSON as a string plus the writer's version, 1.5 by default.
 */
package com.fenrovan.yuki.gamedebugconfig;

public class ConfigVersion {

    public String configStr;
    public double version = 1.5;
    public ConfigVersion() {

    }
    public ConfigVersion(String configStr) {
        this.configStr = configStr;
    }
}
