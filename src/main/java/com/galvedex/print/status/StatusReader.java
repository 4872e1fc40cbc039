/*
 * Declares one way to get a printer's status code for a print request.
 */
package com.galvedex.print.status;

import com.galvedex.print.request.PrintRequest;

public interface StatusReader {
    int getPrinterStatus(PrintRequest request);
}
