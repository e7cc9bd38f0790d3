/*
 * Checked exception that only passes its message to Exception.
 */
package com.valletix.student.ui.assist;

public class CustomException extends Exception{
    public CustomException(String message) {
        super(message);
    }
}
