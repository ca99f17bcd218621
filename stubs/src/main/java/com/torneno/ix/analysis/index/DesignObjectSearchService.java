// Stand-in for the platform's impact-analysis search: the direct references between design objects,
// held in memory. A reference may carry a breadcrumb (how the dependent refers to the precedent);
// such a reference counts in a precedents search only when its breadcrumb is included. Tests and the
// host put references in through addReference.
package com.torneno.ix.analysis.index;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class DesignObjectSearchService {
  private static final class Reference {
    final TypedUuid dependent;
    final TypedUuid precedent;
    final String breadcrumb;

    Reference(TypedUuid dependent, TypedUuid precedent, String breadcrumb) {
      this.dependent = dependent;
      this.precedent = precedent;
      this.breadcrumb = breadcrumb;
    }
  }

  private final Set<Reference> references = ConcurrentHashMap.newKeySet();

  /** Records that the dependent refers directly to the precedent (breadcrumb: null for a plain reference). */
  public void addReference(TypedUuid dependent, TypedUuid precedent, String breadcrumb) {
    references.add(new Reference(dependent, precedent, breadcrumb));
  }

  /** For each object, its direct precedents of the given types, through plain or included-breadcrumb references. */
  public Map<TypedUuid, ObjectPrecedents> getPrecedentsFilteredWithIncludedBreadcrumbs(Set<TypedUuid> objects,
      Set<IaType> types, Set<String> includedBreadcrumbs) {
    return collect(objects, reference -> reference.dependent, reference -> reference.precedent,
        reference -> types.contains(reference.precedent.getType())
            && (reference.breadcrumb == null || includedBreadcrumbs.contains(reference.breadcrumb)),
        ObjectPrecedents::new);
  }

  /** For each object, its direct dependents. */
  public Map<TypedUuid, ObjectDependents> getDependents(Set<TypedUuid> objects) {
    return collect(objects, reference -> reference.precedent, reference -> reference.dependent, reference -> true,
        ObjectDependents::new);
  }

  /** For each object, its direct dependents of the given types. */
  public Map<TypedUuid, ObjectDependents> getDependentsFiltered(Set<TypedUuid> objects, Set<IaType> types) {
    return collect(objects, reference -> reference.precedent, reference -> reference.dependent,
        reference -> types.contains(reference.dependent.getType()), ObjectDependents::new);
  }

  private <R> Map<TypedUuid, R> collect(Collection<TypedUuid> objects, Function<Reference, TypedUuid> from,
      Function<Reference, TypedUuid> to, Predicate<Reference> filter, Function<ImmutableSet<TypedUuid>, R> result) {
    return objects.stream().distinct().collect(Collectors.toMap(Function.identity(), object -> result.apply(
        references.stream().filter(reference -> Objects.equals(from.apply(reference), object) && filter.test(reference))
            .map(to).collect(ImmutableSet.toImmutableSet()))));
  }
}
