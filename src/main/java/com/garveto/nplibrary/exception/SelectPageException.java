/*
 * Checked exception whose message describes which selection sizes disagree.
 */
package com.garveto.nplibrary.exception;

public class SelectPageException extends Exception {
    public SelectPageException(String message) {
        super(message);
    }
}
