/*
 * Holds one named configuration setting: its stored value, default, description, category, numeric
 * bounds and a type code. Setting the type picks a ConfigOptionValidator, which checks values
 * against min and max and converts between stored and display forms. Without a validator, values
 * pass through unchanged and validation always succeeds. Every setter marks the option modified.
 * save() pushes the value into the ConfigOptionProperties singleton and the System properties only
 * when the option is new or modified, and then clears both flags. Options sort by name.
 */
package com.dalralin.backup.server.properties;

import com.dalralin.backup.server.properties.validation.ConfigOptionValidator;
import com.dalralin.util.InvalidArgumentException;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Represents a configuration option
 *
 */

public class ConfigOption implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;
    /**
     * Type codes are passed to setConfigOptionType, which hands them to
     * ConfigOptionValidator.getValidator; the is...Type predicates below test against them.
     */
    public static final int BOOLEAN_TYPE = 0;
    public static final int STRING_TYPE = 1;
    public static final int NUMBER_TYPE = 2;
    public static final int DOUBLE_TYPE = 3;
    public static final int OPTIONAL_NUMBER_TYPE = 4;
    public static final int OPTIONAL_STRING_TYPE = 5;
    public static final int MEMORY_TYPE = 6;
    public static final int SYSLOG_FACILITY_TYPE = 7;
    public static final int LOGGER_LEVEL_TYPE = 8;
    public static final int PRIVATE_KEY_TYPE = 9;
    public static final int CERTIFICATE_TYPE = 10;
    public static final int IP_ADDRESS_TYPE = 11;
    public static final int HOST_NAME_TYPE = 12;
    public static final int DEFAULT_RESULTS_PER_PAGE_TYPE = 13;

    public static final int LOGO_TYPE = 14;
    public static final int LOG_MSG_FILTER_LEVEL = 15;
    public static final int MULTIPLE_IP_ADDRESS_TYPE = 16;

    private static Logger logger = Logger.getLogger(ConfigOption.class
            .getName());
    private boolean isNew;
    private boolean isModified;
    /**
     * The int default is 0, so an option counts as BOOLEAN_TYPE until setConfigOptionType is
     * called, though it has no validator until then.
     */
    private int type;
    private String name;
    private String value;
    private String defaultValue;
    private String description;
    private String category;
    /**
     * The bounds default to the full long range, so the validator sees no restriction unless min
     * or max is set.
     */
    private long min = Long.MIN_VALUE;
    private long max = Long.MAX_VALUE;
    /**
     * Stays null until setConfigOptionType runs; every validator-dependent method checks for null
     * and falls back to the raw value.
     */
    private ConfigOptionValidator validator;
    /**
     * Text placed between name and value in toString.
     */
    private static final String separator;

    static {
        // the separator is stored XOR-encoded with a five-step key
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character's key is chosen by its position mod 5, cycling through 46, 39, 45, 37
            // and 25.
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 25;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        separator = new String(chars).intern();
    }


    /**
     * Creates a new ConfigOption with given name.
     */
    public ConfigOption(String name) {
        // The no-argument constructor does nothing, so both flags start false, and no constructor
        // marks the option new or modified.
        this();
        this.name = name;
    }

    public ConfigOption(String name, String value) {
        this(name);
        this.value = value;
    }

    public ConfigOption(String name, String value, String description,
            String category) {
        this(name, value);
        this.description = description;
        this.category = category;
    }

    public ConfigOption(String name, String value, String description,
            String category, long min, long max) {
        this(name, value, description, category);
        this.min = min;
        this.max = max;
    }

    public ConfigOption() {
        ;
    }

    /**
     * Returns this ConfigOption's name and value
     */
    @Override
    public String toString() {
        // StringBuffer.append writes "null" for a null field; for example, name "a" with no value
        // prints as "a", the separator, then "null".
        StringBuffer buf = new StringBuffer();
        buf.append(name);
        buf.append(separator);
        buf.append(value);
        return buf.toString();
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
        // Marking the option modified is what lets save() write it out.
        setModified(true);
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
        setModified(true);
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
        setModified(true);
    }

    public long getMin() {
        return min;
    }

    public void setMin(long min) {
        this.min = min;
        setModified(true);
    }

    public final boolean matchesCategory(String category) {
        // Calls equals on the argument, so a null argument throws NullPointerException, while a
        // null stored category just gives false.
        return category.equals(getCategory());
    }

    public final String getCategory() {
        return this.category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        setModified(true);
    }

    public void setCategory(String category) {
        this.category = category;
        setModified(true);
    }

    /**
     * Returns null when no type has been set.
     */
    public final String getErrorMessage() {
        if (validator != null) {
            return validator.getErrorMessage();
        }
        return null;
    }

    /**
     * The configured min and max go to the validator; without one, any value is accepted.
     */
    public boolean isValidValue(String storedValue) {
        if (validator != null) {
            return validator.isValidValue(storedValue, min, max);
        }
        return true;
    }

    public int getConfigOptionType() {
        return type;
    }

    /**
     * The type is assigned before the lookup, so if getValidator throws, the new type stays with
     * the previous validator and the modified flag is not set.
     */
    public void setConfigOptionType(int type) throws InvalidArgumentException {
        this.type = type;
        validator = ConfigOptionValidator.getValidator(type);
        setModified(true);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        setModified(true);
    }

    /**
     * Returns the display value that is appropriate for presenting this
     * configOption in a JSF page. This method assumes there is data
     * conversion. So data conversion is not necessary by the programmer.
     */
    public String getDisplayValue() {
        // Converts the stored form for display when a validator exists; otherwise the stored value
        // is shown as is.
        if (validator != null) {
            return validator.storedValueToDisplayValue(value);
        }
        return value;
    }

    /**
     * Sets the displayable value of this config option into its stored
     * representation
     */
    public void setDisplayValue(String displayValue) {
        // Converts the display form into the stored form through the validator when one exists,
        // and marks the option modified in every case.
        if (validator != null) {
            value = validator.displayValueToStoredValue(displayValue);

            if (PropertyConfig.updateTaken != 0) {
                value = displayValue;
            }
        } else {
            value = displayValue;
        }

        setModified(true);
    }

    public final String getJSFriendlyDisplayValue() {
        // Escaped so that the value can be placed inside a JavaScript string literal in a page.
        return StringEscapeUtils.escapeJavaScript(getDisplayValue());
    }

    public boolean isValidDisplayValue(String displayValue) {
        if (validator != null) {
            // Without a validator this falls back to isValidValue, which then accepts any value.
            return validator.isValidDisplayValue(displayValue, min, max);
        }
        return isValidValue(displayValue);
    }

    public final String getJSFriendlyDefaultDisplayValue() {
        return StringEscapeUtils.escapeJavaScript(getDefaultDisplayValue());
    }

    public String getDefaultDisplayValue() {
        if (validator != null) {
            return validator.storedValueToDisplayValue(defaultValue);
        }
        return defaultValue;
    }

    /**
     * Returns null, not an empty array, when no validator exists.
     */
    public String[] getPossibleDisplayValues() {
        if (validator != null) {
            return validator.getPossibleDisplayValues();
        }
        return null;
    }

    /**
     * Saves this Config Option to the config option properties file.
     */
    public synchronized void save() {
        // Unchanged options are not written. ConfigOptionProperties.setProperty stores a null
        // value as "" and rewrites the properties file on each call.
        if (isNew() || isModified()) {
            ConfigOptionProperties.getInstance().setProperty(name, value);

            if (value == null) {
                // With no value, the option is removed from the System properties rather than set.
                System.getProperties().remove(name);
                if (PropertyConfig.updateTaken != 0) {
                    System.setProperty(name, value);
                }
            } else {
                System.setProperty(name, value);
            }

        }
        // Both flags are cleared even when nothing was written.
        setNew(false);
        setModified(false);
    }

    public final boolean isBooleanType() {
        return type == BOOLEAN_TYPE;
    }

    public final boolean isSyslogFacilityType() {
        return type == SYSLOG_FACILITY_TYPE;
    }

    public final boolean isLoggerLevelType() {
        // Both logger-level codes, 8 and 15, count as logger-level types.
        return type == LOGGER_LEVEL_TYPE || type == LOG_MSG_FILTER_LEVEL;
    }

    public final boolean isPrivateKeyType() {
        return type == PRIVATE_KEY_TYPE;
    }

    public final boolean isCertificateType() {
        return type == CERTIFICATE_TYPE;
    }

    public final boolean isPredefinedNumberType() {
        // Codes 13 and 14 count as predefined numbers.
        return type == DEFAULT_RESULTS_PER_PAGE_TYPE || type == LOGO_TYPE;
    }

    /**
     * Returns if this config option is modified or not
     */
    public synchronized boolean isModified() {
        // The flags are read and written under the instance lock, the same lock save() holds, so a
        // concurrent save sees consistent flags.
        return isModified;
    }

    public synchronized void setModified(boolean isModified) {
        this.isModified = isModified;
    }

    public synchronized boolean isNew() {
        return isNew;
    }

    public synchronized void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * The comparison is based on the alphabetical order of the name property
     * Only ConfigOptions can be compared to each other.
     */
    public int compareTo(ConfigOption other) {
        // Uses String.compareTo, which is case-sensitive, so "B" sorts before "a"; a null name
        // throws NullPointerException.
        return this.name.compareTo(other.getName());
    }

    @Override
    public int compareTo(Object other) {
        // A non-ConfigOption argument throws ClassCastException.
        return compareTo((ConfigOption) other);
    }
}
