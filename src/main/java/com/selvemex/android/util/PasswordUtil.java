package com.selvemex.android.util;

/**
 * Password rule shared by login, register and the password pages: at least six characters
 * (the pages' hint is pls_input_password_6).
 */
public class PasswordUtil {

    private static final int MIN_LENGTH = 6;

    public static boolean isValid(String password) {
        return password != null && password.length() >= MIN_LENGTH;
    }
}
