package app.ui;

public abstract class StringMixer {
    /**
     * (hash of str + i) * i2, with int overflow wrapping; e.g. "a" hashes to 97, so ("a", 1, 31)
     * gives 98 * 31 = 3038.
     */
    public static int hashMix(String str, int i, int i2) {
        return (str.hashCode() + i) * i2;
    }

    /**
     * Appends in the order str, i, str2, i2; e.g. (1, 2, "x=", ",y=") gives "x=1,y=2".
     */
    public static String joinIntsAndStrings(int i, int i2, String str, String str2) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(i);
        sb.append(str2);
        sb.append(i2);
        return sb.toString();
    }

    public static String concatThree(String str, String str2, String str3) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(str2);
        sb.append(str3);
        return sb.toString();
    }
}
