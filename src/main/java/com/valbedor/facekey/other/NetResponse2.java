/*
 * Holds the plain beans that ResponseParser fills from an XML response: public keys, response
 * status, a pair of test and product values, configuration info and payment info. Each bean is a
 * non-static inner class, so an instance can only be created through an enclosing NetResponse2,
 * written as beans.new RespStatus(). ResponseParser makes one NetResponse2 and creates all five
 * beans from it in its constructor; which of them get filled depends on the state chosen with
 * setState. Serializing a PayInfo also writes its enclosing NetResponse2, which is itself
 * Serializable.
 */
package com.valbedor.facekey.other;

import java.io.Serializable;

/**
 * Represents the response XML beans.
 */
public class NetResponse2 implements Serializable {

    /**
     * Filled only when the parser runs in state 4 or 6, from the umsPinPubKey and frontPubKey
     * tags; both fields stay null otherwise.
     */
    public class PubKeys {
        private String umsPinPubKey;
        private String frontPubKey;

        /**
         * Get the PIN public key
         *
         * @return PIN public key.
         */
        public String getUmsPinPubKey() {
            return umsPinPubKey;
        }

        public void setUmsPinPubKey(String umsPinPubKey) {
            this.umsPinPubKey = umsPinPubKey;
        }

        /**
         * Get the front public key.
         *
         * @return front public key.
         */
        public String getFrontPubKey() {
            return frontPubKey;
        }

        public void setFrontPubKey(String frontPubKey) {
            this.frontPubKey = frontPubKey;
        }
    }

    /**
     * Filled in every parser state from the respCode and respDesc tags, so either field stays null
     * when its tag is absent. PaymentQueryTask treats a code of "0000" as success and a null or
     * empty code as a failure whose reason it looks up elsewhere.
     */
    public class RespStatus {
        private String respCode;
        private String respDesc;

        /**
         * Get the response code.
         *
         * @return the response code.
         * <ul>
         * <li><strong>0000</strong>: success.</li>
         * </ul>
         * @see #getRespDesc()
         */
        public String getRespCode() {
            return respCode;
        }

        public void setRespCode(String respCode) {
            this.respCode = respCode;
        }

        /**
         * Get the response description.
         *
         * @return The information to be displayed.
         * @see #getRespCode()
         */
        public String getRespDesc() {
            return respDesc;
        }

        public void setRespDesc(String respDesc) {
            this.respDesc = respDesc;
        }
    }

    /**
     * Filled only when the parser runs in state 5, from the testValue and proValue tags.
     */
    public class TestProValues {
        private String testValue;
        private String proValue;

        /**
         * Get the test value.
         */
        public String getTestValue() {
            return testValue;
        }

        public void setTestValue(String testValue) {
            this.testValue = testValue;
        }

        /**
         * Get the product value.
         */
        public String getProValue() {
            return proValue;
        }

        public void setProValue(String proValue) {
            this.proValue = proValue;
        }
    }

    /**
     * Filled only when the parser runs in state 1. Every field starts as an empty string, so a tag
     * missing from the response reads back as "" rather than null; only the config file and its
     * hash can be read back through getters.
     */
    public class ConfigInfo {
        private String configVersion = "";
        private String updateUrl = "";
        private String cardTypeSupport = "";
        private String merchantId = "";
        private String pinPublicKey = "";
        private String reserved = "";
        private String configFile = "";
        private String configFileHash = "";

        /**
         * Get the hash value of the config file.
         */
        public String getConfigFileHash() {
            return configFileHash;
        }

        public void setPinPublicKey(String pinPublicKey) {
            this.pinPublicKey = pinPublicKey;
        }

        /**
         * Get the config file.
         */
        public String getConfigFile() {
            return configFile;
        }

        public void setConfigVersion(String configVersion) {
            this.configVersion = configVersion;
        }

        public void setCardTypeSupport(String cardTypeSupport) {
            this.cardTypeSupport = cardTypeSupport;
        }

        public void setConfigFileHash(String configFileHash) {
            this.configFileHash = configFileHash;
        }

        public void setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
        }

        public void setMerchantId(String merchantId) {
            this.merchantId = merchantId;
        }

        public void setConfigFile(String configFile) {
            this.configFile = configFile;
        }
    }

    /**
     * Filled only when the parser runs in state 2; the tn value is also copied to CPGlobalInfo.TN
     * by the parser.
     */
    public class PayInfo implements Serializable { // tn,tranType,payMode
        private String payMode = "";
        private String tn = "";
        private String tranType = "";

        /**
         * Get the payment mode.
         */
        public String getPayMode() {
            return payMode;
        }

        public void setPayMode(String payMode) {
            this.payMode = payMode;
        }

        /**
         * Get the transaction number.
         */
        public String getTn() {
            return tn;
        }

        public void setTn(String tn) {
            this.tn = tn;
        }

        /**
         * Get the transaction type.
         */
        public String getTranType() {
            return tranType;
        }

        public void setTranType(String tranType) {
            this.tranType = tranType;
        }
    }
}
