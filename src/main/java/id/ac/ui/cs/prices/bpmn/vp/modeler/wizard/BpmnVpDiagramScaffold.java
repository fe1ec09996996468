/*
 * Checks and plans what the new-diagram wizard needs without touching Eclipse resources.
 * validateBpmnFileName and normalizeBpmnFileName turn a typed name into a .bpmn2 file name, and
 * slugify turns feature names into lowercase underscore slugs. planMappings combines them into one
 * PlannedMapping per selected feature, each with a file name that clashes with no other and
 * pre-rendered JSON. validate walks a ValidationInput snapshot in a fixed order and returns the
 * first error, or else at most one warning. Everything is static; the only shared state is the
 * precompiled patterns and one Gson instance. planMappings and renderMappingJson throw
 * IllegalArgumentException for a name that fails validation, so callers validate first.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler.wizard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Pure (no Eclipse classloading) planning + validation helpers for the
 * "New BPMN-VP Diagram" wizard, covering the slug / filename / JSON / validation logic.
 */
public final class BpmnVpDiagramScaffold {

    /** BPMN-VP project nature id. */
    public static final String BPMNVP_NATURE_ID =
            "bpmn.vp.to.bpmn.transformer.ui.bpmnVpNature";

    /** BPMN-VP BPMN model folder inside a BPMN-VP project. */
    public static final String BPMNVP_FOLDER = "src/bpmnvp";

    /** BPMN-VP feature-to-BPMN mapping folder inside a BPMN-VP project. */
    public static final String MAPPING_FOLDER = "src/feature_to_bpmnvp";

    /**
     * Suffix that normalizeBpmnFileName always puts on the diagram name, whichever suffix the user
     * typed.
     */
    public static final String BPMN_EXTENSION = ".bpmn2";

    /** Legacy/tolerated BPMN extension for parsing only — not produced by the wizard. */
    public static final String LEGACY_BPMN_EXTENSION = ".bpmn";

    /**
     * Suffix appended to every planned mapping file name by pickUniqueJsonFileName.
     */
    public static final String JSON_EXTENSION = ".json";

    /**
     * Result of wizard validation. {@code errorMessage != null} means the page must not
     * complete; otherwise the input is valid. {@code warningMessage} is
     * non-null only when {@code errorMessage} is {@code null}.
     */
    public record ValidationResult(String errorMessage, String warningMessage) {
        /**
         * Only the error decides validity, so a result that carries just a warning still lets the
         * page complete.
         */
        public boolean isValid() {
            return errorMessage == null;
        }
    }

    /**
     * Pure input snapshot for {@link #validate(ValidationInput)} so the logic can run
     * without touching Eclipse resources.
     */
    public record ValidationInput(
            boolean hasOpenProjects,
            String bpmnProjectName,
            boolean hasBpmnVpNature,
            String rawDiagramName,
            boolean bpmnFileExists,
            boolean hasFeatureIdeProjects,
            String featureIdeProjectName,
            String featureModelError,
            int concreteFeatureCount) {}

    /**
     * A mapping file that will be created. {@code jsonContent} is a Gson-rendered string
     * with the {@code feature}/{@code targetBPMN}/{@code mappings} shape.
     */
    public record PlannedMapping(String featureName, String fileName, String jsonContent) {
        /**
         * Rejects null components; blank or empty strings are still accepted.
         */
        public PlannedMapping {
            Objects.requireNonNull(featureName, "featureName");
            Objects.requireNonNull(fileName, "fileName");
            Objects.requireNonNull(jsonContent, "jsonContent");
        }
    }

    /**
     * Puts an underscore between a lowercase letter or digit and a following capital, e.g.
     * "orderProcessing" becomes "order_Processing".
     */
    private static final Pattern CAMEL_LOWER_TO_UPPER = Pattern.compile("([a-z0-9])([A-Z])");
    /**
     * Splits an acronym from a following capitalised word: in "XMLParser" the greedy run backs off
     * to "XML" so that "Pa" can match, giving "XML_Parser".
     */
    private static final Pattern CAMEL_ACRONYM_TO_WORD = Pattern.compile("([A-Z]+)([A-Z][a-z])");
    /**
     * Underscores count as non-alphanumeric too, so "a__b" or "a - b" collapse to a single
     * underscore, and non-ASCII letters are replaced as well.
     */
    private static final Pattern NON_ALNUM = Pattern.compile("[^a-zA-Z0-9]+");
    /**
     * Rejects backslash, slash, colon, asterisk, question mark, double quote, angle brackets and
     * pipe anywhere in the name.
     */
    private static final Pattern ILLEGAL_FILENAME_CHARS =
            Pattern.compile("[\\\\/:*?\"<>|]");

