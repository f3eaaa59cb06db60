/*
 * Records each print call's arguments and starts no print job, returning null.
 */
package com.melmevio.dairymanager.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the phone's print service, for the tests: a Robolectric shadow of PrintManager
// that records each print(...) call (job name, adapter, attributes) and prints nothing.
@Implements(PrintManager.class)
public class PrintService {

    public final List<Object[]> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobs.add(new Object[]{printJobName, documentAdapter, attributes});
        return null;
    }
}
