/*
 * Turns exception stack traces into text, and captures the caller's current stack by throwing and
 * catching a private exception. Both paths end in exceptionToString, which returns null on
 * failure.
 */
package com.valrovan.damingecg.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class ExceptionTool {
    public static String exceptionToString(Exception ex) {
        return exceptionToString(ex, "UTF-8");
    }

    /**
     * Puts a blank line before and after the trace. The flush pushes buffered PrintWriter output
     * into the byte stream before it is decoded. An unknown charset name makes toString throw
     * UnsupportedEncodingException, which is an IOException, so the method returns null.
     */
    public static String exceptionToString(Exception ex, String charset) {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            PrintWriter writer = new PrintWriter(out);
            writer.println();
            ex.printStackTrace(writer);
            writer.println();
            writer.flush();
            return out.toString(charset);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The captured trace starts with the someException and getCurrentCallStack frames, then the
     * caller's frames.
     */
    public static String getCurrentCallStack() {
        try {
            someException();
        } catch (Exception e) {
            return exceptionToString(e);
        }

        return null;
    }

    private static void someException() throws Exception {
        throw new Exception("action Exception Tool someException");
    }
}
