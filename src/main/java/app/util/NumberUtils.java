/*
 * String checks for integer syntax using a regular expression.
 */
package app.util;

import app.note.StringUtils;

import java.util.regex.Pattern;

/**
 * 数值操作类
 *
 */
public abstract class NumberUtils {
	/**
	 * 检测数值是否为非负整数
	 */
	public static boolean isNonNegativeInteger(String num) {
		if (StringUtils.isBlank(num)) {
			return false;
		}

		// "0" is the only zero form accepted; "00" and "+0" fall through and fail the positive
		// test.
		if ("0".equals(num)) {
			return true;
		}

		return isPositiveInteger(num);
	}

	/**
	 * 检测字符串是否符合给定正则表达式（区分大小写）
	 */
	public static boolean matchesRegex(String regex, String src) {
		// src为空时返回false
		if (null == src || src.trim().equals("")) {
			return false;
		}
		return Pattern.compile(regex).matcher(src).matches();
	}

	/**
	 * 检测数值是否为正整数
	 */
	public static boolean isPositiveInteger(String num) {
		if (StringUtils.isBlank(num)) {
			return false;
		}

		// matches() needs the whole string: "+12" passes, while "012" and "1.5" fail.
		return matchesRegex("^\\+{0,1}[1-9]\\d*", num);
	}
}
