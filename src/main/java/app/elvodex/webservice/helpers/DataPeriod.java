/*
 * Turns a period offset and a segment index into a column position in a model layout, with period
 * bounds checks and a step back one period.
 */
package app.elvodex.webservice.helpers;

import app.elvodex.webservice.model.Model;

import java.util.Objects;

public record DataPeriod(Model myModel, Integer periodOffset, Integer segmentOffsetFactor, boolean isConstant) {
    /**
     * A null periodOffset counts as zero here.
     */
    public Integer getTotalOffsetAsInteger() {
        return Objects.requireNonNullElse(this.periodOffset, 0)
                + this.segmentOffsetFactor * this.myModel.getNumberOfPeriodsAndValue();
    }

    public Integer getColumn() {
        if (this.isConstant) {
            return this.myModel.getConstantColumn() + this.getSegmentOffsetAsInteger();
        }
        // Example with constant column 2, 3 historical periods, 10 periods and value per segment,
        // segment 1 and offset 0: 1 + 2 + 3 + 0 + 10 = 16.
        return 1
                + this.myModel.getConstantColumn()
                + this.myModel.getNbHistoricalPeriod()
                + this.getTotalOffsetAsInteger();
    }

    public Integer getSegmentOffsetAsInteger() {
        return this.segmentOffsetFactor * this.myModel.getNumberOfPeriodsAndValue();
    }

    /**
     * With 3 historical and 5 projection periods, valid offsets run from -3 to 4.
     */
    public Integer lowBound() {
        return -this.myModel.getNbHistoricalPeriod();
    }

    public Integer highBound() {
        return this.myModel.getNbProjectionPeriod() - 1;
    }

    public boolean isWithinBound(Integer periodToCheck) {
        return periodToCheck >= this.lowBound() && periodToCheck <= this.highBound();
    }

    /**
     * Needs a non-null periodOffset, since it is unboxed for the subtraction.
     */
    public DataPeriod previousPeriod() {
        return new DataPeriod(
                this.myModel,
                this.periodOffset - 1,
                this.segmentOffsetFactor,
                this.isConstant
        );
    }
}
