/*
 * Carries the settings for one watermark: the kind, text, image, look and layout box. Callers fill
 * a Builder and call build(), which fills every unset optional field with a default before copying
 * the values into the parameter object. After that, valid() checks that the chosen kind has the
 * text and image it needs. Style is a nested, mutable description of the drawing frame and two
 * corner points, and every field here stays changeable through its setter after build().
 */
package kd.bos.fileservice.watermark;

import java.awt.Color;
import java.io.InputStream;
import java.util.Objects;

import kd.bos.fileservice.enums.ScreenResolution;
import kd.bos.fileservice.enums.WatermarkType;

public class WatermarkParameter {
    /**
     * 水印位置
     */
    private String position;
    /**
     * 水印透明度
     */
    private Float alpha;
    /**
     * 旋转角度
     */
    private Integer rotation;
    /**
     * 水印类型
     *
     * @see kd.bos.fileservice.enums.WatermarkType
     */
    private Integer type;
    /**
     * 水印图片
     */
    private InputStream image;
    /**
     * 水印文字
     */
    private String text;
    /**
     * 水印文字颜色
     */
    private Color color;
    /**
     * 水印文字大小
     */
    private Integer size;
    /**
     * 是否允许压缩
     */
    private Boolean compress;
    /**
     * 样式，用于自定义
     */
    private Style style;

    /**
     * Reached only through Builder.build(), so a parameter made this way always has the defaults
     * applied to each optional field.
     */
    private WatermarkParameter(Builder builder) {
        this.position = builder.position;
        this.alpha = builder.alpha;
        this.rotation = builder.rotation;
        this.type = builder.type;
        this.image = builder.image;
        this.text = builder.text;
        this.color = builder.color;
        this.size = builder.size;
        this.compress = builder.compress;
        this.style = builder.style;
    }

    /**
     * Describes a frame of frameWidth by frameHeight and two points, (x1, y1) and (x2, y2), plus a
     * screen resolution and a scaling flag. The no-argument defaults are a 440 by 120 frame with
     * the points at (0, 30) and (220, 90).
     */
    public static class Style {

        private int frameWidth = IWatermarkHandler.FRAME_WIDTH;
        private int frameHeight = IWatermarkHandler.FRAME_HEIGHT;
        private int x1 = IWatermarkHandler.X1;
        private int y1 = IWatermarkHandler.Y1;
        private int x2 = IWatermarkHandler.X2;
        private int y2 = IWatermarkHandler.Y2;
        private ScreenResolution resolution = ScreenResolution.FULL_HD;
        private boolean scale = true;

        public Style() {
        }

        /**
         * x1 and y1 keep their defaults of 0 and 30, and the second point is derived from the
         * size. Example: 600 by 200 gives x2 = 300 and y2 = 200 / 2 + 30 = 130, and 440 by 120
         * gives the same (220, 90) as the defaults.
         */
        public Style(int width, int height) {
            frameWidth = width;
            frameHeight = height;

            x2 = width / 2;
            // y1 still holds its initializer value of 30 at this point, because field initializers
            // run before the constructor body.
            y2 = height / 2 + y1;
        }

        public Style(int width, int height, ScreenResolution resolution) {
            frameWidth = width;
            frameHeight = height;

            x2 = width / 2;
            y2 = height / 2 + y1;
            this.resolution = resolution;
        }

        /**
         * The arguments come in the order x1, x2, y1, y2, not point by point, so callers must pass
         * both x values before both y values.
         */
        public Style(int width, int heigth, int x1, int x2, int y1, int y2) {
            frameWidth = width;
            frameHeight = heigth;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        public Style(int width, int heigth, int x1, int x2, int y1, int y2, ScreenResolution resolution) {
            frameWidth = width;
            frameHeight = heigth;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.resolution = resolution;
        }

        public int getFrameWidth() {
            return frameWidth;
        }

        public void setFrameWidth(int frameWidth) {
            this.frameWidth = frameWidth;
        }

        public int getFrameHeight() {
            return frameHeight;
        }

        public void setFrameHeight(int frameHeight) {
            this.frameHeight = frameHeight;
        }

        public int getX1() {
            return x1;
        }

        public void setX1(int x1) {
            this.x1 = x1;
        }

        public int getY1() {
            return y1;
        }

        public void setY1(int y1) {
            this.y1 = y1;
        }

        public int getX2() {
            return x2;
        }

        public void setX2(int x2) {
            this.x2 = x2;
        }

        public int getY2() {
            return y2;
        }

        public void setY2(int y2) {
            this.y2 = y2;
        }

        public ScreenResolution getResolution() {
            return resolution;
        }

        public void setResolution(ScreenResolution resolution) {
            this.resolution = resolution;
        }

        public boolean isScale() {
            return scale;
        }

        public void setScale(boolean scale) {
            this.scale = scale;
        }

        @Override
        public String toString() {
            return "Style{" +
                "frameWidth=" + frameWidth +
                ", frameHeight=" + frameHeight +
                ", x1=" + x1 +
                ", y1=" + y1 +
                ", x2=" + x2 +
                ", y2=" + y2 +
                ", resolution=" + resolution +
                ", isScale=" + scale +
                '}';
        }
    }