    /**
     * One shared Gson for all rendering. Pretty printing gives multi-line output, and HTML
     * escaping is off so characters such as < > & in feature names are written literally rather
     * than as unicode escapes.
     */
    private static final Gson PRETTY_GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * Static helpers only; no instances.
     */
    private BpmnVpDiagramScaffold() {}

    // --- filename ----------------------------------------------------------

    /**
     * Validates a user-supplied BPMN file name before {@code .bpmn2} is appended.
     * A {@code .bpmn} suffix is stripped and rewritten to {@code .bpmn2}.
     *
     * @return an error message, or {@code null} when the name is valid
     */
    public static String validateBpmnFileName(String rawName) {
        // Rejects null and whitespace-only input before any trim or strip call, so the later steps
        // never see null.
        if (rawName == null || rawName.isBlank()) {
            return "Diagram name is required.";
        }
        String trimmed = rawName.trim();
        // The trimmed name is checked, so inner spaces are allowed but any control character or
        // forbidden character fails.
        if (containsControlChar(trimmed) || ILLEGAL_FILENAME_CHARS.matcher(trimmed).find()) {
            return "Diagram name contains invalid filename characters.";
        }
        // The suffix check ignores case, so "Order.BPMN" yields the stem "Order".
        String stem = stripBpmnExtension(trimmed);
        // Catches a name that is only an extension, such as ".bpmn2", which leaves an empty stem.
        if (stem.isBlank()) {
            return "Diagram name must contain a filename before .bpmn2.";
        }
        // Checked before the trailing-dot rule so '.' and '..' get their own message.
        if (".".equals(stem) || "..".equals(stem) || stem.contains("..")) {
            return "Diagram name must not be '.' or contain '..'.";
        }
        // The outer trim has already run, so a trailing space can only come from text before the
        // suffix: "order .bpmn2" leaves the stem "order " and is rejected.
        if (stem.endsWith(".") || stem.endsWith(" ")) {
            return "Diagram name must not end with a dot or space.";
        }
        // null is the success signal that normalizeBpmnFileName and validate test for.
        return null;
    }

    /**
     * Normalizes a validated user-supplied BPMN file name to always end in {@code .bpmn2}.
     *
     * @throws IllegalArgumentException when the input fails {@link #validateBpmnFileName}
     */
    public static String normalizeBpmnFileName(String rawName) {
        // Re-validates so this method can never return a malformed name; the validation message
        // becomes the exception message.
        String error = validateBpmnFileName(rawName);
        if (error != null) {
            throw new IllegalArgumentException(error);
        }
        // The trim is repeated because validation trimmed only a local copy. "  Order.bpmn "
        // becomes "Order" and then "Order.bpmn2", keeping the stem's original case.
        String stem = stripBpmnExtension(rawName.trim());
        return stem + BPMN_EXTENSION;
    }

    // --- slug --------------------------------------------------------------

    /**
     * Converts FeatureIDE feature nodes/names to a stable file slug.
     * Examples: {@code "Update_Store"} -> {@code "update_store"},
     * {@code "OrderProcessing"} -> {@code "order_processing"}.
     */
    public static String slugify(String name) {
        // Same fallback as when every character is stripped, so callers always get a non-empty
        // slug.
        if (name == null || name.isBlank()) {
            return "feature";
        }
        // Trace for "OrderProcessing": the acronym rule finds no match, the next rule inserts an
        // underscore at "rP", and lowercasing then gives "order_processing".
        String withBoundaries = CAMEL_ACRONYM_TO_WORD.matcher(name.trim()).replaceAll("$1_$2");
        withBoundaries = CAMEL_LOWER_TO_UPPER.matcher(withBoundaries).replaceAll("$1_$2");
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        String slug = NON_ALNUM.matcher(withBoundaries).replaceAll("_")
                .toLowerCase(Locale.ROOT);
        // Trim leading and trailing underscores.
        int start = 0;
        int end = slug.length();
        while (start < end && slug.charAt(start) == '_') {
            start++;
        }
        while (end > start && slug.charAt(end - 1) == '_') {
            end--;
        }
        // For example "_Foo-" becomes "_foo_" after replacement and "foo" after trimming.
        slug = slug.substring(start, end);
        // Input made only of symbols, such as "!!", becomes "_" and then "", so it falls back to
        // "feature".
        return slug.isEmpty() ? "feature" : slug;
    }

