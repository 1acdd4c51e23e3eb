/*
 * Screen resolutions keyed by pixel width; FULL_HD, 1920 wide, is the only constant.
 */
package kd.bos.fileservice.enums;

/**
 * 屏幕分辨率，水印按屏幕宽度缩放
 */
public enum ScreenResolution {
    FULL_HD(1920);

    private int width;

    ScreenResolution(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }
}