    /**
     * The three constructors set the watermark type together with text, image or both, and the
     * remaining setters return this so that calls can be chained.
     */
    public static class Builder {

        private String position;
        private Float alpha;
        private Integer rotation;
        private Integer type;
        private InputStream image;
        private String text;
        private Color color;
        private Integer size;
        private Boolean compress;
        private Style style;

        /**
         * 文字水印
         */
        public Builder(Integer type, String text) {
            this.type = type;
            this.text = text;
        }

        /**
         * 图片水印
         */
        public Builder(Integer type, InputStream image) {
            this.type = type;
            this.image = image;
        }

        /**
         * 图片+文字水印
         */
        public Builder(Integer type, String text, InputStream image) {
            this.type = type;
            this.text = text;
            this.image = image;
        }

        public Builder setPosition(String position) {
            this.position = position;
            return this;
        }

        public Builder setAlpha(Float alpha) {
            this.alpha = alpha;
            return this;
        }

        public Builder setRotation(Integer rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setType(Integer type) {
            this.type = type;
            return this;
        }

        public Builder setImage(InputStream image) {
            this.image = image;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setColor(Color color) {
            this.color = color;
            return this;
        }

        public Builder setSize(Integer size) {
            this.size = size;
            return this;
        }

        public Builder setCompress(Boolean compress) {
            this.compress = compress;
            return this;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        /**
         * Defaults are written back into the builder's own fields before the copy, so a later
         * build() on the same builder keeps them. Example: if only the type and text were set, the
         * result has alpha 0.1, rotation 10, an empty position, black 12-size text, compression on
         * and a default Style.
         */
        public WatermarkParameter build() {
            alpha = alpha == null ? 0.1f : alpha;
            rotation = rotation == null ? 10 : rotation;
            position = position == null ? "" : position;
            color = color == null ? Color.BLACK : color;
            size = size == null ? 12 : size;
            compress = compress == null ? true : compress;
            style = style == null ? new Style() : style;
            return new WatermarkParameter(this);
        }

    }

    /**
     * 验证水印是否有效
     */
    public boolean valid() {
        // type is compared against enum ordinals, so it must hold a WatermarkType ordinal. A null
        // type throws NullPointerException here when it is unboxed.
        if (type == WatermarkType.NO_WATER.ordinal()) {
            return false;
        }
        // The text-only kind needs non-empty text, and the image-only kind below needs an image.
        if (WatermarkType.TEXT.ordinal() == type
                && (text == null || text.length() == 0)) {
            return false;
        }
        if (WatermarkType.IMG.ordinal() == type
                && image == null) {
            return false;
        }
        // Every kind that is not NO_WATER needs at least one of text or image, so a watermark with
        // neither is rejected even when its type is not TEXT or IMG.
        if ((text == null || text.length() == 0) && image == null) {
            return false;
        }
        // The two combined layouts need both parts. Example: LEFT_IMG_RIGHT_TEXT with text "a" and
        // no image passes the check above but returns false here.
        if (WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal() == type
                || WatermarkType.UP_IMG_UNDER_TEXT.ordinal() == type) {
            return (text != null && text.length() > 0) && image != null;
        }
        return true;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Float getAlpha() {
        return alpha;
    }

    public void setAlpha(Float alpha) {
        this.alpha = alpha;
    }

    public Integer getRotation() {
        return rotation;
    }

    public void setRotation(Integer rotation) {
        this.rotation = rotation;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public InputStream getImage() {
        return image;
    }

    public void setImage(InputStream image) {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public void setCompress(Boolean compress) {
        this.compress = compress;
    }

    public Boolean getCompress() {
        return compress;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    @Override
    public String toString() {
        // The image stream is reported only as a null flag and is never read. color.toString()
        // throws NullPointerException if setColor(null) was called after build().
        return "WatermarkParameter{" +
                "position='" + position + '\'' +
                ", alpha=" + alpha +
                ", rotation=" + rotation +
                ", type=" + type +
                ", image is null=" + Objects.isNull(image) +
                ", text='" + text + '\'' +
                ", color=" + color.toString() +
                ", size=" + size +
                ", compress=" + compress +
                ", style=" + style +
                '}';
    }
}
