/*
 * Lists watermark layouts, from none through text only, image only and the two image-with-text
 * arrangements, each with a readable description.
 */
package kd.bos.fileservice.enums;

public enum WatermarkType {
    NO_WATER("not show watermark"),
    TEXT("watermark with only text"),
    IMG("watermark with img"),
    UP_IMG_UNDER_TEXT("watermark with up img and under text"),
    LEFT_IMG_RIGHT_TEXT("watermark with left img and right text");

    private String desc;
    WatermarkType(String desc){
        this.desc = desc;
    }

    public String getDesc(){
        return desc;
    }
}
