/*
 * Holds the base URL of the help categories.
 */
package com.lanravo.model;

/**
 * Where the help articles are.
 */
public class SupportInfo {

    /**
     * The base for both help requests; a category id is appended after a "/".
     */
    private String helpCategoriesUrl;

    /**
     * URL answering [{id, title}]; URL + "/" + id answers that category's [{title, body}].
     */
    public String getHelpCategoriesUrl() {
        return helpCategoriesUrl;
    }
}
