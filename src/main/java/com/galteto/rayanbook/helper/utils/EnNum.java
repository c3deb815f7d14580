package com.galteto.rayanbook.helper.utils;

/**
 * Turns Persian (۰-۹) and Arabic-Indic (٠-٩) digits into ASCII digits, so a number typed on a
 * Persian keyboard is sent as "09123456789". Other characters are kept.
 */
public class EnNum {

    public String EnNum(String number) {
        StringBuilder builder = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '\u06F0' && c <= '\u06F9') {
                c = (char) ('0' + (c - '\u06F0'));
            } else if (c >= '\u0660' && c <= '\u0669') {
                c = (char) ('0' + (c - '\u0660'));
            }
            builder.append(c);
        }
        return builder.toString();
    }
}
