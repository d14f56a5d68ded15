/*
 * Holds two public constant int arrays with no methods: primaryAttrs with nine entries and
 * secondaryAttrs with eight, both fixed at compile time.
 */
package torrotor.forum;

public final class ThemeAttributes {
    public static final int[] primaryAttrs = {

            2130968689,
            2130968834,
            2130969042,
            2130969144,
            2130969145,
            2130969146,
            2130969175,
            2130969185,
            2130969324,
    };
    public static final int[] secondaryAttrs = {
            2130968763,
            2130968938,
            2130968958,
            2130969083,
            2130969139,
            2130969201,
            2130969309,
            2130969333,};
}
