/*
 * Unit tests of the wizard's static planning and validation, which run without the workbench.
 * planMappings is checked on clashing, differently cased and blank feature names. validate is
 * checked on inputs that trip each error in turn and then on warning-only inputs.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BpmnVpDiagramScaffoldTest {

    @Test
    void plannedMappingFileNamesNeverClash() {
        // Trace: Pay gives pay.json, which clashes with the existing PAY.json, so the snake-case
        // diagram stem is prefixed; pay then clashes with that planned name and gets _2; "
        // XMLParser " is trimmed to xml_parser.json; the blank name plans nothing.
        List<BpmnVpDiagramScaffold.PlannedMapping> planned = BpmnVpDiagramScaffold.planMappings(
                "OrderFlow.bpmn", List.of("Pay", "pay", " XMLParser ", " "), Set.of("PAY.json"));
        assertEquals(List.of("order_flow_pay.json", "order_flow_pay_2.json", "xml_parser.json"),
                planned.stream().map(BpmnVpDiagramScaffold.PlannedMapping::fileName).toList());
        // The JSON keeps the trimmed feature name and points targetBPMN at the diagram name with
        // the .bpmn2 extension.
        assertEquals("{\n  \"feature\": \"XMLParser\",\n  \"targetBPMN\": \"OrderFlow.bpmn2\",\n  \"mappings\": []\n}\n",
                planned.get(2).jsonContent());
    }

    @Test
    void validationReportsTheFirstErrorElseAtMostOneWarning() {
        assertEquals("No open project in the workspace. Create a BPMN-VP project first "
                + "(File -> New -> BPMN-VP -> BPMN-VP Project).", error(input(false, "Shop", ".bpmn2", true, null, 3)));
        // A name that is only the extension has no filename; this is the first error once a
        // project is open.
        assertEquals("Diagram name must contain a filename before .bpmn2.", error(input(true, "Shop", ".bpmn2", true, null, 3)));
        assertEquals("Diagram name must not be '.' or contain '..'.", error(input(true, "Shop", "a..b", true, null, 3)));
        // The space before the extension counts as a name ending in a space.
        assertEquals("Diagram name must not end with a dot or space.", error(input(true, "Shop", "a .bpmn", true, null, 3)));
        assertEquals("No FeatureIDE project (containing model.uvl) was found in the workspace. "
                + "Create or import a FeatureIDE project first.", error(input(true, "Shop", "Order", false, null, 3)));
        // A model read error passes through verbatim as the error message.
        assertEquals("Failed to read", error(input(true, "Shop", "Order", true, "Failed to read", 3)));

        // Nature missing and zero concrete features are both set, yet only the nature warning is
        // reported, so that warning wins.
        BpmnVpDiagramScaffold.ValidationResult withoutNature = BpmnVpDiagramScaffold.validate(
                new BpmnVpDiagramScaffold.ValidationInput(true, "Shop", false, "Order", false, true, "FM", null, 0));
        assertNull(withoutNature.errorMessage());
        assertEquals("Project \"Shop\" does not have the BPMN-VP nature; missing folders will be created automatically.",
                withoutNature.warningMessage());
        // With the nature present, a model without concrete features is a warning, not an error.
        assertEquals("Selected FeatureIDE model has no concrete features.",
                BpmnVpDiagramScaffold.validate(input(true, "Shop", "Order", true, null, 0)).warningMessage());
    }

    private static BpmnVpDiagramScaffold.ValidationInput input(boolean openProjects, String project, String name,
            boolean featureProjects, String modelError, int features) {
        // Fills in the nature as present, the fifth argument false and "FM" for the feature
        // project, so each call varies only what the test names.
        return new BpmnVpDiagramScaffold.ValidationInput(openProjects, project, true, name, false, featureProjects,
                "FM", modelError, features);
    }

    private static String error(BpmnVpDiagramScaffold.ValidationInput input) {
        return BpmnVpDiagramScaffold.validate(input).errorMessage();
    }
}
