/*
 * The host's runtime for the example and the tests: boots the Eclipse runtime on the flat class
 * path (Atomos installs every bundle on it, this plug-in from target/classes with its manifest),
 * keeps the workspace in a folder, turns folders into open workspace projects, and runs the IDE
 * workbench, with no window of its own, as a launched Eclipse application would. One framework
 * per JVM; it is stopped at exit, since Equinox threads would keep the JVM alive.
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public final class EclipseRuntime {

    /**
     * Requirements dropped from the bundles' headers: Central's batik css jars are not bundles, and
     * the BPMN2, BPMN2 Modeler and EMF Transaction stand-ins are plain classes on the class path.
     */
    private static final List<String> DROPPED_REQUIREMENTS = List.of(
            "org.apache.batik", "org.w3c.css.sac", "org.eclipse.bpmn2", "org.eclipse.emf.transaction");

    private static Framework framework;

    private EclipseRuntime() {
    }

    /** Starts the runtime once for this JVM, with its folders, the workspace among them, under area. */
    public static synchronized void start(Path area) throws Exception {
        if (framework != null) {
            return;
        }
        deleteTree(area);
        Map<String, String> config = new HashMap<>();
        config.put("osgi.instance.area", area.resolve("workspace").toUri().toString());
        config.put("osgi.configuration.area", area.resolve("configuration").toUri().toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Atomos.ATOMOS_CONTENT_START, "false");
        framework = Atomos.newAtomos(EclipseRuntime::withoutUnservedRequirements).newFramework(config);
        framework.start();
        startInDependencyOrder();
        Runtime.getRuntime().addShutdownHook(new Thread(EclipseRuntime::stop));
    }

    /**
     * Starts every bundle, again and again for those whose activator needs one that has not
     * started yet, until a round starts none; what still fails then is reported.
     */
    private static void startInDependencyOrder() {
        List<org.osgi.framework.Bundle> pending = new ArrayList<>();
        for (org.osgi.framework.Bundle bundle : framework.getBundleContext().getBundles()) {
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                pending.add(bundle);
            }
        }
        Map<org.osgi.framework.Bundle, Exception> failures = new HashMap<>();
        while (!pending.isEmpty()) {
            failures.clear();
            for (org.osgi.framework.Bundle bundle : pending) {
                try {
                    bundle.start();
                } catch (Exception ex) {
                    failures.put(bundle, ex);
                }
            }
            if (failures.size() == pending.size()) {
                break;
            }
            pending = new ArrayList<>(failures.keySet());
        }
        failures.forEach((bundle, ex) -> System.err.println("Not started: " + bundle.getSymbolicName() + ": " + ex));
    }

    /**
     * Runs the workbench on this thread, which owns the display, until it is closed; startup runs
     * once it is up. The launcher's part, the application context, is handed in as a service.
     */
    public static int runWorkbench(Display display, Runnable startup) {
        framework.getBundleContext().registerService(IApplicationContext.class, new LaunchContext(), null);
        return PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
            @Override
            public String getInitialWindowPerspectiveId() {
                return null;
            }

            @Override
            public boolean openWindows() {
                return true;
            }

            @Override
            public void postStartup() {
                startup.run();
            }
        });
    }

    public static synchronized void stop() {
        if (framework == null) {
            return;
        }
        if (PlatformUI.isWorkbenchRunning() && !PlatformUI.getWorkbench().getDisplay().isDisposed()) {
            PlatformUI.getWorkbench().getDisplay().syncExec(() -> PlatformUI.getWorkbench().close());
        }
        try {
            framework.stop();
            framework.waitForStop(10_000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        framework = null;
    }

    /** The bundle with the symbolic name, or null. */
    public static org.osgi.framework.Bundle bundle(String symbolicName) {
        for (org.osgi.framework.Bundle bundle : framework.getBundleContext().getBundles()) {
            if (symbolicName.equals(bundle.getSymbolicName())) {
                return bundle;
            }
        }
        return null;
    }

    /** Makes the folder an open workspace project named after it, replacing one of that name. */
    public static IProject openProject(Path folder) throws CoreException {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        Path absolute = folder.toAbsolutePath().normalize();
        IProject project = workspace.getRoot().getProject(absolute.getFileName().toString());
        if (project.exists()) {
            project.delete(false, true, null);
        }
        // A folder's own .project, as an import would read it, keeps its natures.
        Path dotProject = absolute.resolve(IProjectDescription.DESCRIPTION_FILE_NAME);
        IProjectDescription description = Files.exists(dotProject)
                ? workspace.loadProjectDescription(org.eclipse.core.runtime.IPath.fromPath(dotProject))
                : workspace.newProjectDescription(project.getName());
        description.setName(project.getName());
        description.setLocation(org.eclipse.core.runtime.IPath.fromPath(absolute));
        project.create(description, null);
        project.open(null);
        return project;
    }

    /** The element registered at the extension point whose attribute has the value, or null. */
    public static IConfigurationElement registration(String extensionPoint, String attribute, String value) {
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(extensionPoint)) {
            List<IConfigurationElement> candidates = new ArrayList<>(List.of(element));
            candidates.addAll(List.of(element.getChildren()));
            for (IConfigurationElement candidate : candidates) {
                if (value.equals(candidate.getAttribute(attribute))) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /** What a launcher tells the application it starts: no arguments, no product. */
    private static final class LaunchContext implements IApplicationContext {
        @Override
        public Map<String, Object> getArguments() {
            return Map.of(APPLICATION_ARGS, new String[0]);
        }

        @Override
        public void applicationRunning() {
        }

        @Override
        public String getBrandingApplication() {
            return null;
        }

        @Override
        public String getBrandingName() {
            return null;
        }

        @Override
        public String getBrandingDescription() {
            return null;
        }

        @Override
        public String getBrandingId() {
            return null;
        }

        @Override
        public String getBrandingProperty(String key) {
            return null;
        }

        @Override
        public org.osgi.framework.Bundle getBrandingBundle() {
            return null;
        }

        @Override
        public void setResult(Object result, IApplication application) {
        }
    }

    private static Optional<Map<String, String>> withoutUnservedRequirements(String location,
            Map<String, String> headers) {
        Map<String, String> changed = new HashMap<>(headers);
        boolean dropped = false;
        for (String header : List.of(Constants.REQUIRE_BUNDLE, Constants.IMPORT_PACKAGE)) {
            String value = headers.get(header);
            if (value == null) {
                continue;
            }
            List<String> kept = new ArrayList<>();
            for (String clause : splitClauses(value)) {
                String name = clause.split(";", 2)[0].trim();
                if (DROPPED_REQUIREMENTS.stream().anyMatch(name::startsWith)) {
                    dropped = true;
                } else {
                    kept.add(clause);
                }
            }
            if (kept.isEmpty()) {
                changed.remove(header);
            } else {
                changed.put(header, String.join(",", kept));
            }
        }
        return dropped ? Optional.of(changed) : Optional.empty();
    }

    /** Splits a manifest header on the commas outside quoted values. */
    private static List<String> splitClauses(String header) {
        List<String> clauses = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < header.length(); i++) {
            char c = header.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                clauses.add(header.substring(start, i));
                start = i + 1;
            }
        }
        clauses.add(header.substring(start));
        return clauses;
    }

    private static void deleteTree(Path folder) throws java.io.IOException {
        if (!Files.exists(folder)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }
}
