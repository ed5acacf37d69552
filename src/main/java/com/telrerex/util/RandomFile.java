/*
 * Converts a long to a base-36 string with lowercase letters by repeated division by 36,
 * collecting digits lowest first and then reversing them.
 */
package com.telrerex.util;

import java.util.ArrayList;
import java.util.List;

public class RandomFile {
	/**
	 * 将数字转换为36进制字符串（0-9, a-z）
	 * @param unconvertedNum
	 * @return
	 */
	public static String toBase36(long unconvertedNum) {
		List<Character> base62Elements = new ArrayList<Character>();
		// For 100: quotient 2, remainder 28 gives 's', then the leftover quotient 2 gives '2', and
		// reversing yields "2s" (2*36+28=100).
		long quotient = getQuotient(unconvertedNum);
		long remainder = getRemainder(unconvertedNum);
		base62Elements.add(toBase62Digit(remainder));

		while (quotient >= 36) {
			long numerator = quotient;
			quotient = getQuotient(numerator);
			remainder = getRemainder(numerator);
			base62Elements.add(toBase62Digit(remainder));
		}

		// A leftover quotient of 0 adds no leading zero; input 0 still yields "0" from the first
		// remainder.
		if (quotient > 0)
			base62Elements.add(toBase62Digit(quotient));

		StringBuffer temp = new StringBuffer("");

		while (!base62Elements.isEmpty()) {
			temp.append("" + base62Elements.get(base62Elements.size() - 1));
			base62Elements.remove(base62Elements.size() - 1);
		}

		return temp.toString();
	}

	private static char toBase62Digit(long input) {
		// 'W' plus 10 is 'a', so values 10 to 35 map to a through z.
		if (input < 10)
			return (char) ('0' + input);
		else if (input < 36)
			return (char) ('W' + input); // 小写
		else
			return (char) ('\35' + input); // 大写
	}

	private static long getQuotient(long numerator) {
		long divisor = 36;
		return numerator / divisor;
	}

	private static long getRemainder(long numerator) {
		long divisor = 36;
		return numerator % divisor;
	}

}
