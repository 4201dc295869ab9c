package app.ui;

import kotlin.jvm.internal.Intrinsics;

/**
 * Value key over five nullable strings. Two keys are equal only when all five fields match.
 */
public final class UsbAccessoryKey {
    public final String manufacturer;
    public final String model;
    public final String description;
    public final String version;
    public final String uri;

    public UsbAccessoryKey(String str, String str2, String str3, String str4, String str5) {
        this.manufacturer = str;
        this.model = str2;
        this.description = str3;
        this.version = str4;
        this.uri = str5;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UsbAccessoryKey)) {
            return false;
        }
        UsbAccessoryKey usbAccessoryKey = (UsbAccessoryKey) obj;
        // Intrinsics.areEqual treats two nulls as equal, so keys with the same missing fields
        // still match.
        if (!Intrinsics.areEqual(this.manufacturer, usbAccessoryKey.manufacturer) ||
                !Intrinsics.areEqual(this.model, usbAccessoryKey.model) ||
                !Intrinsics.areEqual(this.description, usbAccessoryKey.description) ||
                !Intrinsics.areEqual(this.version, usbAccessoryKey.version) ||
                !Intrinsics.areEqual(this.uri, usbAccessoryKey.uri)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String str = this.manufacturer;
        // This uses the standard 31-multiplier hash over the same five fields as equals, with null
        // counting as 0. A key with all fields null hashes to 0.
        int hashCode = (str == null ? 0 : str.hashCode()) * 31;
        String str2 = this.model;
        int hashCode2 = (hashCode + (str2 == null ? 0 : str2.hashCode())) * 31;
        String str3 = this.description;
        int hashCode3 = (hashCode2 + (str3 == null ? 0 : str3.hashCode())) * 31;
        String str4 = this.version;
        int hashCode4 = (hashCode3 + (str4 == null ? 0 : str4.hashCode())) * 31;
        String str5 = this.uri;
        return hashCode4 + (str5 != null ? str5.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return new StringBuilder("UsbAccessoryKey(manufacturer=").append(this.manufacturer)
                .append(", model=").append(this.model).append(", description=").append(this.description)
                .append(", version=").append(this.version).append(", uri=").append(this.uri)
                .append(")").toString();
    }
}
