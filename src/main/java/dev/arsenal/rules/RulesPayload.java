package dev.arsenal.rules;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** One player's rules as sent on the rules channel, and as logged in debug mode. */
final class RulesPayload {

    private RulesPayload() {}

    /** A VarInt count of ids, each id, then the message; a string is a VarInt length and UTF-8 bytes. */
    static byte[] bytes(final List<String> blocked, final String message) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        varInt(out, blocked.size());
        for (final String id : blocked) {
            string(out, id);
        }
        string(out, cut(message));
        return out.toByteArray();
    }

    /** {"blocked":[...],"message":"..."} */
    static String json(final List<String> blocked, final String message) {
        final StringBuilder b = new StringBuilder("{\"blocked\":[");
        for (int i = 0; i < blocked.size(); i++) {
            quote(i == 0 ? b : b.append(','), blocked.get(i));
        }
        quote(b.append("],\"message\":"), cut(message));
        return b.append('}').toString();
    }

    /** RulesConfig warns that a longer message will be cut. */
    private static String cut(final String message) {
        return message.length() > 256 ? message.substring(0, 256) : message;
    }

    private static void string(final ByteArrayOutputStream out, final String s) {
        final byte[] b = s.getBytes(StandardCharsets.UTF_8);
        varInt(out, b.length);
        out.writeBytes(b);
    }

    /** 7 bits a byte, low bits first, the high bit set on every byte but the last. */
    private static void varInt(final ByteArrayOutputStream out, int v) {
        while ((v & ~0x7F) != 0) {
            out.write(v & 0x7F | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }

    private static void quote(final StringBuilder b, final String s) {
        b.append('"');
        for (final char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        b.append('"');
    }
}