    // --- mapping planning --------------------------------------------------

    public static List<PlannedMapping> planMappings(
            String bpmnFileName,
            List<String> selectedFeatures,
            Set<String> existingMappingFiles) {
        // With no selected features an empty immutable list is returned before the diagram name is
        // looked at, so an invalid name goes unnoticed in that case.
        if (selectedFeatures == null || selectedFeatures.isEmpty()) {
            return List.of();
        }

        // Throws IllegalArgumentException for an invalid name. The diagram slug comes from the
        // normalized stem: "OrderFlow.bpmn" becomes "OrderFlow.bpmn2", then "OrderFlow", then
        // "order_flow".
        String normalizedBpmn = normalizeBpmnFileName(bpmnFileName);
        String diagramSlug = slugify(stripBpmnExtension(normalizedBpmn));

        // Names are compared in lowercase. Existing files seed the set, and each chosen name is
        // added to it, so two features with the same slug still get different files.
        Set<String> usedLowercase = new HashSet<>();
        if (existingMappingFiles != null) {
            for (String existing : existingMappingFiles) {
                if (existing != null && !existing.isBlank()) {
                    usedLowercase.add(existing.toLowerCase(Locale.ROOT));
                }
            }
        }

        List<PlannedMapping> planned = new ArrayList<>(selectedFeatures.size());
        for (String feature : selectedFeatures) {
            // Null or blank entries are skipped, so the result can be shorter than the selection.
            if (feature == null || feature.isBlank()) {
                continue;
            }
            String trimmedFeature = feature.trim();
            String featureSlug = slugify(trimmedFeature);
            // If "pay.json" already exists, feature "Pay" in diagram "order_flow" gets
            // "order_flow_pay.json".
            String fileName = pickUniqueJsonFileName(diagramSlug, featureSlug, usedLowercase);

            // The JSON records the trimmed feature name rather than the slug.
            String jsonContent = renderMappingJson(trimmedFeature, normalizedBpmn);
            planned.add(new PlannedMapping(trimmedFeature, fileName, jsonContent));
        }
        // The returned list is immutable.
        return List.copyOf(planned);
    }

    /**
     * Renders a mapping JSON document matching the {@code feature_to_bpmnvp} convention.
     * Returned content uses Gson pretty-printing and ends with a single LF.
     */
    public static String renderMappingJson(String featureName, String targetBpmnFileName) {
        // null gives NullPointerException; a blank feature or an invalid target gives
        // IllegalArgumentException, the latter from normalizeBpmnFileName.
        Objects.requireNonNull(featureName, "featureName");
        Objects.requireNonNull(targetBpmnFileName, "targetBpmnFileName");
        if (featureName.isBlank()) {
            throw new IllegalArgumentException("featureName must not be blank");
        }
        String normalizedTarget = normalizeBpmnFileName(targetBpmnFileName);

        // LinkedHashMap keeps the keys in the order feature, targetBPMN, mappings in the output,
        // and the empty list is written as [].
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("feature", featureName.trim());
        payload.put("targetBPMN", normalizedTarget);
        payload.put("mappings", List.of());
        // A single LF is appended because Gson's output has no trailing newline.
        return PRETTY_GSON.toJson(payload) + "\n";
    }

    // --- validation --------------------------------------------------------

