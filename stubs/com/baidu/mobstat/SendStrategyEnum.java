// Stand-in for Baidu Mobile Statistics' SendStrategyEnum (when logs are sent).
package com.baidu.mobstat;

public enum SendStrategyEnum {
	/**
	 * Only APP_START exists here; Baidu's SendStrategyEnum also has ONCE_A_DAY and
	 * SET_TIME_INTERVAL.
	 */
	APP_START
}
