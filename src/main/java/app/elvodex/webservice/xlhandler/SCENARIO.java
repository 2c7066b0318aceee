/*
 * Scenario constants whose ordinals name the workbook sheets; from turns a number into its
 * constant and rejects numbers that are too large.
 */
package app.elvodex.webservice.xlhandler;

public enum SCENARIO {
    BASE, POSITIVE, NEGATIVE, SYNERGY, TEST, SENSITIVITY;

    public static SCENARIO from(int number) {
        if (number >= SCENARIO.values().length) {
            throw new IllegalArgumentException("SCENARIO number is too large: " + number);
        }
        return SCENARIO.values()[number];
    }
}
