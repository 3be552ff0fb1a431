// Stand-in for Mojang's brigadier StringReader: a cursor over the command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        // Stops only at a space; brigadier stops at any character other than digits, letters and _
        // - . +.
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    /** Reads a word, or a "quoted string". */
    public String readString() throws CommandSyntaxException {
        // Brigadier also accepts single quotes, and it throws on escaping anything but the quote
        // or a backslash.
        if (!canRead() || peek() != '"') return readUnquotedString();
        skip();
        StringBuilder sb = new StringBuilder();
        while (canRead()) {
            char c = read();
            if (c == '\\' && canRead()) sb.append(read());
            else if (c == '"') return sb.toString();
            else sb.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }

    public int readInt() throws CommandSyntaxException {
        String word = readUnquotedString();
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid integer '" + word + "'");
        }
    }

    public double readDouble() throws CommandSyntaxException {
        String word = readUnquotedString();
        try {
            return Double.parseDouble(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid double '" + word + "'");
        }
    }

    public boolean readBoolean() throws CommandSyntaxException {
        String word = readUnquotedString();
        if (word.equals("true")) return true;
        if (word.equals("false")) return false;
        throw new CommandSyntaxException("Invalid bool, expected true or false but found '" + word + "'");
    }
}
