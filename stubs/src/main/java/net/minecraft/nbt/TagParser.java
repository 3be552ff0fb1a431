// Stand-in for Minecraft's TagParser: reads a compound tag written as text (SNBT), e.g. `{GunId:"tacz:ak47",Count:5}`.
// Values are quoted strings, numbers (int, or with a suffix b, L, f, d; a decimal point makes a double), true and
// false (bytes), and nested compounds.
package net.minecraft.nbt;

public final class TagParser {
    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    /** parseTag. */
    public static CompoundTag m_129359_(String text) {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.compound();
        parser.skipSpace();
        if (parser.pos != text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CompoundTag compound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipSpace();
        if (peek() == '}') {
            pos++;
            return tag;
        }
        do {
            skipSpace();
            String key = peek() == '"' || peek() == '\'' ? quoted() : word();
            expect(':');
            tag.m_128365_(key, value());
            skipSpace();
        } while (peek() == ',' && pos++ >= 0);
        expect('}');
        return tag;
    }

    private Tag value() {
        skipSpace();
        char c = peek();
        if (c == '{') return compound();
        if (c == '"' || c == '\'') return StringTag.m_129297_(quoted());
        // '[' is not a word character, so lists and typed arrays such as [I;1,2] throw "Expected a
        // value" here, while Minecraft's parser reads them.
        String w = word();
        if (w.equals("true") || w.equals("false")) return ByteTag.m_128266_((byte) (w.equals("true") ? 1 : 0));
        try {
            char suffix = Character.toLowerCase(w.charAt(w.length() - 1));
            String n = w.substring(0, w.length() - 1);
            // There is no case for 's': "5s" fails Integer.parseInt and becomes the string tag
            // "5s", where Minecraft gives the short 5.
            switch (suffix) {
                case 'b': return ByteTag.m_128266_(Byte.parseByte(n));
                case 'l': return LongTag.m_128882_(Long.parseLong(n));
                case 'f': return FloatTag.m_128566_(Float.parseFloat(n));
                case 'd': return DoubleTag.m_128500_(Double.parseDouble(n));
                default: return w.contains(".") ? DoubleTag.m_128500_(Double.parseDouble(w)) : IntTag.m_128679_(Integer.parseInt(w));
            }
        } catch (NumberFormatException e) {
            return StringTag.m_129297_(w);
        }
    }

    private String quoted() {
        char quote = text.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < text.length() && text.charAt(pos) != quote) {
            if (text.charAt(pos) == '\\') pos++;
            sb.append(text.charAt(pos++));
        }
        expect(quote);
        return sb.toString();
    }

    private String word() {
        skipSpace();
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_-.+".indexOf(text.charAt(pos)) >= 0)) pos++;
        if (start == pos) throw error("Expected a value");
        return text.substring(start, pos);
    }

    private void expect(char c) {
        skipSpace();
        if (peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at: " + text.substring(0, Math.min(pos, text.length())) + "<--[HERE]");
    }
}
