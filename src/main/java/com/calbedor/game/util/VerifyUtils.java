package com.calbedor.game.util;

/**
 * Register form checks; the e-mail rule is the one the login and feedback screens use.
 */
public class VerifyUtils {
	public static boolean checkEmailFormat(String email) {
		// matches must cover the whole string. A null argument throws.
		return email.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
	}

	/** 昵称: 2-12位汉字、字母、数字或下划线 */
	public static boolean checkNickame(String nickname) {
		// \w adds letters, digits and underscore. Length counts characters, so two Chinese
		// characters pass.
		return nickname.matches("[\\u4e00-\\u9fa5\\w]{2,12}");
	}

	/** 密码: 6-16位字母、数字或下划线 */
	public static boolean checkPassword(String password) {
		return password.matches("\\w{6,16}");
	}
}
