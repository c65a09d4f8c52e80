/*
 * Printer entry with the fixed scan id, the given name, and empty comment and location.
 */
package net.mirivex.sassvault;

public class ScanForPrinterInfo extends PrinterInfo {
    public ScanForPrinterInfo(String printerName) {
        setPrinterId("PRINTER_ID_SCAN");
        setName(printerName);
        setComment("");
        setLocation("");
    }
}
