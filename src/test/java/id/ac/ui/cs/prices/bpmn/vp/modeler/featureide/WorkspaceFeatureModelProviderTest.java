/*
 * Tests the provider that parses UVL feature models and decides which FeatureIDE project serves a
 * given BPMN project. The first test parses a file in a temporary folder directly. The others
 * build workspace projects through HostFixture and inspect the Resolution that resolve returns:
 * its active project, loaded model, error message and multiple-unbound flag. The provider is a
 * singleton obtained once per test instance, so bindings and cached models are shared state; the
 * binding test resets its in-memory binding in a finally block.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler.featureide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.ac.ui.cs.prices.bpmn.vp.modeler.Activator;
import id.ac.ui.cs.prices.bpmn.vp.modeler.example.HostFixture;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featureide.FeatureModel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkspaceFeatureModelProviderTest {

    /**
     * getInstance hands every test the same provider, so state a test leaves in it can reach later
     * tests.
     */
    private final WorkspaceFeatureModelProvider provider = WorkspaceFeatureModelProvider.getInstance();

    @Test
    void readsEveryFeatureOfANestedModelInModelOrder(@TempDir Path folder) throws Exception {
        Path uvl = folder.resolve("model.uvl");
        // Root is marked abstract by a bare {abstract} and Payment by {abstract true}, so both
        // attribute forms must count as abstract.
        Files.writeString(uvl, """
                features
                    Root {abstract}
                        optional
                            A
                            Payment {abstract true}
                                or
                                    B
                                    C
                        mandatory
                            D
                """);
        FeatureModel model = provider.readModel(uvl);
        // Concrete features come out depth-first in declaration order: A, then B and C from
        // Payment's or-group, then D from the mandatory group; copying into a List lets equals
        // check order against List.of.
        assertEquals(List.of("A", "B", "C", "D"), List.copyOf(model.concreteFeatures()));
        // The abstract features keep the same declaration order, with the root first.
        assertEquals(List.of("Root", "Payment"), List.copyOf(model.abstractFeatures()));
    }

    @Test
    void malformedModelIsReportedAndLoggedNotThrown() throws Exception {
        List<IProject> projects = HostFixture.sampleProjects("FeatureModels", "ShopProcess");
        // The attribute block after Root is never closed, so the UVL text cannot be parsed.
        write(projects.get(0).getFile("model.uvl"), "features\n    Root {abstract\n        optional\n");
        List<IStatus> logged = new ArrayList<>();
        ILogListener listener = (status, plugin) -> logged.add(status);
        // The listener collects every status written to the platform log, so the test can show the
        // parse failure was logged rather than thrown.
        Platform.addLogListener(listener);
        try {
            // Resolving from ShopProcess still picks FeatureModels as the active project even
            // though its model failed to load.
            WorkspaceFeatureModelProvider.Resolution resolution = provider.resolve(projects.get(1));
            assertSame(projects.get(0), resolution.activeProject());
            assertFalse(resolution.hasLoadedModel());
            // The message names the project-relative file and continues with the parser's line
            // position; the message itself is passed as the failure text.
            assertTrue(resolution.errorMessage().startsWith("Failed to read FeatureModels/model.uvl: line "),
                    resolution.errorMessage());
            // The logged status must come from this plugin and carry exactly the message the
            // Resolution reports.
            assertTrue(logged.stream().anyMatch(status -> Activator.PLUGIN_ID.equals(status.getPlugin())
                    && status.getMessage().equals(resolution.errorMessage())));
        } finally {
            // Removing the listener in finally keeps it from collecting statuses after the test
            // ends.
            Platform.removeLogListener(listener);
        }
    }

    @Test
    void resolvesBindingThenOwnProjectThenOnlyCandidate() throws Exception {
        // With ShopProcess alone there is no feature project, so the Resolution has no active
        // project and no ambiguity.
        List<IProject> projects = HostFixture.sampleProjects("ShopProcess");
        IProject shop = projects.get(0);
        WorkspaceFeatureModelProvider.Resolution none = provider.resolve(shop);
        assertNull(none.activeProject());
        assertFalse(none.multipleUnbound());

        IProject features = HostFixture.sampleProjects("FeatureModels", "ShopProcess").get(0);
        // The handle is fetched again by name from the workspace root after the second
        // sampleProjects call, instead of reusing the earlier one.
        shop = ResourcesPlugin.getWorkspace().getRoot().getProject("ShopProcess");
        assertSame(features, provider.resolve(shop).activeProject());
        // The sample FeatureModels model has five concrete features, the same count the property
        // tab's header shows.
        assertEquals(5, provider.resolve(shop).concreteFeatures().size());

        // Adding a second feature project makes the choice ambiguous for an unbound BPMN project.
        IProject other = HostFixture.featureProject("Other", "features\n    X\n");
        // With two candidates and no binding, resolve reports multipleUnbound and picks no active
        // project, while a feature project still resolves to itself.
        WorkspaceFeatureModelProvider.Resolution multiple = provider.resolve(shop);
        assertTrue(multiple.multipleUnbound());
        assertNull(multiple.activeProject());
        assertSame(other, provider.resolve(other).activeProject());

        // Binding overrides the ambiguity and is stored as a persistent property on the BPMN
        // project, holding the feature project's name.
        provider.bindProject(shop, other);
        assertEquals("Other", shop.getPersistentProperty(WorkspaceFeatureModelProvider.BOUND_FEATURE_PROJECT_KEY));
        assertEquals(List.of("X"), List.copyOf(provider.resolve(shop).concreteFeatures()));
        // Without an open BPMN project the binding is kept in memory.
        provider.bindProject(null, features);
        // With a null BPMN project, resolve(null) returns the in-memory binding.
        try {
            assertSame(features, provider.resolve(null).activeProject());
        } finally {
            // Clearing the in-memory binding in finally keeps it from leaking into other tests
            // through the shared singleton.
            provider.bindProject(null, null);
        }
    }

    @Test
    void cachedModelIsReusedUntilTheFileChanges() throws Exception {
        IProject features = HostFixture.sampleProjects("FeatureModels").get(0);
        FeatureModel first = provider.resolve(features).featureModel();
        // A second resolve with the file unchanged returns the very same FeatureModel instance,
        // showing the model is cached.
        assertSame(first, provider.resolve(features).featureModel());

        // Rewriting model.uvl through the workspace makes the next resolve parse it again, giving
        // a new instance with the single feature Only.
        write(features.getFile("model.uvl"), "features\n    Only\n");
        FeatureModel changed = provider.resolve(features).featureModel();
        assertNotSame(first, changed);
        assertEquals(List.of("Only"), List.copyOf(changed.concreteFeatures()));
    }

    static void write(IFile file, String text) throws Exception {
        // The text is written as UTF-8 with force set to true, no local history kept and no
        // progress monitor.
        file.setContents(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, false, null);
    }
}
