/*
 * Maps a Volley failure to a Persian toast message by testing its type, most specific first, and
 * falls back to a generic message when no listed type matches.
 */
package com.galteto.rayanbook.helper.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * Turns a Volley error into a Persian message for a toast. NoConnectionError is a NetworkError, so
 * it is tested first.
 */
public class handleVolleyError {

    /**
     * A null error, or a VolleyError of no listed type, fails every instanceof test and gets the
     * generic message at the end.
     */
    public String handle(VolleyError error) {
        if (error instanceof TimeoutError) {
            return "پاسخی از سرور دریافت نشد، دوباره تلاش کنید";
        } else if (error instanceof NoConnectionError) {
            return "اتصال به اینترنت برقرار نیست";
        } else if (error instanceof AuthFailureError) {
            return "خطا در احراز هویت";
        } else if (error instanceof ServerError) {
            return "خطا در سرور، بعدا دوباره تلاش کنید";
        } else if (error instanceof NetworkError) {
            return "خطا در شبکه، دوباره تلاش کنید";
        } else if (error instanceof ParseError) {
            return "خطا در خواندن پاسخ سرور";
        }
        return "خطا در ارتباط با سرور";
    }
}
