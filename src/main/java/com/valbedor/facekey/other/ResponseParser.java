/*
 * Pull-parses an XML response from a Reader and sorts the tags it finds into NetResponse2 beans,
 * copying some values into CPGlobalInfo static fields as well. The value given to setState picks
 * the tag group read: 1 for configuration, 2 for payment info, 4 for the config version and public
 * keys, 5 for test and product values, 6 for orderInfo plus the state-4 group; respCode and
 * respDesc are read in every state. The expected order is construct, setState, parse, then read
 * the beans through the getters. The beans are created once in the constructor and never reset, so
 * a second parse keeps values the first one set unless the new response overwrites them.
 */
package com.valbedor.facekey.other;

import android.util.Xml;

import com.valbedor.mobilepayment.global.CPGlobalInfo;

import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parse XML 支付结果查询,下载配置文件
 */
public class ResponseParser {
    /**
     * Enclosing instance needed to create the inner bean classes below.
     */
    private NetResponse2 beans;
    private NetResponse2.TestProValues testInfo;
    private NetResponse2.PubKeys pubKeys;
    private NetResponse2.RespStatus status;
    private NetResponse2.ConfigInfo configInfo;
    private NetResponse2.PayInfo payInfo;
    private XmlPullParser parser;

    /**
     * State 0 reads no state-specific tags, so a parse without setState only fills respCode and
     * respDesc.
     */
    private int state = 0;

    /**
     * Set only by a state-6 parse that meets an orderInfo tag; null otherwise.
     */
    private String orderInfo;

    public ResponseParser() {
        beans = new NetResponse2();
        pubKeys = beans.new PubKeys();
        status = beans.new RespStatus();
        configInfo = beans.new ConfigInfo();
        payInfo = beans.new PayInfo();
        testInfo = beans.new TestProValues();
        parser = Xml.newPullParser();
    }

    /**
     * @return the status of the response.
     * @see #setState(int)
     */
    public NetResponse2.RespStatus getStatus() {
        return status;
    }

    /**
     * Set the parsing value of the request, which selects the tags to parse.
     *
     * @param i the parsing value.
     */
    public void setState(int i) {
        this.state = i;
    }

    public void parse(Reader inStream) throws XmlPullParserException, NullPointerException, IOException {
        // A null reader is rejected up front with an explicit NullPointerException.
        if (inStream == null) {
            throw new NullPointerException("InputStream不能为空");
        }

        parser.setInput(inStream);

        // The first event is START_DOCUMENT; the loop advances with next() until END_DOCUMENT.
        int type = parser.getEventType();

        while (type != XmlPullParser.END_DOCUMENT) {
            // getName() is null for text events, but currentPath is used only under START_TAG,
            // where it holds the tag name.
            String currentPath = parser.getName();

            switch (type) {
            case XmlPullParser.START_TAG:
                switch (this.state) {
                case 1:
                    // In state 1 the root CpPay tag contributes only its pluginSerialNo attribute;
                    // every other listed tag has its text copied into configInfo, and configFile,
                    // configFileHash and merchantId go to CPGlobalInfo too.
                    if (!currentPath.equals("CpPay")) {
                        if (currentPath.equals("cardTypeSupport")) {
                            // nextText() returns the element's text and leaves the parser on its
                            // END_TAG, so the next() at the end of the loop moves past the
                            // element; it throws if the element contains child tags.
                            configInfo.setCardTypeSupport(parser.nextText());
                        } else if (currentPath.equals("configFile")) {
                            CPGlobalInfo.configFile = parser.nextText();
                            configInfo.setConfigFile(CPGlobalInfo.configFile);
                        } else if (currentPath.equals("configFileHash")) {
                            CPGlobalInfo.configFileHash = parser.nextText();
                            configInfo.setConfigFileHash(CPGlobalInfo.configFileHash);
                        } else if (currentPath.equals("configVersion")) {
                            configInfo.setConfigVersion(parser.nextText());
                        } else if (currentPath.equals("merchantId")) {
                            CPGlobalInfo.merchantId = parser.nextText();
                            configInfo.setMerchantId(CPGlobalInfo.merchantId);
                        } else if (currentPath.equals("pinPublicKey")) {
                            configInfo.setPinPublicKey(parser.nextText());
                        } else if (currentPath.equals("updateUrl")) {
                            configInfo.setUpdateUrl(parser.nextText());
                        }
                    } else {
                        CPGlobalInfo.pluginSerialNo = parser.getAttributeValue(null, "pluginSerialNo");

                    }
                    break;

                case 2:
                    if (currentPath.equals("payMode")) {
                        payInfo.setPayMode(parser.nextText());
                    } else if (currentPath.equals("tn")) {
                        CPGlobalInfo.TN = parser.nextText();
                        payInfo.setTn(CPGlobalInfo.TN);
                    } else if (currentPath.equals("tranType")) {
                        payInfo.setTranType(parser.nextText());
                    }

                    break;
                    
                // State 6 has no break and falls through into case 4, so a state-6 parse also
                // reads config, umsPinPubKey and frontPubKey.
                case 6:
                    if(currentPath.equals("orderInfo")){
                        this.orderInfo = parser.nextText();
                    }
                    // falls through

                case 4:
                    if (currentPath.equals("config")) {
                        // Takes the first attribute of the config tag, whatever its name, as the
                        // configuration version.
                        String configvalue = parser.getAttributeValue(0);
                        CPGlobalInfo.configVersion = configvalue;
                    } else if (currentPath.equals("umsPinPubKey")) {
                        pubKeys.setUmsPinPubKey(parser.nextText());
                    } else if (currentPath.equals("frontPubKey")) {
                        pubKeys.setFrontPubKey(parser.nextText());
                    }
                    
                    break;
                    
                case 5:
                    if(currentPath.equals("testValue")){
                        testInfo.setTestValue(parser.nextText());
                    }else if(currentPath.equals("proValue")){
                        testInfo.setProValue(parser.nextText());
                    }
                    break;

                default:

                }
                // Runs after the state switch for every start tag. Example: in state 6,
                // <CpPay><respCode>0000</respCode><orderInfo>QUJD</orderInfo></CpPay> sets the
                // status code to "0000" and orderInfo to "QUJD"; no tag names overlap, so a tag
                // already consumed above is never matched here.
                if (currentPath.equals("respCode")) {
                    status.setRespCode(parser.nextText());
                } else if (currentPath.equals("respDesc")) {
                    status.setRespDesc(parser.nextText());
                } 
                break;

            default:
                break;
            }

            type = parser.next();
        }
    }

    /**
     * A bean for the initialization info of the request.
     */
    public NetResponse2.ConfigInfo getConfigInfo() {
        return configInfo;
    }

    /**
     * A bean for the payment info of the request.
     */
    public NetResponse2.PayInfo getPayInfo() {
        return payInfo;
    }

    /**
     * A bean for the keys of the request.
     */
    public NetResponse2.PubKeys getPubKeys() {
        return pubKeys;
    }
    
    /**
     * Read by PaymentQueryTask after a state-6 parse; null when the response had no orderInfo tag.
     */
    public String getOrderInfo(){
        return this.orderInfo;
    }

    public NetResponse2.TestProValues getTestInfo() {
        return testInfo;
    }
    
}
