/*
 * Broadcasts error reports to listeners through one shared instance. Each static report method
 * fixes a severity and forwards to notifyListeners, which calls every non-null listener in the
 * inherited listeners collection on the calling thread.
 */
package com.garrobex.camera.application.coordination;

import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.observer.ListenerRegistry;

public class ErrorNotifier extends ListenerRegistry<ErrorNotifier.ErrorListener> {

    private static final ErrorNotifier instance = new ErrorNotifier();

    public interface ErrorListener {
        void onError(Severity severity, ErrorCode errorCode, String message);
    }

    public static ErrorNotifier getInstance() {
        return instance;
    }

    public enum Severity {
        MINOR, MAJOR, CRITICAL
    }

    private void notifyListeners(Severity severity, ErrorCode errorCode, String message) {
        for (ErrorListener listener : listeners) {
            if (listener != null) {
                listener.onError(severity, errorCode, message);
            }
        }
    }

    /**
     * Minor, major and critical reports differ only in the Severity handed to listeners.
     */
    public static void reportMinor(ErrorCode errorCode) {
        report(Severity.MINOR, errorCode);
    }
    public static void reportMinorWithMessage(ErrorCode errorCode, String message) {
        reportWithMessage(Severity.MINOR, errorCode, message);
    }


    public static void reportMajor(ErrorCode errorCode) {
        report(Severity.MAJOR, errorCode);
    }

    public static void reportCritical(ErrorCode errorCode) {
        report(Severity.CRITICAL, errorCode);
    }

    /**
     * Carries a null message, so listeners must accept null; only reportMinorWithMessage supplies
     * text.
     */
    private static void report(Severity severity, ErrorCode errorCode) {
        reportWithMessage(severity, errorCode, null);
    }

    private static void reportWithMessage(Severity severity, ErrorCode errorCode, String message) {
        if (instance == null) {
            Logger.wtf("EH","null pointer");
        } else {
            instance.notifyListeners(severity, errorCode, message);
        }
    }
}
