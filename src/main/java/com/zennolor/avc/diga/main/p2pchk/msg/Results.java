/*
 * Combines the results of the device and the four checks into one object. It searches them for a
 * global IP address and judges overall success. findLocalIp scans the send-port-rule networks
 * first, then port-reuse-delta, then the receive-port-filter request and response networks, and
 * the first non-empty global IP it finds is cached in ip. getHostName builds on findLocalIp and
 * caches its answer in hostName. isSuccess reads only the type codes of three of the results.
 */
package com.zennolor.avc.diga.main.p2pchk.msg;

import java.net.InetAddress;

/**
 * 結果。
 */
public class Results extends BaseJniMessage {

    /**
     * First in sortOrder, ahead of the four check results.
     */
    @FieldType(size = -1, clazz = DeviceInfo.class, sortOrder = INDEX_NETWORK_INFO, type = FieldType.Type.Object)
    private DeviceInfo deviceInfo;

    /**
     * findLocalIp and isSuccess dereference this field, portReuseDeltaResult and
     * recvPortFilterResult without null checks. All three must be set before either method is
     * called.
     */
    @FieldType(size = -1, clazz = SendPortRuleResult.class, sortOrder = INDEX_SEND_PORT_RULE, type = FieldType.Type.Object)
    private SendPortRuleResult sendPortRuleResult;

    @FieldType(size = -1, clazz = PortReuseDeltaResult.class, sortOrder = INDEX_PORT_REUSE_DELTA, type = FieldType.Type.Object)
    private PortReuseDeltaResult portReuseDeltaResult;

    @FieldType(size = -1, clazz = RecvPortFilterResult.class, sortOrder = INDEX_RECV_PORT_FILTER, type = FieldType.Type.Object)
    private RecvPortFilterResult recvPortFilterResult;

    /**
     * Neither isSuccess nor findLocalIp reads this result.
     */
    @FieldType(size = -1, clazz = IrcaResult.class, sortOrder = INDEX_IRCA, type = FieldType.Type.Object)
    private IrcaResult ircaResult;

    private static final int INDEX_NETWORK_INFO = 1;

    private static final int INDEX_SEND_PORT_RULE = 2;

    private static final int INDEX_PORT_REUSE_DELTA = 3;

    private static final int INDEX_RECV_PORT_FILTER = 4;

    private static final int INDEX_IRCA = 5;

    /**
     * Cached by getHostName, including the "UnknownHost" fallback, so a failed lookup is never
     * retried.
     */
    private String hostName;

    /**
     * Set only when a non-empty global IP is found. A null outcome is not cached, so findLocalIp
     * rescans every time until an address turns up.
     */
    private String ip;

    /**
     * 各結果のglobalのIPを返す。 見つからない場合はnull。
     * @return IP
     */
    public String findLocalIp() {
        if (ip != null) {
            return ip;
        }

        // SendPortRuleResultからglobalでipを探す
        SendPortRuleRetry[] sendPortRuleRetries = sendPortRuleResult.getSendPortRuleRetry();
        // Every CommonNetwork reached here must be non-null and return a non-null getGlobal(), or
        // the scan throws NullPointerException.
        for (SendPortRuleRetry sendPortRuleRetry : sendPortRuleRetries) {
            SendPortRuleSample[] sendPortRuleSamples =
                    sendPortRuleRetry.getSendPortRuleSamples();
            for (SendPortRuleSample sendPortRuleSample : sendPortRuleSamples) {
                CommonNetwork[] commonNetworks = sendPortRuleSample.getNetwork();
                for (CommonNetwork commonNetwork : commonNetworks) {
                    // This local hides the field, so the match is copied into this.ip explicitly
                    // before returning.
                    String ip = commonNetwork.getGlobal().getIp();
                    if (ip != null && ip.length() > 0) {
                        this.ip = ip;
                        return this.ip;
                    }
                }
            }
        }

        // PortReuseDeltaResultからglobalでipを探す
        PortReuseDeltaRetry[] portReuseDeltaRetries = portReuseDeltaResult.getPortReuseDeltaRetry();
        for (PortReuseDeltaRetry portReuseDeltaRetry : portReuseDeltaRetries) {
            PortReuseDeltaSample[] portReuseDeltaSamples =
                    portReuseDeltaRetry.getPortReuseDeltaSamples();
            for (PortReuseDeltaSample portReuseDeltaSample : portReuseDeltaSamples) {
                CommonNetwork[] commonNetworks = portReuseDeltaSample.getNetwork();
                for (CommonNetwork commonNetwork : commonNetworks) {
                    String ip = commonNetwork.getGlobal().getIp();
                    if (ip != null && ip.length() > 0) {
                        this.ip = ip;
                        return this.ip;
                    }
                }
            }
        }

        // recvPortFilterからglobalのアドレスを発見
        RecvPortFilterRetry[] recvPortFilterRetries = recvPortFilterResult.getRecvPortFilterRetry();
        for (RecvPortFilterRetry recvPortFilterRetry : recvPortFilterRetries) {
            RecvPortFilterSample[] recvPortFilterSamples = recvPortFilterRetry.getRecvPortFilterSamples();
            for (RecvPortFilterSample recvPortFilterSample : recvPortFilterSamples) {
                CommonNetwork[] commonNetworks = recvPortFilterSample.getRequest();
                for (CommonNetwork commonNetwork : commonNetworks) {
                    String ip = commonNetwork.getGlobal().getIp();
                    if (ip != null && ip.length() > 0) {
                        this.ip = ip;
                        return this.ip;
                    }
                }
                // The response networks of a sample are searched only after all of its request
                // networks fail to give an address.
                commonNetworks = recvPortFilterSample.getResponse();
                for (CommonNetwork commonNetwork : commonNetworks) {
                    String ip = commonNetwork.getGlobal().getIp();
                    if (ip != null && ip.length() > 0) {
                        this.ip = ip;
                        return this.ip;
                    }
                }
            }
        }

        // Returned when none of the three trees holds a non-empty global IP.
        return null;
    }

