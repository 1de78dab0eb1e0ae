package gkey.gaimap.tools;

public class SpeedFormatter {
    /** Speed in km/h as whole km/h text, e.g. 57.4 -> "57". */
    public static String format(float speed) {
        // Math.round rounds half up: 57.5 gives "58" and -0.4 gives "0".
        return String.valueOf(Math.round(speed));
    }
}
