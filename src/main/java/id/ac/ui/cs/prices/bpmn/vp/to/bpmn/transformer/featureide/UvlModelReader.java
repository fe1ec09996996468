/*
 * Reads a FeatureIDE feature model written in UVL. Every feature of the tree counts, in the order
 * the model lists it: a feature is abstract when it carries the abstract attribute ({abstract} or
 * {abstract true}), else concrete. A file that does not parse becomes an IOException naming the
 * parser's line and text, so callers report it instead of failing.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featureide;

import de.vill.exception.ParseError;
import de.vill.exception.ParseErrorList;
import de.vill.main.UVLModelFactory;
import de.vill.model.Attribute;
import de.vill.model.Feature;
import de.vill.model.Group;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Parses a {@code model.uvl} file into a {@link FeatureModel}.
 */
public class UvlModelReader {

    public FeatureModel read(Path uvlPath) throws IOException {
        String text = Files.readString(uvlPath);
        Path folder = uvlPath.toAbsolutePath().getParent();
        de.vill.model.FeatureModel model;
        try {
            // The folder resolves imports of other models next to this one.
            model = new UVLModelFactory().parse(text, folder == null ? "." : folder.toString());
        } catch (ParseError error) {
            throw new IOException(describe(error), error);
        }
        if (model == null || model.getRootFeature() == null) {
            throw new IOException("No root feature in " + uvlPath.getFileName());
        }

        Set<String> concrete = new LinkedHashSet<>();
        Set<String> abstracts = new LinkedHashSet<>();
        collect(model.getRootFeature(), concrete, abstracts);
        return new FeatureModel(concrete, abstracts);
    }

    /** Visits the feature before its groups, so the sets follow the order of the model text. */
    private static void collect(Feature feature, Set<String> concrete, Set<String> abstracts) {
        (isAbstract(feature) ? abstracts : concrete).add(feature.getFeatureName());
        for (Group group : feature.getChildren()) {
            for (Feature child : group.getFeatures()) {
                collect(child, concrete, abstracts);
            }
        }
    }

    private static boolean isAbstract(Feature feature) {
        Attribute<?> attribute = feature.getAttributes().get("abstract");
        return attribute != null && Boolean.TRUE.equals(attribute.getValue());
    }

    /** The generic message of an error list is replaced by each error's line and text. */
    private static String describe(ParseError error) {
        List<ParseError> errors = error instanceof ParseErrorList list && !list.getErrorList().isEmpty()
                ? list.getErrorList()
                : List.of(error);
        List<String> parts = new ArrayList<>();
        for (ParseError each : errors) {
            parts.add("line " + each.getLine() + ": " + each.getMessage());
        }
        return String.join("; ", parts);
    }
}
