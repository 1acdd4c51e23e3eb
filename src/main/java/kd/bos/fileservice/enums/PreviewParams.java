/*
 * Enumerates the string constants used in preview handling, each paired with a numeric index. They
 * cover status words, response keys, a complete JSON reply, a date pattern, cache paths and
 * charset names. Constants can be looked up by index or by name, ignoring case.
 */
package kd.bos.fileservice.enums;

public enum PreviewParams {
    FALSE("false",0),TRUE("true",1),STATUS("status",2),DESCRIPTION("description",3),SUCCESS("success",4),ERROR("error",5),
    URL("url",6),NOT_NEED_CHANGE("notNeedChange",7),BAD_EXT("badExt",8),PDF_SUCCESS("pdf_success",9),
    XLSX_SUCCESS("xlsx_success",10),RESULT("result",11),GET_IN_CACHE_SUCCESS("get_pdf_in_cache_success",12),
    /**
     * File_Is_Not_Exist holds an entire JSON body, and Date_Formatter holds a date-time pattern
     * rather than a name.
     */
    File_Is_Not_Exist("{\"description\":\"file is not exist.\",\"status\":\"success\"}",13),Date_Formatter("yyyy-MM-dd HH:mm:ss",14),
    Preview_Properties_Path("/previewProperties",15),Preview_Cache_Path("/previewcache",16),Preview_Out_Datetime_Path("/cacheDates",17),
    UTF_8("utf-8",18),ANSI("ANSI",19),UNICODE("Unicode",20),UNICODE_BIG_ENDIAN("Unicode big endian",21),
    CHARSET("charset",22),EXCEED_ERROR("exceedError",23),EXCEED_MAX_SIZE("maxSize",24),
    SPREADJS_SUCCESS("spreadJs_success",25);

    private String enumName;
    private int index;
    PreviewParams(String enumName,int index){
        this.enumName = enumName;
        this.index = index;
    }

    public int getIndex(){
        return index;
    }
    public String getEnumName(){
        return enumName;
    }
    /**
     * Returns "name:index", for example "url:6", so use getEnumName when only the text is needed.
     */
    public String toString(){
        return enumName+":"+index;
    }

    /**
     * Linear scan over values(); returns null when no constant has that index.
     */
    public static PreviewParams getEnumByIndex(int index){
        for(PreviewParams item : PreviewParams.values()){
            if(item.getIndex() == index){
                return item;
            }
        }
        return null;
    }

    /**
     * Matching ignores case, and null or unmatched input returns null because
     * equalsIgnoreCase(null) is false.
     */
    public static PreviewParams getEnumByEnumName(String enumName){
        for(PreviewParams item : PreviewParams.values()){
            if(item.getEnumName().equalsIgnoreCase(enumName)){
                return item;
            }
        }
        return null;
    }

}
