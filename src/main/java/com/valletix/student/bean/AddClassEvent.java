package com.valletix.student.bean;

/**
 * Posted by the class list's add cell: the assistant wants to add a class by its QR code.
 */
public class AddClassEvent {
}
