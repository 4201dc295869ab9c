/*
 * Holds five nullable accessory strings as a value key. Two keys are equal exactly when all five
 * fields match, with null matching only null. hashCode hashes the same five fields, so equal keys
 * hash alike and can be used in hash maps and sets.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class UsbAccessoryKey {
    public final String manufacturer;
    public final String model;
    public final String description;
    public final String version;
    public final String uri;

    public UsbAccessoryKey(String manufacturer, String model, String description, String version, String uri) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.description = description;
        this.version = version;
        this.uri = uri;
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
        // Intrinsics.areEqual is null-safe equality, so a null field equals only another null
        // field.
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
        String manufacturer = this.manufacturer;
        // Fields fold in order with multiplier 31, and null counts as 0. The result is
        // 31^4·h(manufacturer) + 31^3·h(model) + 31^2·h(description) + 31·h(version) + h(uri),
        // with int overflow wrapping. All-null fields give 0.
        int hashCode = (manufacturer == null ? 0 : manufacturer.hashCode()) * 31;
        String model = this.model;
        int hashCode2 = (hashCode + (model == null ? 0 : model.hashCode())) * 31;
        String description = this.description;
        int hashCode3 = (hashCode2 + (description == null ? 0 : description.hashCode())) * 31;
        String version = this.version;
        int hashCode4 = (hashCode3 + (version == null ? 0 : version.hashCode())) * 31;
        String uri = this.uri;
        return hashCode4 + (uri != null ? uri.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Renders every field by name in declaration order, with null fields printed as the text
        // null.
        return new StringBuilder("UsbAccessoryKey(manufacturer=").append(this.manufacturer)
                .append(", model=").append(this.model).append(", description=").append(this.description)
                .append(", version=").append(this.version).append(", uri=").append(this.uri)
                .append(")").toString();
    }
}
