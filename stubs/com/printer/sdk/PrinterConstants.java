package com.printer.sdk;

/** Stand-in of the TIII printers' SDK constants (not served by any registry). */
public class PrinterConstants {

    public enum PAlign {
        NONE
    }
}
