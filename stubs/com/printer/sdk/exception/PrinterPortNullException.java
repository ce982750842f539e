package com.printer.sdk.exception;

/** Stand-in of the TIII printers' SDK exception (not served by any registry). */
public class PrinterPortNullException extends Exception {
}
