/*
 * Typed configuration entries for the file service, each pairing a property key with a fallback
 * value and a description. Callers read the live value through the getter that matches the entry's
 * type; the getter looks the key up in ConfigurationUtil and falls back to the stored default.
 * Entries are grouped into watermark optimisation, preview size limits with excel preview, and
 * big-file download.
 */
package kd.bos.fileservice.config;

import kd.bos.util.ConfigurationUtil;

public class FileServiceConfig {

    public static final ConfigItem<Boolean>     WATERMARK_OPT_IMAGE_COMPRESS_ENABLE = new ConfigItem<>("watermark.opt.image.compress.enable", true, "image compress");
    public static final ConfigItem<Boolean>     WATERMARK_OPT_PDF_ENABLE            = new ConfigItem<Boolean>("fileservice.watermark.opt.pdf.enable", true, "pdf watermark optimize");
    public static final ConfigItem<Boolean>     WATERMARK_OPT_PDF_PLAIN             = new ConfigItem<Boolean>("fileservice.watermark.opt.pdf.plain", false, "true : plain random access file, false: mapped");

    //preview file related
    public static final ConfigItem<Boolean>      PREVIEW_SIZE_LIMIT_ENABLE            = new ConfigItem<Boolean>("fileservice.preview.limit.enable", false, "Enable preview size limit");
    public static final ConfigItem<Long>         PREVIEW_SIZE_LIMIT                   = new ConfigItem<Long>("preview.size.limit", 0L, "Preview size limit");
    /**
     * 104857600 equals 100 * 1024 * 1024, which is the same number as the
     * PREVIEW_SIZE_LIMIT_4_EXCEL default.
     */
    public static final ConfigItem<Long>         PREVIEW_SIZE_LIMIT_MAX               = new ConfigItem<Long>("preview.size.limit.max", 104857600L, "Preview size limit max");

    public static final ConfigItem<Long>          PREVIEW_SIZE_LIMIT_4_EXCEL         = new ConfigItem<Long>("fileservice.preview.excel.limit.size", 100 * 1024 * 1024L,
            "Preview size limit to excel file");
    public static final ConfigItem<Boolean>       PREVIEW_TRANS_EXCEL_ENABLE         = new ConfigItem<Boolean>("fileservice.preview.trans.excel.enable", true, "Enable preview of excel trans content");
    public static final ConfigItem<Boolean>       PREVIEW_WATERMARK_EXCEL_ENABLE     = new ConfigItem<Boolean>("fileservice.preview.watermark.excel.enable", true, "Enable preview of excel watermarking");

    //download big file related
    public static final ConfigItem<String>  DOWNLOAD_BIG_FILE_ENABLE            = new ConfigItem<String>("fileservice.download.bigfile.enable", "false", "Enable download big file model");
    public static final ConfigItem<Long>    DOWNLOAD_BIG_FILE_REMOVE_DELAY      = new ConfigItem<Long>("fileservice.download.bigfile.remove.delay", 10L, "download big file model remove delay");
    public static final ConfigItem<String>  DOWNLOAD_BIG_FILE_TEMP_DIR          = new ConfigItem<String>("fileservice.download.bigfile.temp.dir", "", "download big file model temp dir");


    /**
     * Each getter casts defaultValue to its own return type, so only the getter that matches T
     * works. For example, getInt on a Long item such as PREVIEW_SIZE_LIMIT throws
     * ClassCastException before any lookup happens.
     */
    public static class ConfigItem<T> {
        private final String  key;
        private final T defaultValue;
        private final String description;

        public ConfigItem(String key, T defaultValue, String description) {
            this.key  = key;
            this.defaultValue = defaultValue;
            this.description  = description;
        }

        public int getInt() {
            return ConfigurationUtil.getInteger(this.key, (Integer)this.defaultValue);
        }

        public long getLong() {
            return ConfigurationUtil.getLong(this.key, (Long)this.defaultValue);
        }

        public T getDefault() {
            return this.defaultValue;
        }

        public String getString() {
            return ConfigurationUtil.getString(this.key, (String)this.defaultValue);
        }

        public boolean getBoolean() {
            return ConfigurationUtil.getBoolean(this.key, ((Boolean)this.defaultValue));
        }

        @Override
        public String toString() {
            // Prints the default value rather than the value currently configured, so the output
            // shows which key is involved and not what it resolves to.
            return String.format("[%s=%s,%s]", this.key, this.defaultValue, this.description);
        }

        public String getKey() {
            return this.key;
        }
    }

}
