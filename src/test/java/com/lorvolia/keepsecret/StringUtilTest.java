/*
 * StringUtil.format fills %1$s with the only argument and replaces the missing %2$s with nothing.
 */
package com.lorvolia.keepsecret;

import static org.junit.Assert.assertEquals;

import com.lorvolia.keepsecret.utils.StringUtil;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void formatFillsTheFirstPlaceholderAndDropsTheOthers() {
		assertEquals("enc.a.txt: ", StringUtil.format("%1$s: %2$s", "enc.a.txt"));
	}
}
