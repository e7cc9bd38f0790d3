/*
 * Immutable wrapper holding one QR URL string set at construction.
 */
package com.valletix.student.bean;

public class QrCode {
    private String qrUrl;

    public QrCode(String qrUrl) {
        this.qrUrl = qrUrl;
    }

    public String getQrUrl() {
        return qrUrl;
    }
}
