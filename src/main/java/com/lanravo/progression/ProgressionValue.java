/*
 * Plain mutable holder for one progression value: all fields are public and start as null, and the
 * no-arg constructor lets a mapper or caller fill them directly.
 */
package com.lanravo.progression;

import java.util.Date;

/**
 * One progression value as the server reports it.
 */
public class ProgressionValue {

    /** The value as text (developer_value). */
    public String value;

    /** The type of the value, e.g. "int" or "string" (developer_value_type). */
    public String valueType;

    /** When the value last changed (date_updated); null when the date could not be parsed. */
    public Date dateUpdated;

    /** The name shown for the key (display_name). */
    public String displayName;

    /** Extra data of the key (meta). */
    public ProgressionMetadata meta;

    public ProgressionValue() {
    }

    @Override
    public String toString() {
        // meta is left out of the text, and dateUpdated prints through Date.toString.
        return "ProgressionValue{value=" + value + ", valueType=" + valueType + ", dateUpdated=" + dateUpdated
                + ", displayName=" + displayName + "}";
    }
}
