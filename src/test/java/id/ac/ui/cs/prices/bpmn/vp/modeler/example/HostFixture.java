/*
 * Test support: the runtime and workbench of the example host, started once for the test JVM with
 * the workbench on a thread of its own, UI steps run on that thread, fresh copies of the sample
 * projects as the only workspace projects, and the few steps a person takes in the UI (find a
 * dialog, type, press a button).
 */
package id.ac.ui.cs.prices.bpmn.vp.modeler.example;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

public final class HostFixture {

    private static Display display;
    private static int copies;

    private HostFixture() {
    }

    /** A test step that runs on the workbench's thread. */
    public interface UiStep {
        void run() throws Exception;
    }

    public static synchronized Display start() throws Exception {
        if (display == null) {
            EclipseRuntime.start(Path.of("target", "test-runtime"));
            CompletableFuture<Display> started = new CompletableFuture<>();
            Thread workbench = new Thread(() -> {
                Display own = PlatformUI.createDisplay();
                EclipseRuntime.runWorkbench(own, () -> started.complete(own));
            }, "workbench");
            workbench.setDaemon(true);
            workbench.start();
            display = started.get(2, TimeUnit.MINUTES);
        }
        return display;
    }

    /** Runs the step on the workbench's thread and rethrows what it throws. */
    public static void ui(UiStep step) throws Exception {
        Throwable[] failure = new Throwable[1];
        start().syncExec(() -> {
            try {
                step.run();
            } catch (Throwable thrown) {
                failure[0] = thrown;
            }
        });
        if (failure[0] instanceof Exception exception) {
            throw exception;
        }
        if (failure[0] instanceof Error error) {
            throw error;
        }
    }

    /** Replaces every workspace project, and its files, with fresh copies of the sample projects. */
    public static List<IProject> sampleProjects(String... names) throws Exception {
        start();
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            project.delete(true, true, null);
        }
        Path target = Path.of("target", "test-projects", Integer.toString(++copies));
        List<IProject> projects = new ArrayList<>();
        for (String name : names) {
            Path copy = target.resolve(name);
            copyTree(Path.of("example", "projects", name), copy);
            projects.add(EclipseRuntime.openProject(copy));
        }
        return projects;
    }

    /** A workspace project holding only a model.uvl with the text. */
    public static IProject featureProject(String name, String uvl) throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(null);
        project.open(null);
        project.getFile("model.uvl").create(new ByteArrayInputStream(uvl.getBytes(StandardCharsets.UTF_8)), true, null);
        return project;
    }

    /** Runs the driver on the shell with the title once it opens, e.g. inside a modal dialog's loop. */
    public static void whenOpen(String title, Consumer<Shell> driver) {
        display.timerExec(50, new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
                        driver.accept(shell);
                        return;
                    }
                }
                display.timerExec(50, this);
            }
        });
    }

    /** Lets queued runnables, such as a deferred reload, run. */
    public static void flush() {
        while (display.readAndDispatch()) {
            // keep dispatching
        }
    }

    public static <T extends Widget> List<T> find(Composite root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control child : root.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite composite) {
                found.addAll(find(composite, type));
            }
        }
        return found;
    }

    public static Button button(Composite root, String text) {
        return find(root, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /** Selects the widget as a click would. */
    public static void click(Widget widget) {
        widget.notifyListeners(SWT.Selection, new Event());
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : paths.toList()) {
                Path copy = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