    /**
     * @return the deviceInfo
     */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * @return ホスト名。 取得できない場合は"UnknownHost"を返す。
     */
    public String getHostName() {
        // Once set, this value is returned even if the ip or the underlying results change later.
        if (hostName != null) {
            return hostName;
        }

        try {
            // A null IP from findLocalIp gives the "UnknownHost" fallback without a lookup.
            String localIp = findLocalIp();
            // getHostName does a reverse lookup on the address. If no name is found, the JDK
            // returns the address text itself, not "UnknownHost".
            hostName = localIp != null
                    ? InetAddress.getByName(localIp).getHostName() : "UnknownHost";
        } catch (Exception e) {
            // This also catches a NullPointerException thrown from findLocalIp's scan, and in that
            // case the fallback is cached as well.
            e.printStackTrace();
            hostName = "UnknownHost";
        }

        return hostName;
    }

    /**
     * @return the ircaResult
     */
    public IrcaResult getIrcaResult() {
        return ircaResult;
    }

    /**
     * @return the portReuseDeltaResult
     */
    public PortReuseDeltaResult getPortReuseDeltaResult() {
        return portReuseDeltaResult;
    }

    /**
     * @return the recvPortFilterResult
     */
    public RecvPortFilterResult getRecvPortFilterResult() {
        return recvPortFilterResult;
    }

    /**
     * @return the sendPortRuleResult
     */
    public SendPortRuleResult getSendPortRuleResult() {
        return sendPortRuleResult;
    }

    /**
     * すべてのチェックが成功したかどうか。
     *
     * @return 成功した場合true
     */
    public boolean isSuccess() {
        // Succeeds only when the send-port-rule type is at least 0, the port-reuse-delta type is
        // at least 0 or exactly -3, and the receive-port-filter type is at least 0. For example,
        // types 0, -3 and 1 give true, while 0, -2 and 1 give false.
        if (sendPortRuleResult.getType() >= 0) {
            if (portReuseDeltaResult.getType() >= 0
                    || portReuseDeltaResult.getType() == -3) {
                if (recvPortFilterResult.getType() >= 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @param deviceInfo the deviceInfo to set
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * @param ircaResult the ircaResult to set
     */
    public void setIrcaResult(IrcaResult ircaResult) {
        this.ircaResult = ircaResult;
    }

    /**
     * @param portReuseDeltaResult the portReuseDeltaResult to set
     */
    public void setPortReuseDeltaResult(PortReuseDeltaResult portReuseDeltaResult) {
        this.portReuseDeltaResult = portReuseDeltaResult;
    }

    /**
     * @param recvPortFilterResult the recvPortFilterResult to set
     */
    public void setRecvPortFilterResult(RecvPortFilterResult recvPortFilterResult) {
        this.recvPortFilterResult = recvPortFilterResult;
    }

    /**
     * @param sendPortRuleResult the sendPortRuleResult to set
     */
    public void setSendPortRuleResult(SendPortRuleResult sendPortRuleResult) {
        this.sendPortRuleResult = sendPortRuleResult;
    }

}
