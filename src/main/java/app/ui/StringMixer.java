package app.ui;

public abstract class StringMixer {
    /**
     * (hash of text + seed) * multiplier, with int overflow wrapping; e.g. "a" hashes to 97, so ("a", 1, 31)
     * gives 98 * 31 = 3038.
     */
    public static int hashMix(String text, int seed, int multiplier) {
        return (text.hashCode() + seed) * multiplier;
    }

    /**
     * Appends in the order prefix, first, separator, second; e.g. (1, 2, "x=", ",y=") gives "x=1,y=2".
     */
    public static String joinIntsAndStrings(int first, int second, String prefix, String separator) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(first);
        sb.append(separator);
        sb.append(second);
        return sb.toString();
    }

    public static String concatThree(String first, String second, String third) {
        StringBuilder sb = new StringBuilder(first);
        sb.append(second);
        sb.append(third);
        return sb.toString();
    }
}
