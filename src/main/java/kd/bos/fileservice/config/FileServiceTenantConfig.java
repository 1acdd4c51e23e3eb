/*
 * Tenant-scoped configuration entries that control how download file sizes are determined.
 * getBooleanTenant prefixes the key with the current tenant id from TAUtil, so the same entry can
 * resolve differently for each tenant and otherwise falls back to its default.
 */
package kd.bos.fileservice.config;

import kd.bos.fileservice.utils.TAUtil;
import kd.bos.util.ConfigurationUtil;

public class FileServiceTenantConfig {

        // Whether to use the default implementation to obtain the file size
        public static final ConfigItem<Boolean> DOWNLOAD_FILE_SIZE_DEF_ENABLE = new ConfigItem<Boolean>(
                "fileservice.download.size.default.enable", false, "Enable default implement");
            // Whether to decide by the extension name when obtaining the file size
        public static final ConfigItem<Boolean> DOWNLOAD_EXT_DECIDE_ENABLE = new ConfigItem<Boolean>(
                "fileservice.download.ext.decide.enable", true,
               "When getting the file size, based on whether there is an extension");

        /**
         * Unlike FileServiceConfig.ConfigItem, this class offers only a boolean read, so an item
         * is usable only when T is Boolean.
         */
        public static class ConfigItem<T> {
            private final String key;
            private final T defaultValue;
            private final String description;

            public ConfigItem(String key, T defaultValue, String description) {
                this.key = key;
                this.defaultValue = defaultValue;
                this.description = description;
            }

            public T getDefault() {
                return defaultValue;
            }

            // Reads the key prefixed with the current tenant id
            public boolean getBooleanTenant() {
                String tenantId = TAUtil.getTenantId();
                // For tenant id "t1", DOWNLOAD_EXT_DECIDE_ENABLE reads
                // "t1_fileservice.download.ext.decide.enable". The unprefixed key is never
                // consulted, so a missing tenant entry yields the default true. A null tenant id
                // produces the prefix "null_".
                return ConfigurationUtil
                        .getBoolean(tenantId + "_" + this.key, (Boolean) this.defaultValue);
            }

            @Override
            public String toString() {
                return String.format("[%s=%s,%s]", key, defaultValue, description);
            }

            public String getKey() {
                return key;
            }
        }
    }
