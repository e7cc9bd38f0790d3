package com.valletix.student.bean;

public class Placeholder {
}
