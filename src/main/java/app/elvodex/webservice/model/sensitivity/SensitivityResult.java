/*
 * Holds the output of a two-variable sensitivity run: the value used at each step of variable 1
 * and variable 2, and a result cube indexed by segment, variable-1 step and variable-2 step. Every
 * stored number passes through convertToBigDecimal, so all values carry three decimals.
 */
package app.elvodex.webservice.model.sensitivity;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SensitivityResult {

    private Long id = null;
    boolean isValid = false;
    private BigDecimal[] variable1Values;
    private BigDecimal[] variable2Values;
    private BigDecimal[][][] myResultArray;
    private Integer scenarioNumber;

    public SensitivityResult() {
    }

    /**
     * Sizes every array from the counts and marks the result valid; the no-argument constructor
     * instead leaves the arrays null and isValid false.
     */
    public SensitivityResult(Long id, Integer scenarioNumber, Integer variable1Steps, Integer variable2Steps, Integer numberOfSegments) {
        this.id = id;
        this.scenarioNumber = scenarioNumber;
        this.variable1Values = new BigDecimal[variable1Steps];
        this.variable2Values = new BigDecimal[variable2Steps];
        this.myResultArray = new BigDecimal[numberOfSegments][variable1Steps][variable2Steps];
        this.isValid = true;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }


    /**
     * The exact binary value is rounded HALF_UP to scale 3, so 1.23456 becomes 1.235; null throws
     * NullPointerException, and NaN or infinity throw NumberFormatException.
     */
    public BigDecimal convertToBigDecimal(Double value) {
        return new BigDecimal(value).setScale(3, RoundingMode.HALF_UP);
    }

    public void setVariable1Values(int i, Double insertValue) {
        this.variable1Values[i] = convertToBigDecimal(insertValue);
    }

    public void setVariable2Values(int i, Double insertValue) {
        this.variable2Values[i] = convertToBigDecimal(insertValue);
    }

    /**
     * Indices must stay below the sizes given to the constructor.
     */
    public void setMyResultArray(int segmentIndex, int i, int j, double value) {
        this.myResultArray[segmentIndex][i][j] = convertToBigDecimal(value);
    }

    public Long getId() {
        return id;
    }

    public boolean isValid() {
        return isValid;
    }

    public BigDecimal[] getVariable1Values() {
        return variable1Values;
    }

    public BigDecimal[] getVariable2Values() {
        return variable2Values;
    }

    public BigDecimal[][][] getMyResultArray() {
        return myResultArray;
    }

    public Integer getScenarioNumber() {
        return scenarioNumber;
    }
}
