package app.elvodex.webservice.xlhandler;

import app.elvodex.webservice.helpers.CalculationData;
import app.elvodex.webservice.helpers.CellError;
import app.elvodex.webservice.helpers.DataPeriod;
import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.sensitivity.Sensitivity;
import app.elvodex.webservice.model.sensitivity.SensitivityResult;
import app.elvodex.webservice.model.variable.Variable;
import app.elvodex.webservice.model.variablevalue.VariableValue;

import java.io.InputStream;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XLInstance implements ScenarioDataProvider {
	private static final Logger log = LogManager.getLogger(XLInstance.class);
	public static final String INPUT = "input";
	public static final String PERCENT = "percent";
	/**
	 * Period number that marks a year-to-date variable value.
	 */
	public static final int YTD_PERIOD = -500;
	private final CalcDocument calcDocument;
	private final ModelChangeNotifier modelChangeNotifier;
	private Model attachedModel;
	private final Map<Long, List<CellError>> formulaErrors = new ConcurrentHashMap<>();
	private final Map<SCENARIO, Map<Long, List<CellError>>> variableCellErrorsByScenario = new ConcurrentHashMap<>();
	private final Map<SCENARIO, Object[][]> cacheValues = new ConcurrentHashMap<>();
	private List<SensitivityResult> sensitivityResults = new ArrayList<>();
	private final AtomicLong lastUsed = new AtomicLong();

	public XLInstance(Model attachedModel, CalcDocument calcDocument, ModelChangeNotifier modelChangeNotifier) {
		this.attachedModel = attachedModel;
		this.calcDocument = calcDocument;
		this.modelChangeNotifier = modelChangeNotifier;
		this.lastUsed.set(System.currentTimeMillis());
		// The base sheet is generated as soon as the instance is created.
		this.reloadWholeBaseContentIfNoCache();
	}

	@Override
	public InputStream saveAs() {
		calcDocument.assertConnected(() -> {
			log.debug("saving document");
			cacheValues.clear(); // clearing cache to reload after re-connexion
			this.reloadWholeBaseContentIfNoCache();
		});
		return calcDocument.saveAs();
	}

	@Override
	public void reloadAndUpdateClients() {
		log.debug("Entering reloadAndUpdateClients " + calcDocument);
		this.reloadWholeBaseContentIfNoCache();
		// Every loaded scenario, base included, is pushed to clients; getContent rebuilds any
		// scenario grid that is missing.
		modelChangeNotifier.getLoadedScenario(attachedModel.getId()).forEach(scenarioNumber -> {
			log.debug("Reload and update clients : Content was reloaded for scenario Base ");
			sendUpdateToClients(SCENARIO.from(scenarioNumber));
		});
		log.debug("Exiting reloadAndUpdateClients" + calcDocument);
	}

	public void setSingleValue(VariableValue variableValue) {
		// A missing value object or a null value writes nothing.
		if (variableValue != null && variableValue.getValue() != null) {
			insertIntoCell(SCENARIO.from(variableValue.getScenarioNumber()),
					CellValueHelper.cellValueOf(variableValue));
		}
	}

	@Override
	public void runSensitivities(List<Sensitivity> sensitivities, final SCENARIO scenario) {
		calcDocument.assertConnected(() -> {
			log.debug("CacheValues: Force Reloading base");
			cacheValues.clear(); // clearing cache to reload after re-connexion
			this.reloadWholeBaseContentIfNoCache();
		});
		SensitivityRunner sensitivityRunner = new SensitivityRunner(calcDocument, sensitivities, scenario,
				this.attachedModel);
		// Results replace any previous run and are included in every later getContent.
		this.sensitivityResults = sensitivityRunner.runSensitivities();

	}

	public void updateCacheValues(final SCENARIO scenario) {
		// An empty model never gets a cached grid; getContent answers it without reading the
		// sheet.
		if (attachedModel.getVariables().isEmpty()) {
			return;
		}
		log.debug("Entering updateCacheValues" + calcDocument);
		try {
			lastUsed.set(System.currentTimeMillis());
			long millis = System.currentTimeMillis();
			// A non-base scenario is only read after base content has been generated into the
			// document.
			if (!scenario.equals(SCENARIO.BASE) && cacheValues.get(SCENARIO.BASE) == null) { // ensure model is loaded
				reloadWholeBaseContentIfNoCache();
			}
			calcDocument.assertConnected(() -> {
				log.debug("CacheValues: Force Reloading base");
				cacheValues.clear(); // clearing cache to reload after re-connexion
				this.reloadWholeBaseContentIfNoCache();
			});
			log.debug("CacheValues: Opening sheet in cacheValues " + scenario);
			GenericSheet scenarioGenericSheet = calcDocument.getSheet(scenario);
			// Scenario values are written before the grid is read so the cached values include
			// them.
			setScenarioVariableValues(scenario, scenarioGenericSheet);
			// Rows start at 0, so 12 variables give end row 11.
			int endRow = attachedModel.getNumberOfVariables() - 1;
			Object[][] xlObject = scenarioGenericSheet.getValues(attachedModel.indexOfLastColumn(), endRow);
			cacheValues.put(scenario, xlObject);
			log.debug("CacheContent for scenario {} was defined in {}", scenario,
					System.currentTimeMillis() - millis + "ms");
			log.debug("Exiting updateCacheValues" + calcDocument);
		} catch (Exception e) {
			log.error("Couldn't get content " + e);
		}
	}

	/**
	 * Update the scenarios content
	 * 
	 * @param scenario the scenario whose content is fetched
	 */
	@Override
	public synchronized CalculationData getContent(final SCENARIO scenario) {
		log.debug("Entering getContent" + calcDocument);
		lastUsed.set(System.currentTimeMillis());
		long millis = System.currentTimeMillis();
		try {
			if (attachedModel.getVariables().isEmpty()) {
				return new CalculationData(attachedModel, new ArrayList<>(), new HashMap<>(), new HashMap<>(),
						scenario.ordinal());
			}
			if (cacheValues.get(scenario) == null) {
				log.debug("updating cacheValues in getContent");
				updateCacheValues(scenario);
			}
			Object[][] xlObject = cacheValues.get(scenario);
			log.debug("CacheValues is of size" + xlObject.length);
			for (Variable variable : attachedModel.getVariables()) {
				int row = variable.getRow();
				if (variable.isSingleOrConstantValue()) {
					ArrayList<Object> singleOrConstantValues = new ArrayList<>();
					// Index 0 holds the constant column; segment values follow at period 0 of each
					// segment, in segment order.
					singleOrConstantValues.add(xlObject[row][attachedModel.getConstantColumn()]);
					if (variable.isModelledAtSegment()) {
						for (int i = 1; i <= attachedModel.getSegments().size(); i++) {
							int column = variable.columnOfSegmentAndPeriod(i - 1, 0);
							singleOrConstantValues.add(xlObject[row][column]);
						}
					}
					variable.setSingleOrConstantValue(singleOrConstantValues);
				} else {
					ArrayList<Object[]> historicalValues = new ArrayList<>();
					ArrayList<Object[]> projectionValues = new ArrayList<>();
					// The YTD and YTG cells sit at the period after the last projection and in the
					// next column, matching the slots written by performYTDReplication.
					if (attachedModel.isIncludeYTD()) {
						int column = variable.columnOfSegmentAndPeriod(-1, attachedModel.getNbProjectionPeriod());
						variable.getYearToDateValue().add(xlObject[row][column]);
						variable.getYearToGoValue().add(xlObject[row][column + 1]);
					}
					// copyOfRange excludes its end column, so historicals stop before period 0 and
					// projections before the YTD column; index 0 of each list is the consolidated
					// row, followed by one entry per segment.
					historicalValues.add(Arrays.copyOfRange(xlObject[row],
							variable.columnOfSegmentAndPeriod(-1, -attachedModel.getNbHistoricalPeriod()),
							variable.columnOfSegmentAndPeriod(-1, 0)));
					projectionValues.add(Arrays.copyOfRange(xlObject[row],
							variable.columnOfSegmentAndPeriod(-1, 0),
							variable.columnOfSegmentAndPeriod(-1, attachedModel.getNbProjectionPeriod())));

					// segment columns
					if (variable.isModelledAtSegment()) {
						for (int i = 0; i < attachedModel.getSegments().size(); i++) {

							if (attachedModel.isIncludeYTD()) {
								int column = variable.columnOfSegmentAndPeriod(i, attachedModel.getNbProjectionPeriod());
								variable.getYearToDateValue().add(xlObject[row][column]);
								variable.getYearToGoValue().add(xlObject[row][column + 1]);
							}
							int historicalStart = variable.columnOfSegmentAndPeriod(i,
									-attachedModel.getNbHistoricalPeriod());
							int historicalEnd = variable.columnOfSegmentAndPeriod(i, 0);
							historicalValues.add(Arrays.copyOfRange(xlObject[row], historicalStart, historicalEnd));
							int projectionStart = variable.columnOfSegmentAndPeriod(i, 0);
							int projectionEnd = variable.columnOfSegmentAndPeriod(i,
									attachedModel.getNbProjectionPeriod());
							projectionValues.add(Arrays.copyOfRange(xlObject[row], projectionStart, projectionEnd));
						}
					}
					variable.setHistoricalValues(historicalValues);
					variable.setProjectionValues(projectionValues);
				}
				getCellErrors(variable, scenario);
			}
			// Formula errors are shared by all scenarios, while cell errors are kept per scenario.
			CalculationData returnObject = new CalculationData(attachedModel, getSensitivityResults(), formulaErrors,
					variableCellErrorsByScenario.get(scenario), scenario.ordinal());
			log.debug("Content for scenario {} was fetched in {}", scenario,
					System.currentTimeMillis() - millis + "ms");
			lastUsed.set(System.currentTimeMillis());
			log.debug("Exiting getContent" + calcDocument);
			return returnObject;
		} catch (Exception e) {
			log.error("Couldn't get content " + e);
			return null;
		}
	}

	private void setScenarioVariableValues(SCENARIO scenario, GenericSheet scenarioGenericSheet) {
		final List<GenericSheet.CellValue> cellValues = attachedModel.getVariables().stream()
				.flatMap(variable -> variable.getVariableValuesForAScenario(scenario).stream()
						.filter(value -> value.getValue() != null)
						// exclude the YTD period item (-500) if we do not want to include ytd
						.filter(value -> value.getAttachedVariable().getAttachedModel().isIncludeYTD()
								|| !Objects.requireNonNullElse(value.getPeriod(), 0).equals(YTD_PERIOD))
						.map(CellValueHelper::cellValueOf))
				.toList();
		// set the cell values only if we have any or we will reset the cache for
		// nothing
		if (!cellValues.isEmpty()) {
			scenarioGenericSheet.setCellValues(cellValues.toArray(new GenericSheet.CellValue[0]));
		}
	}

	/**
	 * Replicate a variable array for all segments. A variable can be present in the
	 * historicals , projections or YTD and can have any format (monetary, percent,
	 * integer or date). In the case of the date format no summary formula is added
	 * to the main column.
	 * 
	 * @param variable The variable to be replicated
	 * @return The replicated array in the form of a single row
	 */
	public String[] generateVariableArray(Variable variable) {

		// Columns 0 to 8 hold the variable's metadata; period columns follow from the variable's
		// own column positions.
		String[] dumpArrayRow = new String[variable.getAttachedModel().getArraySize()];
		// clearing the latest errors for the variable to be regenerated
		formulaErrors.remove(variable.getId());
		// Initializing the generic part of the array (everything that is not in the
		// periods columns)
		initVariableRow(dumpArrayRow, variable);
		boolean segmentExists = checkSegmentsExist(variable);

		if (variable.isSingleOrConstantValue()) {
			// If value is a single value, always on first column and propagate in others if
			// there are segments
			performSingleEntryReplication(variable, dumpArrayRow);
			// Adds the primary formula to the column of the variable item: this formula
			// sums all segment cells, averaging them for percent variables
			String summaryFormula = "=";
			if (segmentExists && !variable.getVariableFormat().equals("date")) {
				// Percent singles are averaged across segments and other singles summed: with 2
				// segments the percent formula becomes "=+X/2+Y/2", otherwise "=+X/1+Y/1".
				String divider = variable.getVariableFormat().equals(PERCENT) ?
				// use the number of segments as a divider for percents
						String.valueOf(Math.max(1, attachedModel.getSegments().size())) : "1";
				for (int j = 0; j < attachedModel.getSegments().size(); j++) {
					summaryFormula = MessageFormat.format("{0}+{1}/{2}", summaryFormula,
							CellValueHelper.generateAddress(variable, variable.columnOfSegmentAndPeriod(j, 1)),
							divider);
				}
				dumpArrayRow[variable.getPrimaryColumn()] = summaryFormula;
			}
		} else {
			// Set historical values
			boolean performHistoricalReplication = shouldReplicateHistorical(variable);
			if (performHistoricalReplication) {
				performHistoricalReplication(variable, dumpArrayRow, segmentExists);
			}
			// Set projected values
			performForecastReplication(variable, dumpArrayRow, segmentExists);

			// Set Variable YTD  value if "include YTD " option chosen
			if (attachedModel.isIncludeYTD()) {
				performYTDReplication(variable, dumpArrayRow, segmentExists);
			}

			// Date and input variables get no consolidated per-period formula.
			if (segmentExists && !variable.getVariableFormat().equals("date")
					&& !variable.getVariableType().equals(INPUT)) {
				int start = -getAttachedModel().getNbHistoricalPeriod();
				int stop = getAttachedModel().getNbProjectionPeriod();
				// create summary formula for each period
				for (int i = start; i < stop; i++) {
					String summaryFormula = "=";
					// Ratios cannot be added across segments, so percent and KPI variables
					// evaluate their own formula on the consolidated period instead of summing
					// segment cells.
					if (variable.isPercentOrKPI()) {
						DataPeriod segmentConstantPeriod = new DataPeriod(getAttachedModel(), i, 0,
								variable.isSingleOrConstantValue());
						summaryFormula = VariableEvaluator.evaluateVariable(variable, segmentConstantPeriod,
								formulaErrors);
					} else {
						for (int j = 0; j < attachedModel.getSegments().size(); j++) {
							summaryFormula = MessageFormat.format("{0}+{1}", summaryFormula,
									CellValueHelper.generateAddress(variable, variable.columnOfSegmentAndPeriod(j, i)));
						}
					}
					// Period i is placed relative to the primary column, so historical periods
					// (negative i) land to its left, as getCellErrors also assumes.
					dumpArrayRow[variable.getPrimaryColumn() + i] = summaryFormula;
				}
				// Each input dependency adds one error to this variable; they are cleared when the
				// variable is regenerated.
				if (variable.getVariableFormat().equals(PERCENT)) {
					// we do not allow input as non constant in percent variable
					variable.getVariableDependencies().stream()
							.filter(dependency -> dependency.getVariableType().equals(INPUT))
							.forEach(inputDependency -> {
										CellError e = new CellError(0, "Dependency to input",
												"You should change the formula to avoid the use of input variables ("
												+ inputDependency.getVariableName() + " ) in an aggregated segment value");
										formulaErrors.computeIfAbsent(variable.getId(),
													id -> new ArrayList<>()).add(e);
									});
				}
			}
		}
		return dumpArrayRow;
	}

	/**
	 * DataPeriod takes a 1-based segment number with 0 for the consolidated row, while
	 * columnOfSegmentAndPeriod takes a 0-based segment index with -1 for the consolidated row;
	 * every replication method keeps this pairing.
	 */
	private void performSingleEntryReplication(Variable variable, String[] dumpArrayRow) {
		// single value
		if (variable.isSingleOrConstantValue()) {
			if (variable.isModelledAtSegment() && attachedModel.getSegments() != null
					&& !attachedModel.getSegments().isEmpty()) {
				for (int i = 1; i <= attachedModel.getSegments().size(); i++) {
					DataPeriod segmentConstantPeriod = new DataPeriod(getAttachedModel(), 0, i,
							variable.isSingleOrConstantValue());
					int cellColumn = variable.columnOfSegmentAndPeriod(i - 1, 0);
					dumpArrayRow[cellColumn] = VariableEvaluator.evaluateVariable(variable, segmentConstantPeriod,
							formulaErrors);
				}
			} else { // single value, no segments
				DataPeriod dataPeriod = new DataPeriod(getAttachedModel(), 0, 0,
						variable.isSingleOrConstantValue());
				dumpArrayRow[variable.columnOfSegmentAndPeriod(-1, 0)] = VariableEvaluator.evaluateVariable(variable,
						dataPeriod, formulaErrors);
			}
		}
	}

	private void performYTDReplication(Variable variable, String[] dumpArrayRow,
			boolean segmentReplicationShouldBePerformed) {
		// YTD and YTG take the two period slots right after the last projection: with 5 projection
		// periods, projections are periods 0 to 4, YTD is period 5 and YTG is period 6.
		final int YTDperiod = attachedModel.getNbProjectionPeriod();
		final int YTGperiod = YTDperiod + 1;

		if (segmentReplicationShouldBePerformed) { // Variable has segment data
			for (int segmentIndex = 0; segmentIndex < attachedModel.getSegments().size(); segmentIndex++) {
				String ytdFormula = null;
				String ytgFormula;

				if (variable.isPercentOrKPI() || variable.isTypeTotal()) {
					DataPeriod YTDdataPeriod = new DataPeriod(getAttachedModel(), YTDperiod, segmentIndex + 1,
							variable.isSingleOrConstantValue());
					DataPeriod YTGdataPeriod = new DataPeriod(getAttachedModel(), YTGperiod, segmentIndex + 1,
							variable.isSingleOrConstantValue());
					ytdFormula = VariableEvaluator.evaluateVariable(variable, YTDdataPeriod, formulaErrors);
					ytgFormula = VariableEvaluator.evaluateVariable(variable, YTGdataPeriod, formulaErrors);
				} else {
					// Plain variables get year-to-go as the period 0 value minus the YTD cell, e.g.
					// 100 - 40 = 60; the YTD cell itself is left unwritten here.
					ytgFormula = "=" + MessageFormat.format("{0}-{1}",
							CellValueHelper.generateAddress(variable,
									variable.columnOfSegmentAndPeriod(segmentIndex, 0)),
							CellValueHelper.generateAddress(variable,
									variable.columnOfSegmentAndPeriod(segmentIndex, YTDperiod)));
				}
				// Activated only if there is a YTD variable value to fetch
				if (ytdFormula != null) {
					dumpArrayRow[variable.columnOfSegmentAndPeriod(segmentIndex, YTDperiod)] = ytdFormula;
				}
				dumpArrayRow[variable.columnOfSegmentAndPeriod(segmentIndex, YTGperiod)] = ytgFormula;
			}
		} else { // No segment data

			String ytdFormula = null;
			String ytgFormula;

			if (variable.isPercentOrKPI() || variable.isTypeTotal()) {
				DataPeriod YTDdataPeriod = new DataPeriod(getAttachedModel(), YTDperiod, 0,
						variable.isSingleOrConstantValue());
				DataPeriod YTGdataPeriod = new DataPeriod(getAttachedModel(), YTGperiod, 0,
						variable.isSingleOrConstantValue());
				ytdFormula = VariableEvaluator.evaluateVariable(variable, YTDdataPeriod, formulaErrors); // Can be null
				ytgFormula = VariableEvaluator.evaluateVariable(variable, YTGdataPeriod, formulaErrors);
			} else {
				ytgFormula = "=" + MessageFormat.format("{0}-{1}",
						CellValueHelper.generateAddress(variable, variable.columnOfSegmentAndPeriod(-1, 0)),
						CellValueHelper.generateAddress(variable, variable.columnOfSegmentAndPeriod(-1, YTDperiod)));
			}
			// Activated only if there is a YTD variable value to fetch
			if (ytdFormula != null) {
				dumpArrayRow[variable.columnOfSegmentAndPeriod(-1, YTDperiod)] = ytdFormula;
			}
			dumpArrayRow[variable.columnOfSegmentAndPeriod(-1, YTGperiod)] = ytgFormula;
		}

	}

	private void performForecastReplication(Variable variable, String[] dumpArrayRow,
			boolean segmentReplicationShouldBePerformed) {
		for (int period = 0; period < getAttachedModel().getNbProjectionPeriod(); period++) {
			if (segmentReplicationShouldBePerformed) {
				for (int segmentIndex = 0; segmentIndex < attachedModel.getSegments().size(); segmentIndex++) {
					DataPeriod dataPeriod = new DataPeriod(getAttachedModel(), period, segmentIndex + 1,
							variable.isSingleOrConstantValue());
					dumpArrayRow[variable.columnOfSegmentAndPeriod(segmentIndex, period)] = VariableEvaluator.evaluateVariable(variable,
							dataPeriod, formulaErrors);
				}
			} else {
				DataPeriod dataPeriod = new DataPeriod(getAttachedModel(), period, 0,
						variable.isSingleOrConstantValue());
				dumpArrayRow[variable.columnOfSegmentAndPeriod(-1, period)] = VariableEvaluator.evaluateVariable(variable,
						dataPeriod, formulaErrors);
			}
		}
	}

	private void performHistoricalReplication(Variable variable, String[] dumpArrayRow,
			boolean segmentReplicationShouldBePerformed) {
		for (int period = -getAttachedModel().getNbHistoricalPeriod(); period < 0; period++) {
			if (segmentReplicationShouldBePerformed) {
				for (int segmentIndex = 0; segmentIndex < attachedModel.getSegments().size(); segmentIndex++) {
					DataPeriod dataPeriod = new DataPeriod(getAttachedModel(), period, segmentIndex + 1,
							variable.isSingleOrConstantValue());
					int column = variable.columnOfSegmentAndPeriod(segmentIndex, period);
					dumpArrayRow[column] = VariableEvaluator.evaluateVariable(variable, dataPeriod, formulaErrors);
				}
			} else {
				DataPeriod dataPeriod = new DataPeriod(getAttachedModel(), period, 0,
						variable.isSingleOrConstantValue());
				dumpArrayRow[variable.columnOfSegmentAndPeriod(-1, period)] = VariableEvaluator.evaluateVariable(variable,
						dataPeriod, formulaErrors);
			}
		}
	}

	/*
	 * array dump is filled with its initial config (id,name,formula,type,
	 * areaId,subAreaId,format,order,depth)
	 */
	private void initVariableRow(String[] dumpArrayRow, Variable variable) {
		// The variable's area and subarea must be non-null here.
		dumpArrayRow[0] = String.valueOf(variable.getId());
		dumpArrayRow[1] = variable.getVariableName();
		dumpArrayRow[2] = variable.getVariableFormula();
		dumpArrayRow[3] = variable.getVariableType();
		dumpArrayRow[4] = String.valueOf(variable.getVariableArea().getId());
		dumpArrayRow[5] = String.valueOf(variable.getVariableSubArea().getId());
		dumpArrayRow[6] = variable.getVariableFormat();
		dumpArrayRow[7] = String.valueOf(variable.getVariableOrder());
		dumpArrayRow[8] = String.valueOf(variable.getVariableDepth());
	}

	/**
	 * Validate if historicals should be generated
	 *
	 * @param myVariable to be validated
	 * @return boolean if the variable should be replicated or not
	 */
	private boolean shouldReplicateHistorical(Variable myVariable) {
		// Type matching uses contains, so any type containing "total" or "kpi" gets historicals;
		// nothing is generated when the model has no historical periods.
		return getAttachedModel().getNbHistoricalPeriod() > 0 && (myVariable.isVariableApplyToHistoricals()
				|| myVariable.getVariableType().contains("total") || myVariable.getVariableType().contains("kpi"));
	}

	/**
	 * check if a segment should be created
	 *
	 * @param myVariable the variable to check
	 * @return true if the variable is modelled at segment and the model has segments
	 */
	private boolean checkSegmentsExist(Variable myVariable) {
		// The model's segment list must be non-null here.
		return myVariable.isModelledAtSegment() && !attachedModel.getSegments().isEmpty();
	}

	/**
	 * Delete all worksheets besides base
	 * and refresh the cache of the other loaded scenarios
	 */
	public synchronized void cleanAndUpdateAdditionalSheets() {
		log.debug("Entering cleanAndUpdateAdditionalSheets" + calcDocument);
		// Non-base sheets are closed first so that each loaded scenario below is refreshed through
		// getSheet with its own values written again.
		calcDocument.closeAllButBase();
		modelChangeNotifier
				.getLoadedScenario(attachedModel.getId()).stream().filter(scenarioNumber -> !scenarioNumber.equals(SCENARIO.BASE.ordinal())).forEach(scenarioNumber -> {
					log.debug("Reloading closed sheet for scenario " + scenarioNumber);
					SCENARIO scenario = SCENARIO.from(scenarioNumber);
					log.debug("Refreshing scenario " + scenario);
					updateCacheValues(scenario);
				});
		log.debug("Exiting cleanAndUpdateAdditionalSheets" + calcDocument);
	}

	private void sendUpdateToClients(final SCENARIO scenario) {
		CalculationData calculationData = getContent(scenario);
		modelChangeNotifier.updateUsersModel(calculationData);
	}

	/**
	 * Writes one cell without touching the cache; refreshValue removes the scenario's grid before
	 * calling this.
	 */
	private void insertIntoCell(SCENARIO scenario, GenericSheet.CellValue cellValue) {
		GenericSheet scenarioGenericSheet = calcDocument.getSheet(scenario);
		scenarioGenericSheet.setCellValues(cellValue);
	}

	@Override
	public void refreshValue(final Variable myVariable, final VariableValue myVariableValue) {
		long millis = System.currentTimeMillis();
		calcDocument.preventScreenUpdating(true);
		calcDocument.assertConnected(() -> {
			log.debug("refreshValue: Force Reloading base");
			cacheValues.clear(); // clearing cache to reload after re-connexion
			reloadWholeBaseContentIfNoCache();
		});
		// Base values need the variable row regenerated; other scenarios only need the single cell
		// written.
		if (Objects.equals(myVariableValue.getScenarioNumber(), SCENARIO.BASE.ordinal())) {
			reloadVariableAndUpdateCache(myVariable);
		} else { // the variable has a value for a non-base scenario
			// we clear the cache for this scenario so that this scenario is recalculated
			// on the next content request retrieval
			cacheValues.remove(SCENARIO.from(myVariableValue.getScenarioNumber()));
			setSingleValue(myVariableValue);
		}
		calcDocument.preventScreenUpdating(false);
		log.debug("Model was refreshed in : " + (System.currentTimeMillis() - millis) + "ms");
	}


	/**
	 * @param variable the variable to refresh
	 */
	@Override
	public void reloadVariableAndUpdateCache(final Variable variable) {
		log.debug("Entering reloadVariableAndUpdateCache " + calcDocument);
		calcDocument.assertConnected(() -> {
			log.debug("reloadVariableAndUpdateCache: Force Reloading base");
			cacheValues.clear(); // clearing cache to reload after re-connexion
			this.reloadWholeBaseContentIfNoCache();
		});
		calcDocument.preventScreenUpdating(true);
		String[] dumpArrayRow = generateVariableArray(variable);
		GenericSheet baseGenericSheet = calcDocument.getSheet(SCENARIO.BASE);
		// Only this variable's row is rewritten in the base sheet.
		baseGenericSheet.setRowValues(variable.getRow(), dumpArrayRow);
		//clearing the cache before the scenario to avoid
		// several scenario recalculation during the updateCacheValues
		cacheValues.clear(); 
		// updating the values for base
		updateCacheValues(SCENARIO.BASE);
		// clean other scenario and update its model
		cleanAndUpdateAdditionalSheets();
		calcDocument.preventScreenUpdating(false);
		log.debug("Exiting reloadVariableAndUpdateCache " + calcDocument);
	}


	/**
	 * Load the whole base content of the attached model if it has not been loaded yet
	 */
	public void reloadWholeBaseContentIfNoCache() {
		log.debug("Entering reloadWholeBaseContentIfNoCache " + calcDocument);
		// Only the base grid is checked; other scenarios are rebuilt lazily when their cache entry
		// is missing.
		if (cacheValues.get(SCENARIO.BASE) == null) {
			int numberOfVariables = getAttachedModel().getNumberOfVariables();
			long millis = System.currentTimeMillis();
			if (numberOfVariables > 0) {
				int arraySize = getAttachedModel().getArraySize();
				String[][] dumpArray = new String[numberOfVariables][arraySize];
				for (int i = 0; i < numberOfVariables; i++) {
					for (int j = 0; j < arraySize; j++) {
						dumpArray[i][j] = "";
					}
				}

				calcDocument.preventScreenUpdating(true);
				//close all sheets
				calcDocument.closeAllSheets();
				// Every row is regenerated below, so earlier formula errors for all variables are
				// dropped.
				formulaErrors.clear();
				long before = System.currentTimeMillis();
				for (Variable myVariable : attachedModel.getVariables()) {
					// Rows are indexed by getRow, so variable rows must fall within 0 to
					// numberOfVariables - 1; rows no variable covers stay as empty strings.
					dumpArray[myVariable.getRow()] = generateVariableArray(myVariable);
				}
				log.debug("Logic was loaded in : " + (System.currentTimeMillis() - before) + "ms");
				GenericSheet baseGenericSheet = calcDocument.getSheet(SCENARIO.BASE);
				//assigning the content 
				baseGenericSheet.setValue(dumpArray, Math.max(arraySize - 1, 0),
						Math.max(attachedModel.getNumberOfVariables() - 1, 0)); // indexes start at 0, so
																				// we decrease by 1 unit
				setScenarioVariableValues(SCENARIO.BASE, baseGenericSheet);
				updateCacheValues(SCENARIO.BASE);
				calcDocument.preventScreenUpdating(false);
				log.debug("Model was refreshed and cached in : " + (System.currentTimeMillis() - millis) + "ms");
			} else {
				log.debug("No variables so model was not reloaded");
			}
		}
	}

	/**
	 * Collects the calculation errors of the variable row in the given scenario
	 *
	 * @param myVariable the variable whose row is scanned
	 * @param scenario the scenario to scan
	 */
	private void getCellErrors(final Variable myVariable, SCENARIO scenario) {
		GenericSheet genericSheet = calcDocument.getSheet(scenario);
		List<CellError> cellErrors = new ArrayList<>();
		// A fresh list replaces the previous one for this variable and scenario, so errors from an
		// earlier scan do not survive.
		variableCellErrorsByScenario.computeIfAbsent(scenario, scenario1 -> new ConcurrentHashMap<>())
				.put(myVariable.getId(), cellErrors);
		// number of historical columns before the main period;
		// single values have no historical columns
		int historicalPeriods = myVariable.isSingleOrConstantValue() ? 0 : attachedModel.getNbHistoricalPeriod();
		/* start with first effective column */
		for (int i = ((myVariable.getPrimaryColumn() - historicalPeriods)), j = -historicalPeriods; i < myVariable.getAttachedModel().getArraySize(); i++, j++) {
			try {
					String error = genericSheet.getErrorInCell(i, myVariable.getRow());
				if (error != null) {
					CellError e = new CellError(j, "CalculationError", error);
					cellErrors.add(e);
				}
			} catch (Exception e) {
				log.debug(e);
			}
		}

	}

	/**
	 * Cached grids are not cleared here and keep the previous model's layout until the cache is
	 * cleared.
	 */
	public void setAttachedModel(Model attachedModel) {
		this.attachedModel = attachedModel;
	}

	@Override
	public boolean isUnusedFor(Duration inactivityThreshold) {
		// With a 30 minute threshold, the instance is unused once its last use is more than 30
		// minutes old.
		return System.currentTimeMillis() - inactivityThreshold.toMillis() > lastUsed.get();
	}

	@Override
	public void sleep() {
		// Only the document is closed; cached grids and errors are kept.
		calcDocument.close();
	}

	@Override
	public void clearCacheAndReloadAndUpdateClients() {
		cacheValues.clear();
		reloadAndUpdateClients();
	}

	public Model getAttachedModel() {
		return attachedModel;
	}

	@Override
	public List<SensitivityResult> getSensitivityResults() {
		return sensitivityResults;
	}
}
