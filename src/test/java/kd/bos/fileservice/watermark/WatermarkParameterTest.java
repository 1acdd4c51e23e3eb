/*
 * Checks WatermarkParameter.valid() for each watermark type against which of text and image is
 * given: NO_WATER is invalid even with both, TEXT needs non-empty text, IMG needs an image, and a
 * combined type is rejected when one of the two is missing.
 */
package kd.bos.fileservice.watermark;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.fileservice.enums.WatermarkType;

import org.junit.jupiter.api.Test;

class WatermarkParameterTest {

    /**
     * The Builder takes the type as an int code, here the enum's ordinal.
     */
    private static WatermarkParameter param(WatermarkType type, String text, InputStream image) {
        return new WatermarkParameter.Builder(type.ordinal(), text, image).build();
    }

    @Test
    void eachTypeNeedsItsTextAndImage() {
        InputStream img = new ByteArrayInputStream(new byte[1]);
        assertFalse(param(WatermarkType.NO_WATER, "t", img).valid());
        assertTrue(param(WatermarkType.TEXT, "t", null).valid());
        // Empty text fails just as missing text does.
        assertFalse(param(WatermarkType.TEXT, "", img).valid());
        assertTrue(param(WatermarkType.IMG, null, img).valid());
        assertFalse(param(WatermarkType.IMG, "t", null).valid());
        assertFalse(param(WatermarkType.LEFT_IMG_RIGHT_TEXT, "t", null).valid());
        assertFalse(param(WatermarkType.UP_IMG_UNDER_TEXT, null, img).valid());
        assertTrue(param(WatermarkType.UP_IMG_UNDER_TEXT, "t", img).valid());
    }
}
