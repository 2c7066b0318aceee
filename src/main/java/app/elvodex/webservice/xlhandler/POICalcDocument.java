/*
 * Implements CalcDocument on an in-memory Apache POI XSSF workbook, keeping one sheet per scenario
 * named by the scenario's ordinal and caching POISheet wrappers by sheet name. Most workbook
 * operations run through doOneByOne, which holds the instance lock and, when a step throws,
 * replaces the workbook with an empty one and retries the step once. Scenario sheets are made
 * lazily by getSheet: the base sheet is created empty, while every other scenario is cloned from
 * the base sheet, so the base sheet must already exist in the workbook. close releases the
 * workbook and leaves the field null until initiateWorkbook runs again.
 */
package app.elvodex.webservice.xlhandler;

import app.elvodex.webservice.helpers.exceptions.ResourceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class POICalcDocument implements CalcDocument {
    private static final String SCENARIO_SHEET_PREFIX = "scenario_";
    private static final Logger log = LogManager.getLogger(POICalcDocument.class);

    /**
     * Cache of sheet wrappers keyed by sheet name; it is cleared whenever the workbook is
     * recreated, so no wrapper is kept for a discarded workbook.
     */
    private final Map<String, GenericSheet> sheetsByName = new ConcurrentHashMap<>();
    /* Workbook is not always available since it may have been closed */
    private XSSFWorkbook _notAccessibleWorkbook;

    public POICalcDocument() {
        initiateWorkbook();
    }

    /**
     * Replaces the workbook with a new empty one and drops every cached wrapper; the previous
     * workbook is not closed here.
     */
    private synchronized void initiateWorkbook() {
        sheetsByName.clear();
        _notAccessibleWorkbook = new XSSFWorkbook();
    }

    /* Runs the callable; on failure the workbook is recreated and the callable retried once */
    private synchronized <T> T doOneByOne(Callable<T> callable) {
        // The retry runs against the fresh empty workbook, so any sheets built before the failure
        // are gone; a second failure surfaces as IllegalStateException.
        try {
            return callable.call();
        } catch (Exception e) {
            initiateWorkbook();
            try {
                return callable.call();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    private synchronized XSSFWorkbook getWorkbook() {
        return _notAccessibleWorkbook;
    }

    /**
     * Example: POSITIVE has ordinal 1, giving scenario_1, so reordering the enum changes every
     * sheet name.
     */
    static String getScenarioSheetName(SCENARIO scenario) throws IllegalArgumentException {
        if (scenario != null) {
            return SCENARIO_SHEET_PREFIX + scenario.ordinal();
        } else {
            throw new IllegalArgumentException("Cannot produce sheetname since scenarioNumber = null");
        }
    }


    @Override
    public void assertConnected(Runnable resetData) {
        // A null workbook, a missing base sheet (the null sheet makes getSheetName throw) or a
        // base sheet with no rows all lead to a new empty workbook followed by resetData to refill
        // it; because these exceptions are caught inside, the outer retry is normally not reached.
        doOneByOne(() -> {
            try {
                if (_notAccessibleWorkbook == null) {
                    throw new RuntimeException("Spreadsheet pointer is null");
                }
                XSSFSheet sheet = getWorkbook().getSheet(getScenarioSheetName(SCENARIO.BASE));

                log.debug("Found in assertConnected for scenario sheet : " + sheet.getSheetName());
                if (sheet.getPhysicalNumberOfRows() == 0) {
                    throw new RuntimeException("Number of rows is nil so we reload");
                }
            } catch (Exception e) {
                log.debug("NOT Found in assertConnected");
                log.debug(e);
                initiateWorkbook();
                resetData.run();
            }
            return null;
        });
    }

    @Override
    public GenericSheet getSheet(SCENARIO scenario) {
        String scenarioSheetName = getScenarioSheetName(scenario);
        // The wrapper is built only once per name; later calls return the cached POISheet until
        // the entry is removed or the cache is cleared.
        return sheetsByName.computeIfAbsent(scenarioSheetName, s -> copyBaseTo(scenario));
    }

    @Override
    public void preventScreenUpdating(boolean bool) {
        // An in-memory workbook has no screen, so the flag is only logged.
        log.debug(bool);
    }

    @Override
    public void close() {
        doOneByOne(() -> {
            if (_notAccessibleWorkbook == null) {
                log.debug("Workbook was null");
                return null;
            }
            try {
                log.debug("Closing workbook");
                getWorkbook().close();
                // Setting the field to null after closing makes a second close a logged no-op.
                _notAccessibleWorkbook = null;
                sheetsByName.clear();
                return null;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public InputStream saveAs() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Serializes the whole workbook into memory and returns a stream over those bytes;
            // this runs outside doOneByOne, so a failure here triggers no reset.
            getWorkbook().write(bos);
            return new ByteArrayInputStream(bos.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(GenericSheet genericSheet) {
        doOneByOne(() -> {
            // The wrapper leaves the cache before its sheet is removed from the workbook.
            sheetsByName.remove(genericSheet.getName());
            getWorkbook().getSheetIndex(genericSheet.getName());
            getWorkbook().removeSheetAt(getWorkbook().getSheetIndex(genericSheet.getName()));
            return null;
        });
    }

    @Override
    public GenericSheet copy(GenericSheet sourceGenericSheet, String newSheetName) {
        return doOneByOne(() -> {
                    GenericSheet genericSheet = null;

                    // Clone the source sheet
                    XSSFSheet sourceSheet = getWorkbook().getSheet(sourceGenericSheet.getName());
                    // When no workbook sheet has the source's name, null is returned and the cache
                    // is left untouched.
                    if (sourceSheet != null) {
                        int sourceGenericSheetIndex = getWorkbook().getSheetIndex(sourceSheet.getSheetName());
                        // Clones by index within the same workbook under the new name, then
                        // registers the wrapper in the cache under that name.
                        XSSFSheet newSheet = getWorkbook().cloneSheet(sourceGenericSheetIndex, newSheetName);
                        genericSheet = new POISheet(newSheetName, newSheet);

                        sheetsByName.put(newSheetName, genericSheet);
                        log.info("Copied sheet successfully to {}", newSheetName);
                    }
                    return genericSheet;
                }
        );
    }

    private GenericSheet copyBaseTo(SCENARIO scenario) {
        String scenarioSheetName = getScenarioSheetName(scenario);
        return doOneByOne(() -> {
            // The base sheet is always rebuilt empty: an existing one is removed and recreated, so
            // the base starts with no rows.
            if (SCENARIO.BASE.equals(scenario)) {
                try {
                    if (getWorkbook().getSheet(scenarioSheetName) == null) {
                        getWorkbook().createSheet(scenarioSheetName);
                    } else {
                        getWorkbook().removeSheetAt(getSheetIndexByName(scenarioSheetName));
                        getWorkbook().createSheet(scenarioSheetName);
                    }
                } catch (ResourceException e) {
                    log.error("Wrapped target exception: ", e);
                }
            } else {
                try {
                    // Existence probe only: an existing sheet is reused as is, while a missing one
                    // throws and leads to cloning the base sheet under the scenario name.
                    getSheetIndexByName(scenarioSheetName);
                } catch (IllegalStateException e) {
                    getWorkbook().cloneSheet(getSheetIndexByName(getScenarioSheetName(SCENARIO.BASE)),
                            scenarioSheetName);
                }
            }
            XSSFSheet byName = getWorkbook().getSheet(scenarioSheetName);
            return new POISheet(scenarioSheetName, byName);
        });
    }

    private int getSheetIndexByName(String scenarioSheetName) throws IllegalStateException {
        int sheetIndex = getWorkbook().getSheetIndex(scenarioSheetName);
        // POI reports an unknown name as -1; turning that into an exception lets callers use
        // try/catch as an existence test.
        if (sheetIndex == -1) {
            throw new IllegalStateException("Sheet was not found");
        }
        return sheetIndex;
    }

    @Override
    public void closeAllButBase() {
        doOneByOne(() -> {
            // The explicit iterator allows entries to be removed from the concurrent map while
            // walking it.
            Iterator<Map.Entry<String, GenericSheet>> iterator = sheetsByName.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, GenericSheet> next = iterator.next();
                // Don't drop if it's the base scenario
                if (getScenarioSheetName(SCENARIO.BASE).equals(next.getKey())) {
                    continue;
                }
                iterator.remove();
                // The sheet is removed by the wrapper's own name, which matches the map key for
                // wrappers created in this class.
                getWorkbook().removeSheetAt(getWorkbook().getSheetIndex(next.getValue().getName()));
            }
            return null;
        });
    }

    @Override
    public void closeAllSheets() {
        doOneByOne(() -> {
            // All sheets are dropped by swapping in a new empty workbook rather than removing them
            // one by one.
            initiateWorkbook();
            return null;
        });
    }
}
