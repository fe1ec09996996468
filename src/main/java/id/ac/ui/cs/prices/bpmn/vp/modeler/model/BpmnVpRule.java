/*
 * Holds one BPMN-VP rule as an immutable value, with the validation and text helpers used when
 * rules are edited. The compact constructor trims every string and turns blanks into null, so
 * later code only has to check for null. Static helpers split comma-separated accepts text and
 * flag characters outside the allowed option alphabet, while the summary methods render the
 * connector and the accepts list for display.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A {@code <bpmnvp:rule>}: a feature with a priority, an optional presence (include, exclude or skip),
 * an optional connector (option and target) and a list of accepted options ({@code <bpmnvp:accepts>}).
 */
public record BpmnVpRule(
        String feature,
        int priority,
        String presence,
        String connectorOption,
        String connectorTarget,
        List<String> accepts) {
    /**
     * Lists the allowed presence values; the constructor itself doesn't check presence against
     * this set.
     */
    public static final Set<String> VALID_PRESENCES = Set.of("include", "exclude", "skip");

    public BpmnVpRule {
        // The feature is mandatory: if it is null or blank after trimming, the constructor throws.
        feature = trimToNull(feature);
        if (feature == null) {
            throw new IllegalArgumentException("Rule feature must not be null or blank");
        }
        // Negative priority is rejected; 0 is the default, which serialization omits.
        if (priority < 0) {
            throw new IllegalArgumentException("Rule priority must be >= 0 but was " + priority);
        }
        presence = trimToNull(presence);
        connectorOption = trimToNull(connectorOption);
        connectorTarget = trimToNull(connectorTarget);
        // Accepts become an immutable, trimmed list without blank entries, and a null list is
        // stored as empty.
        accepts = normalizeAccepts(accepts);
    }

    /**
     * True when either connector part is set, so a rule can carry a half-filled connector.
     */
    public boolean hasConnector() {
        return connectorOption != null || connectorTarget != null;
    }

    /**
     * Whether both connector option and target are set.
     */
    public boolean hasCompleteConnector() {
        return connectorOption != null && connectorTarget != null;
    }

    /**
     * True if the value contains a character other than a letter, digit, '.', '_' or '-'.
     */
    public static boolean hasForbiddenOptionDelimiter(String value) {
        if (value == null) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only ASCII letters and digits plus the three marks pass: "opt-1.a" is allowed, while
            // "opt 1" or an accented letter is forbidden. An empty string has no forbidden
            // character.
            boolean allowed = (c >= 'A' && c <= 'Z')
                    || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '.'
                    || c == '_'
                    || c == '-';
            if (!allowed) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the raw list contains ']' or ')', or any parsed option has a forbidden character.
     */
    public static boolean hasForbiddenAcceptsDelimiter(String rawAccepts) {
        if (rawAccepts == null) {
            return false;
        }
        // Closing brackets and parentheses are checked on the raw text first. The list is then
        // split on commas and each token is trimmed, so "a, b" passes while "a b" fails on the
        // inner space.
        if (rawAccepts.indexOf(']') >= 0 || rawAccepts.indexOf(')') >= 0) {
            return true;
        }
        for (String option : parseAccepts(rawAccepts)) {
            if (hasForbiddenOptionDelimiter(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renders "option -> target", with '?' for a missing part.
     */
    public String connectorSummary() {
        if (!hasConnector()) {
            return "";
        }
        // An option "x" with no target renders "x -> ?".
        String option = connectorOption == null ? "?" : connectorOption;
        String target = connectorTarget == null ? "?" : connectorTarget;
        return option + " -> " + target;
    }

    public String acceptsSummary() {
        return String.join(", ", accepts);
    }

    public static List<String> parseAccepts(String commaSeparated) {
        if (commaSeparated == null || commaSeparated.isBlank()) {
            return List.of();
        }
        List<String> parsed = new ArrayList<>();
        // Empty tokens from doubled or trailing commas are dropped, so "a,,b, " gives [a, b];
        // duplicates are kept.
        for (String token : commaSeparated.split(",")) {
            String trimmed = trimToNull(token);
            if (trimmed != null) {
                parsed.add(trimmed);
            }
        }
        return List.copyOf(parsed);
    }

    private static List<String> normalizeAccepts(List<String> raw) {
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        List<String> cleaned = new ArrayList<>(raw.size());
        for (String item : raw) {
            String trimmed = trimToNull(item);
            if (trimmed != null) {
                cleaned.add(trimmed);
            }
        }
        return List.copyOf(cleaned);
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
