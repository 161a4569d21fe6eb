// Stand-in for the IM SDK class com.netease.nimlib.push.packet.PushPacket: a packet header and its bytes.
package com.netease.nimlib.push.packet;

import java.nio.ByteBuffer;

/**
 * Layout of this stand-in, big-endian:
 * <pre>
 * offset 0  int32  length: bytes after this field (6 + body length)
 * offset 4  uint8  service id
 * offset 5  uint8  command id
 * offset 6  uint16 serial id
 * offset 8  uint16 result code
 * offset 10 body
 * </pre>
 */
public class PushPacket {

    public static final int HEADER_SIZE = 10;

    /**
     * Largest length field accepted when parsing.
     */
    private static final int MAX_LENGTH = 1 << 20;

    private final byte serviceId;
    private final byte commandId;
    private final int serialId;
    private final int resCode;

    public PushPacket(byte serviceId, byte commandId, int serialId, int resCode) {
        this.serviceId = serviceId;
        this.commandId = commandId;
        this.serialId = serialId & 0xffff;
        this.resCode = resCode & 0xffff;
    }

    public byte getServiceId() {
        return serviceId;
    }

    public byte getCommandId() {
        return commandId;
    }

    public int getSerialId() {
        return serialId;
    }

    public int getResCode() {
        return resCode;
    }

    /**
     * The header-only packet as sent.
     */
    public byte[] toBytes() {
        return ByteBuffer.allocate(HEADER_SIZE)
                .putInt(HEADER_SIZE - 4)
                .put(serviceId)
                .put(commandId)
                .putShort((short) serialId)
                .putShort((short) resCode)
                .array();
    }

    /**
     * Reads the first HEADER_SIZE bytes. Throws IllegalArgumentException when fewer bytes are
     * given or the length field is below 6 or above MAX_LENGTH.
     */
    public static PushPacket parseHeader(byte[] data) {
        if (data == null || data.length < HEADER_SIZE) {
            throw new IllegalArgumentException("header needs " + HEADER_SIZE + " bytes, got " + (data == null ? 0 : data.length));
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, HEADER_SIZE);
        int length = buffer.getInt();
        if (length < HEADER_SIZE - 4 || length > MAX_LENGTH) {
            throw new IllegalArgumentException("bad packet length " + length);
        }
        byte serviceId = buffer.get();
        byte commandId = buffer.get();
        int serialId = buffer.getShort() & 0xffff;
        int resCode = buffer.getShort() & 0xffff;
        return new PushPacket(serviceId, commandId, serialId, resCode);
    }
}
