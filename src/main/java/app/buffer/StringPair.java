/*
 * Holds two public strings, first and second, set by the constructor and read back through
 * getters.
 */
package app.buffer;

public class StringPair {
    public String first, second;

    public StringPair(String first, String second, String p) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}
