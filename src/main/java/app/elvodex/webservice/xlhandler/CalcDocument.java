package app.elvodex.webservice.xlhandler;

import java.io.InputStream;

/*
 * Spreadsheet document representation
 */
public interface CalcDocument {

    /**
     * Checks that the spreadsheet is usable and, if it is not, lets the implementation rebuild it
     *
     * @param resetDataRunnable run this code when the spreadsheet has been reset
     */
    default void assertConnected(Runnable resetDataRunnable) {
    }

    /**
     * Returns the sheet for one scenario; the POI implementation creates it on first request and
     * caches it.
     */
    GenericSheet getSheet(SCENARIO scenario);

    void preventScreenUpdating(boolean bool);

    void close();

    /*
     * IO
     */

    InputStream saveAs();

    /*
     Sheet creation or destruction
      */
    void remove(GenericSheet underlyingSheet);

    /**
     * Returns null when the source sheet is not in the workbook.
     */
    GenericSheet copy(GenericSheet sheet, String newName);

    void closeAllSheets();

    /**
     * Keeps the base scenario sheet and drops every other scenario sheet.
     */
    void closeAllButBase();
}
