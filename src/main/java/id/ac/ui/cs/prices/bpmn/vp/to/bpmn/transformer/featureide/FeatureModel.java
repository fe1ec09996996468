/*
 * The feature names of a FeatureIDE model.uvl, split into concrete and abstract features. Both
 * sets keep the order in which the features appear in the model, so lists built from them follow
 * the model.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featureide;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Concrete and abstract feature names of one feature model, each in model order.
 */
public record FeatureModel(Set<String> concreteFeatures, Set<String> abstractFeatures) {

    public FeatureModel {
        // Read-only copies that keep the insertion order, which Set.copyOf would not.
        concreteFeatures = Collections.unmodifiableSet(new LinkedHashSet<>(concreteFeatures));
        abstractFeatures = Collections.unmodifiableSet(new LinkedHashSet<>(abstractFeatures));
    }
}
