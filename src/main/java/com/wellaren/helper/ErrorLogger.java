/*
 * Writes a throwable to the error log, with the text "null" when it has no message.
 */
package com.wellaren.helper;

import android.util.Log;

public final class ErrorLogger {
    public static void log(Throwable error) {
        Log.e("ErrorLogger", String.valueOf(error.getMessage()), error);
    }
}
