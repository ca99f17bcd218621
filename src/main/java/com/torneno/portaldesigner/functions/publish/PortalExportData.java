/*
 * Carries the result of a portal export: the generated zip file, the app properties bytes,
 * precedents keyed by typed UUID and platform ids by name. Only the byte array is copied on
 * construction.
 */
package com.torneno.portaldesigner.functions.publish;

import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.persistence.PrecedentInfo;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class PortalExportData {

    private final File generatedZipFile;
    private final byte[] appProperties;

    private final Map<TypedUuid, PrecedentInfo> portalPrecedents;
    private final Map<String, Long> platformIds;

    public PortalExportData(
        File generatedZipFile,
        byte[] appProperties,
        Map<TypedUuid, PrecedentInfo> portalPrecedents,
        Map<String, Long> platformIds
    ) {
        this.generatedZipFile = generatedZipFile;
        // Copying means later changes to the caller's array do not affect this object; null stays
        // null. The getter returns this internal copy directly.
        this.appProperties = appProperties != null ? Arrays.copyOf(appProperties, appProperties.length) : null;
        this.portalPrecedents = portalPrecedents;
        this.platformIds = platformIds;
    }

    public File getGeneratedZipFile() {
        return generatedZipFile;
    }

    byte[] getAppProperties() {
        return appProperties;
    }

    /**
     * Returns false if the file was already gone or could not be removed.
     */
    boolean deleteGeneratedZipFile() {
        return generatedZipFile.delete();
    }

    /**
     * A read-only view: writes through the caller's original map still show here.
     */
    public Map<TypedUuid, PrecedentInfo> getPortalPrecedents() {
        return Collections.unmodifiableMap(portalPrecedents);
    }

    /**
     * Returned as stored, so callers can change it.
     */
    public Map<String, Long> getPlatformIds() {
        return platformIds;
    }
}
