/*
 * Holds one licensed feature: its numeric ID, the licensed amount and the amount in use, and
 * answers whether use is over the limit. A value of 0xffffffffL is treated as unlimited and is
 * never exceeded. Feature names, value text and whether a feature is boolean all come from the
 * Feature helper, keyed by the ID.
 */
package com.dalralin.backup.server.web.util.licenseUtil;

import com.dalralin.util.key.Feature;

import java.io.Serializable;

public class LicenseFeatureStatus implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * These fields are package-private, so classes in the same package can set them directly
     * without the setters.
     */
    long feature;
    long value;
    long used;
    /**
     * toString uses index 1 before the name, index 0 before the used count and index 2 before the
     * value text.
     */
    private static final String[] LABELS = new String[] { decode(""), decode(""), decode("") };

    // strings are stored XOR-masked and unmasked when the class is loaded
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 32;
                    break;
                case 1:
                    mask = 3;
                    break;
                case 2:
                    mask = 112;
                    break;
                case 3:
                    mask = 115;
                    break;
                default:
                    mask = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /*
     * Convenience/wrapper class
     */
    public LicenseFeatureStatus(long feat) {
        super();

        this.feature = feat;
    }

    public LicenseFeatureStatus(long feature, long value, long used) {
        // Chaining to the one-argument constructor sets the feature first; value and used are then
        // set through the setters.
        this(feature);
        this.setValue(value);
        this.setUsed(used);
    }

    public long getUsed() {
        return used;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public long getFeature() {
        return feature;
    }

    public boolean isExceeded() {
        // Use equal to the limit still passes; with value 10, used 10 is not exceeded and used 11
        // is.
        return !isUnlimited() && used > value;
    }

    public boolean isUnlimited() {
        return value == 0xffffffffL;
    }

    public boolean isBoolean() {
        return Feature.isBooleanFeature(feature);
    }

    public boolean isOK() {
        return !isExceeded();
    }

    public String getName() {
        return Feature.featureToString(feature);
    }

    public String getValueAsString() {
        return Feature.valueToString(feature, value);
    }

    @Override
    public String toString() {
        // The labelled details are appended to Object's default class-and-hash text.
        return super.toString() + ("" + LABELS[1] + getName() + LABELS[0] + getUsed() + LABELS[2] + getValueAsString()) + "";
    }
}
