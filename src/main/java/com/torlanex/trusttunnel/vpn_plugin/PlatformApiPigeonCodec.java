/*
 * Serializes this plugin's message types over a Flutter StandardMessageCodec channel by writing a
 * type byte before each value. Enums are sent as their raw int widened to Long, and data classes
 * as the list their toList returns. On read, the type byte selects ofRaw or fromList to rebuild
 * the value. Everything else goes to the standard codec, so writer and reader must pair each tag
 * with the same type.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

class PlatformApiPigeonCodec extends StandardMessageCodec {
    public PlatformApiPigeonCodec() {}

    @Override
    public Object readValueOfType(byte type, ByteBuffer buffer) {
        // A tag written as 129 is read back as the signed byte -127. The other tags follow the
        // same offset: 130 to 136 arrive as -126 to -120.
        if (type == (byte) -127) {
            Long raw = (Long) readValue(buffer);
            // A null payload gives null, and so does a raw value that ofRaw cannot match to a
            // constant.
            return raw != null ? VpnManagerState.Companion.ofRaw((int) raw.longValue()) : null;
        }
        if (type == (byte) -126) {
            Long raw = (Long) readValue(buffer);
            return raw != null ? PlatformErrorCode.Companion.ofRaw((int) raw.longValue()) : null;
        }
        if (type == (byte) -125) {
            Long raw = (Long) readValue(buffer);
            return raw != null ? PlatformFieldErrorCode.Companion.ofRaw((int) raw.longValue()) : null;
        }
        if (type == (byte) -124) {
            Long raw = (Long) readValue(buffer);
            return raw != null ? PlatformFieldName.Companion.ofRaw((int) raw.longValue()) : null;
        }
        if (type == (byte) -123) {
            Object value = readValue(buffer);
            // A payload that is not a List decodes to null instead of failing.
            List list = value instanceof List ? (List) value : null;
            if (list != null) {
                return PlatformErrorResponse.Companion.fromList(list);
            }
            return null;
        }
        if (type == (byte) -122) {
            Object value = readValue(buffer);
            List list = value instanceof List ? (List) value : null;
            if (list != null) {
                return PlatformFieldError.Companion.fromList(list);
            }
            return null;
        }
        if (type == (byte) -121) {
            Object value = readValue(buffer);
            List list = value instanceof List ? (List) value : null;
            if (list != null) {
                return VpnTrafficStats.Companion.fromList(list);
            }
            return null;
        }
        if (type == (byte) -120) {
            Object value = readValue(buffer);
            List list = value instanceof List ? (List) value : null;
            if (list != null) {
                return InstalledAppInfo.Companion.fromList(list);
            }
            return null;
        }
        // Tags not handled here go to the standard types.
        return super.readValueOfType(type, buffer);
    }

    @Override
    public void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value instanceof VpnManagerState) {
            stream.write(129);
            // The nested writeValue call writes the Long with the standard encoding, which
            // readValue in readValueOfType expects.
            writeValue(stream, Long.valueOf(((VpnManagerState) value).getRaw()));
            return;
        }
        if (value instanceof PlatformErrorCode) {
            stream.write(130);
            writeValue(stream, Long.valueOf(((PlatformErrorCode) value).getRaw()));
            return;
        }
        if (value instanceof PlatformFieldErrorCode) {
            stream.write(131);
            writeValue(stream, Long.valueOf(((PlatformFieldErrorCode) value).getRaw()));
            return;
        }
        if (value instanceof PlatformFieldName) {
            stream.write(132);
            writeValue(stream, Long.valueOf(((PlatformFieldName) value).getRaw()));
            return;
        }
        if (value instanceof PlatformErrorResponse) {
            stream.write(133);
            writeValue(stream, ((PlatformErrorResponse) value).toList());
            return;
        }
        if (value instanceof PlatformFieldError) {
            stream.write(134);
            writeValue(stream, ((PlatformFieldError) value).toList());
            return;
        }
        if (value instanceof VpnTrafficStats) {
            stream.write(135);
            writeValue(stream, ((VpnTrafficStats) value).toList());
            return;
        }
        if (value instanceof InstalledAppInfo) {
            stream.write(136);
            writeValue(stream, ((InstalledAppInfo) value).toList());
            return;
        }
        // Values of none of the custom types use the standard encoding.
        super.writeValue(stream, value);
    }
}
