/*
 * Holds fixed integer thresholds for two battery readings, logic and motors, each set falling from
 * a maximum through good and low down to a minimum.
 */
package allevo;

/**
 * BoeBot battery state constants.
 *
 */
public class BoeBotData {
	
	public static final int BATTERY_LOGIC_MAX = 220;
	public static final int BATTERY_LOGIC_GOOD = 205;
	public static final int BATTERY_LOGIC_LOW = 195;
	public static final int BATTERY_LOGIC_MIN = 180;
	
	public static final int BATTERY_MOTORS_MAX = 150;
	public static final int BATTERY_MOTORS_GOOD = 140;
	public static final int BATTERY_MOTORS_LOW = 135;
	public static final int BATTERY_MOTORS_MIN = 120;

}
