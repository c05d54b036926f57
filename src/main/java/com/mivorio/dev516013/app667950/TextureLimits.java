package com.mivorio.dev516013.app667950;

/**
 * The largest bitmap a hardware-accelerated canvas accepts. MaxTextureSizeLinearLayout records
 * the values on its first hardware-accelerated draw; both stay 0 until then.
 */
public final class TextureLimits {

    public static int maxWidth;
    public static int maxHeight;
}
