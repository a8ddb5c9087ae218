package com.mirerio.mixmic.util;

import java.math.BigDecimal;

public class ConvertUtil {

	public static int GetInt32(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	// 保留两位小数（四舍五入），无法转换时返回默认值
	public static String ParseDoubleRound2(String value, String defaultValue) {
		try {
			return new BigDecimal(value.trim()).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