    public static ValidationResult validate(ValidationInput input) {
        // Checks run in a fixed order and the first failure wins: open projects, BPMN-VP project,
        // diagram name, existing file, FeatureIDE projects, FeatureIDE selection, feature-model
        // error.
        Objects.requireNonNull(input, "input");
        if (!input.hasOpenProjects()) {
            return new ValidationResult(
                    "No open project in the workspace. Create a BPMN-VP project first "
                            + "(File -> New -> BPMN-VP -> BPMN-VP Project).", null);
        }
        if (input.bpmnProjectName() == null || input.bpmnProjectName().isBlank()) {
            return new ValidationResult("Select a target BPMN-VP project.", null);
        }

        String nameError = validateBpmnFileName(input.rawDiagramName());
        if (nameError != null) {
            return new ValidationResult(nameError, null);
        }
        // Cannot throw, because the name passed validation just above; the normalized form, e.g.
        // "Order.bpmn2", is what appears in the existing-file message.
        String normalizedBpmn = normalizeBpmnFileName(input.rawDiagramName());
        if (input.bpmnFileExists()) {
            return new ValidationResult(
                    "File " + BPMNVP_FOLDER + "/" + normalizedBpmn
                            + " already exists in project \"" + input.bpmnProjectName() + "\".",
                    null);
        }

        if (!input.hasFeatureIdeProjects()) {
            return new ValidationResult(
                    "No FeatureIDE project (containing model.uvl) was found in the workspace. "
                            + "Create or import a FeatureIDE project first.", null);
        }
        if (input.featureIdeProjectName() == null || input.featureIdeProjectName().isBlank()) {
            return new ValidationResult("Select a FeatureIDE project.", null);
        }
        // A blank error string is treated as no error.
        if (input.featureModelError() != null && !input.featureModelError().isBlank()) {
            return new ValidationResult(input.featureModelError(), null);
        }

        // Reached only when no error was found, which keeps the ValidationResult rule that a
        // warning never accompanies an error.
        String warning = null;
        // A missing nature takes precedence, so the zero-feature warning appears only for projects
        // that have the nature, and at most one warning is ever returned.
        if (!input.hasBpmnVpNature()) {
            warning = "Project \"" + input.bpmnProjectName() + "\" does not have the BPMN-VP "
                    + "nature; missing folders will be created automatically.";
        } else if (input.concreteFeatureCount() == 0) {
            warning = "Selected FeatureIDE model has no concrete features.";
        }
        return new ValidationResult(null, warning);
    }

    /**
     * Fallback targetNamespace used only when BPMN2 runtime namespace resolution fails.
     */
    public static String fallbackTargetNamespace(String diagramTypeName) {
        // null or blank gives "process"; otherwise the name is trimmed and lowercased, e.g.
        // "Process" gives ".../default/process".
        String suffix = diagramTypeName == null || diagramTypeName.isBlank()
                ? "process"
                : diagramTypeName.trim().toLowerCase(Locale.ROOT);
        return "http://org.eclipse.bpmn2/default/" + suffix;
    }

    // --- internals ---------------------------------------------------------

    private static String pickUniqueJsonFileName(
            String diagramSlug, String featureSlug, Set<String> usedLowercase) {
        // Tries the feature slug, then the diagram-prefixed name, then numbered names from 2
        // upward. Set.add both tests and reserves a name in one step: with "pay.json" and
        // "order_flow_pay.json" taken, the result is "order_flow_pay_2.json".
        String primary = featureSlug + JSON_EXTENSION;
        if (usedLowercase.add(primary.toLowerCase(Locale.ROOT))) {
            return primary;
        }
        String prefixed = diagramSlug + "_" + featureSlug + JSON_EXTENSION;
        if (usedLowercase.add(prefixed.toLowerCase(Locale.ROOT))) {
            return prefixed;
        }
        int counter = 2;
        while (true) {
            String numbered = diagramSlug + "_" + featureSlug + "_" + counter + JSON_EXTENSION;
            if (usedLowercase.add(numbered.toLowerCase(Locale.ROOT))) {
                return numbered;
            }
            counter++;
        }
    }

    /**
     * Removes at most one suffix and compares ignoring case, keeping the original case of what
     * remains: "a.bpmn.bpmn2" becomes "a.bpmn". Throws NullPointerException on null.
     */
    static String stripBpmnExtension(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.endsWith(BPMN_EXTENSION)) {
            return value.substring(0, value.length() - BPMN_EXTENSION.length());
        }
        if (lower.endsWith(LEGACY_BPMN_EXTENSION)) {
            return value.substring(0, value.length() - LEGACY_BPMN_EXTENSION.length());
        }
        return value;
    }

    /**
     * Flags any character below 0x20, such as tab or newline.
     */
    private static boolean containsControlChar(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < 0x20) {
                return true;
            }
        }
        return false;
    }
}
