/*
 * Holds integer result codes as public static fields; only INVALID_TITLE has a descriptive name,
 * the rest are named after their values.
 */
package app.service.message;

public class ResultCodes {

    public static int negSeven = -7;
    public static int negFive = -5;
    public static int negTwo = -2;
    public static int negOne = -1;
    public static int zero = 0;
    public static int one = 1;
    public static int two = 2;
    public static int three = 3;
    public static int INVALID_TITLE = 4;

    public static int negForty = -40;
    public static int five = 5;
    public static int six = 6;
    public static int seven = 7;
    public static int eight = 8;
}
