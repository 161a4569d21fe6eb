/*
 * Maps a packet's service id and command id to one of five known login protocols, each carrying a
 * report target string and a business type. `from` scans the constants in declaration order and
 * returns the first one whose pair matches, or null when none does.
 */
package com.netease.nimlib.push.tls;

public enum ProbeProtocol {

    IM_V1((byte) 0x02, (byte) 0x02, "2-2", "IM"),
    IM_V2((byte) 0x1a, (byte) 0x02, "26-2", "IM"),
    CHATROOM_V1((byte) 0x0d, (byte) 0x02, "13-2", "Chatroom"),
    CHATROOM_V2((byte) 0x24, (byte) 0x02, "36-2", "Chatroom"),
    QCHAT((byte) 0x18, (byte) 0x02, "24-2", "QChat");

    public static final String BUSINESS_IM = "IM";
    public static final String BUSINESS_CHATROOM = "Chatroom";
    public static final String BUSINESS_QCHAT = "QChat";
    static final String OPERATION_PROTOCOL = "protocol";

    private final byte serviceId;
    private final byte commandId;
    private final String target;
    private final String businessType;

    ProbeProtocol(byte serviceId, byte commandId, String target, String businessType) {
        this.serviceId = serviceId;
        this.commandId = commandId;
        this.target = target;
        this.businessType = businessType;
    }

    /**
     * All five constants share command id 0x02, so only the service id tells them apart. For
     * example, from((byte) 0x1a, (byte) 0x02) returns IM_V2, while from((byte) 0x1a, (byte) 0x03)
     * returns null.
     */
    public static ProbeProtocol from(byte serviceId, byte commandId) {
        for (ProbeProtocol value : values()) {
            if (value.serviceId == serviceId && value.commandId == commandId) {
                return value;
            }
        }
        return null;
    }

    public byte getServiceId() {
        return serviceId;
    }

    public byte getCommandId() {
        return commandId;
    }

    public String getTarget() {
        return target;
    }

    public String getBusinessType() {
        return businessType;
    }
}
