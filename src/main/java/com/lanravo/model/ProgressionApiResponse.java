/*
 * Parsed progression data: a namespace and its values by key.
 */
package com.lanravo.model;

import com.lanravo.progression.ProgressionValue;

import java.util.HashMap;

/**
 * A parsed progression answer: the namespace and its values by key.
 */
public class ProgressionApiResponse {
    public String keyNamespace;
    /**
     * Null when the answer has no developerKeys, not an empty map.
     */
    public HashMap<String, ProgressionValue> developerKeys;
}
