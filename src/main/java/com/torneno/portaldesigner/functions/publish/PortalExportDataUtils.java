package com.torneno.portaldesigner.functions.publish;

import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.persistence.PrecedentInfo;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Utility class to help extract useful information from the PortalExportData
 */
public final class PortalExportDataUtils {
    /**
     * Holds static helpers only.
     */
    private PortalExportDataUtils() {
    }

    /**
     * Returns the list of {@link TypedUuid}s of the given {@code IaType} contained in the {@link PortalExportData}
     * @param portalExportData export data contained in a zip file
     * @param iaType iaType type of the object to search
     * @return the filtered list
     */
    public static List<TypedUuid> listPrecedentsOfType(
            PortalExportData portalExportData, IaType iaType) {
        // An always-true filter, so only the type decides.
        return listFilteredPrecedentsOfType(portalExportData, iaType, entry -> true);
    }

    /**
     * Filter the precedents based on a filter predicate of type {@code Predicate<Map.Entry<TypedUuid,
     * PrecedentInfo>>}
     * @param portalExportData export data contained in a zip file
     * @param iaType iaType type of the object to search
     * @param precedentFilter predicate containing filter conditions
     * @return the filtered list
     */
    public static List<TypedUuid> listFilteredPrecedentsOfType(
            PortalExportData portalExportData,
            IaType iaType,
            Predicate<Map.Entry<TypedUuid, PrecedentInfo>> precedentFilter) {
        // The caller's predicate runs before the type match, so it sees entries of every type. The
        // result follows the precedents map's iteration order.
        return portalExportData.getPortalPrecedents().entrySet().stream()
                .filter(precedentFilter.and(entry ->
                        iaType.equals(entry.getKey().getType())))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }
}
