/*
 * Plain mutable pair of metadata and config; both fields start null.
 */
package app.holders;

import config.ConfigData;
import config.MetadataInfo;

public final class ConfigHolder {
    public MetadataInfo metadata;
    public ConfigData config;
}
