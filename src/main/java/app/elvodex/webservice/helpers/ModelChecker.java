package app.elvodex.webservice.helpers;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.ss.formula.atp.AnalysisToolPak;
import org.apache.poi.ss.formula.eval.FunctionEval;

/**
 * Checks shared by the controllers: whether entities belong to one model, and whether a name is
 * taken by a spreadsheet function.
 */
public final class ModelChecker {

    private static final Set<String> FUNCTION_NAMES = Stream.of(
                    FunctionEval.getSupportedFunctionNames(),
                    FunctionEval.getNotSupportedFunctionNames(),
                    AnalysisToolPak.getSupportedFunctionNames(),
                    AnalysisToolPak.getNotSupportedFunctionNames())
            .flatMap(names -> names.stream())
            .map(name -> name.toUpperCase(Locale.ROOT))
            .collect(Collectors.toUnmodifiableSet());

    private ModelChecker() {
    }

    /**
     * True when every provider is non-null and all share one model id; no provider at all is true.
     */
    public static boolean inSameModel(ModelProvider... modelProviders) {
        if (modelProviders == null || modelProviders.length == 0) {
            return true;
        }
        if (Arrays.stream(modelProviders).anyMatch(Objects::isNull)) {
            return false;
        }
        Long modelId = modelProviders[0].getModelId();
        return Arrays.stream(modelProviders).allMatch(provider -> Objects.equals(provider.getModelId(), modelId));
    }

    /**
     * True for the name of a spreadsheet function, whatever its case.
     */
    public static boolean isProtectedName(String name) {
        return name != null && FUNCTION_NAMES.contains(name.trim().toUpperCase(Locale.ROOT));
    }
}
