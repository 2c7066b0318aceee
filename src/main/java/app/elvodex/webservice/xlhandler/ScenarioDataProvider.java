/*
 * Contract for a spreadsheet-backed scenario data source: it runs sensitivity analyses, serves
 * calculation data per scenario, exports the workbook as a stream, reloads variables and values
 * while updating clients, and reports idleness against a keep-alive duration so callers can put it
 * to sleep.
 */
package app.elvodex.webservice.xlhandler;

import app.elvodex.webservice.helpers.CalculationData;
import app.elvodex.webservice.model.sensitivity.Sensitivity;
import app.elvodex.webservice.model.sensitivity.SensitivityResult;
import app.elvodex.webservice.model.variable.Variable;
import app.elvodex.webservice.model.variablevalue.VariableValue;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;

public interface ScenarioDataProvider  {

    void runSensitivities(List<Sensitivity> sensitivities, SCENARIO sensitivity);

    CalculationData getContent(SCENARIO variable);

    boolean isUnusedFor(Duration keepAliveTime);

    void sleep();

    InputStream saveAs();

    void clearCacheAndReloadAndUpdateClients();

    void reloadAndUpdateClients();

    void refreshValue(Variable variable, VariableValue variableValue);

    void reloadVariableAndUpdateCache(Variable variable);

    List<SensitivityResult> getSensitivityResults();
}
