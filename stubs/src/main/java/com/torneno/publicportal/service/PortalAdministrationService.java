// Stand-in for the portal administration service, the server that deploys portals: deployments and
// their metrics held in memory. The default host and the valid portal domains are settings: the
// system properties portals.defaultHost and portals.validDomains (comma-separated), both naming
// this machine by default.
// A deployment keeps what was sent (url stub, bundle bytes, app properties, configuration map, asset
// bytes, image) and its details: PUBLISHED when deployed, DELETED when deleted, the time of the
// change, and the locale, calendar and time zone of its configuration. getDeployment reads it back.
package com.torneno.publicportal.service;

import com.torneno.publicportal.service.data.PortalDetails;
import com.torneno.publicportal.service.data.PortalInfo;
import com.torneno.publicportal.service.data.PortalMetricDataPoint;
import com.torneno.publicportal.service.data.PortalMetrics;
import com.torneno.publicportal.service.data.PortalStatus;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class PortalAdministrationService {
  /** Deployed portal id to metric name to its data points. */
  private final Map<String, Map<String, List<PortalMetricDataPoint>>> metrics = new ConcurrentHashMap<>();

  /** Records a metric data point of a deployed portal. */
  public void addMetricDataPoint(String portalId, String metricName, PortalMetricDataPoint dataPoint) {
    metrics.computeIfAbsent(portalId, id -> new ConcurrentHashMap<>())
        .computeIfAbsent(metricName, name -> new ArrayList<>())
        .add(dataPoint);
  }

  /**
   * The requested metrics of each portal that has any, with the points in [startTime, endTime];
   * a requested metric without points in the window is named among the portal's error metrics.
   */
  public List<PortalMetrics> getMetrics(List<String> metricNames, int startTime, int endTime) {
    List<PortalMetrics> result = new ArrayList<>();
    metrics.forEach((portalId, byName) -> {
      Map<String, List<PortalMetricDataPoint>> series = new ConcurrentHashMap<>();
      List<String> missing = new ArrayList<>();
      for (String name : metricNames) {
        List<PortalMetricDataPoint> points = byName.getOrDefault(name, List.of()).stream()
            .filter(p -> p.getTimestamp() >= startTime && p.getTimestamp() <= endTime)
            .collect(Collectors.toList());
        if (points.isEmpty()) {
          missing.add(name);
        } else {
          series.put(name, points);
        }
      }
      result.add(new PortalMetrics(portalId, series, missing.isEmpty() ? null : missing));
    });
    return result;
  }

  public String getDefaultHost() {
    return System.getProperty("portals.defaultHost", "localhost");
  }

  public Set<String> getValidPortalDomainSet() {
    return Arrays.stream(System.getProperty("portals.validDomains", "localhost").split(","))
        .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /** Deployed portal id to its deployment. */
  private final Map<String, Deployment> deployments = new ConcurrentHashMap<>();
  private final Gson gson = new Gson();

  /**
   * Deploys a new portal at the url stub; returns {"portal_id", "url"} as JSON. The metadata (the
   * module sends none) is not kept.
   */
  public String createPortal(String urlStub, File bundle, byte[] appProperties, Map<String, String> metadata,
      Map<String, Object> configuration, Map<String, File> assets, String serverlessSailImage) {
    return deploy(UUID.randomUUID().toString(), urlStub, bundle, appProperties, configuration, assets,
        serverlessSailImage);
  }

  /**
   * Deploys a deployed portal again, under the new url stub if one is given, else the one it has;
   * returns {"portal_id", "url"} as JSON. An unknown or deleted portal is not found (409).
   */
  public String updatePortal(String portalId, String newUrlStub, File bundle, byte[] appProperties,
      Map<String, String> metadata, Map<String, Object> configuration, Map<String, File> assets,
      String serverlessSailImage) {
    Deployment deployed = deployed(portalId);
    return deploy(portalId, newUrlStub == null ? deployed.getUrlStub() : newUrlStub, bundle, appProperties,
        configuration, assets, serverlessSailImage);
  }

  /** Marks a deployed portal deleted; an unknown or deleted one is not found (409). */
  public void deletePortal(String portalId) {
    Deployment deployed = deployed(portalId);
    PortalDetails details = deployed.getDetails();
    deployments.put(portalId, new Deployment(deployed, new PortalDetails(PortalStatus.DELETED,
        OffsetDateTime.now().toString(), details.getLocale(), details.getCalendarID(), details.getTimezoneID())));
  }

  /** The details of the portal, or null when it was never deployed. */
  public PortalDetails getPortal(String portalId) {
    Deployment deployment = deployments.get(portalId);
    return deployment == null ? null : deployment.getDetails();
  }

  /** The summaries of those of the portals that were deployed. */
  public List<PortalInfo> getPortals(Set<String> portalIds) {
    return portalIds.stream().map(deployments::get).filter(Objects::nonNull)
        .map(d -> new PortalInfo(d.getPortalId(), d.getDetails().getStatus(), d.getDetails().getUpdatedOn()))
        .collect(Collectors.toList());
  }

  /** What was deployed for the portal, or null. */
  public Deployment getDeployment(String portalId) {
    return deployments.get(portalId);
  }

  /** Records a portal with the given details only, as if deployed with them (tests and the host). */
  public void putPortal(String portalId, PortalDetails details) {
    deployments.put(portalId, new Deployment(portalId, null, null, new byte[0], null, Map.of(), Map.of(), null,
        details));
  }

  private Deployment deployed(String portalId) {
    Deployment deployed = deployments.get(portalId);
    if (deployed == null || deployed.getDetails().getStatus() == PortalStatus.DELETED) {
      throw new AppianRuntimeException(new IllegalStateException("No deployed portal " + portalId),
          ErrorCode.PAS_RESPONSE_STATUS_409_PORTAL_NOT_FOUND);
    }
    return deployed;
  }

  private String deploy(String portalId, String urlStub, File bundle, byte[] appProperties,
      Map<String, Object> configuration, Map<String, File> assets, String serverlessSailImage) {
    Object hostname = configuration.get("hostname");
    String url = "https://" + (hostname == null ? getDefaultHost() : hostname) + "/" + urlStub;
    Map<String, byte[]> assetBytes = new LinkedHashMap<>();
    assets.forEach((name, file) -> assetBytes.put(name, read(file)));
    PortalDetails details = new PortalDetails(PortalStatus.PUBLISHED, OffsetDateTime.now().toString(),
        (String) configuration.get("locale"), (String) configuration.get("calendar_id"),
        (String) configuration.get("timezone_id"));
    deployments.put(portalId, new Deployment(portalId, urlStub, url, read(bundle),
        appProperties == null ? null : appProperties.clone(), configuration,
        assetBytes, serverlessSailImage, details));
    return gson.toJson(ImmutableMap.of("portal_id", portalId, "url", url));
  }

  private static byte[] read(File file) {
    try {
      return Files.readAllBytes(file.toPath());
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read " + file, e);
    }
  }

  /** A deployed portal: what was sent for it and its details. */
  public static final class Deployment {
    private final String portalId;
    private final String urlStub;
    private final String url;
    private final byte[] bundle;
    private final byte[] appProperties;
    private final Map<String, Object> configuration;
    private final Map<String, byte[]> assets;
    private final String serverlessSailImage;
    private final PortalDetails details;

    private Deployment(String portalId, String urlStub, String url, byte[] bundle, byte[] appProperties,
        Map<String, Object> configuration, Map<String, byte[]> assets, String serverlessSailImage,
        PortalDetails details) {
      this.portalId = portalId;
      this.urlStub = urlStub;
      this.url = url;
      this.bundle = bundle;
      this.appProperties = appProperties;
      this.configuration = new LinkedHashMap<>(configuration);
      this.assets = assets;
      this.serverlessSailImage = serverlessSailImage;
      this.details = details;
    }

    private Deployment(Deployment deployment, PortalDetails details) {
      this(deployment.portalId, deployment.urlStub, deployment.url, deployment.bundle, deployment.appProperties,
          deployment.configuration, deployment.assets, deployment.serverlessSailImage, details);
    }

    public String getPortalId() {
      return portalId;
    }

    public String getUrlStub() {
      return urlStub;
    }

    public String getUrl() {
      return url;
    }

    /** The bundle zip's bytes. */
    public byte[] getBundle() {
      return bundle.clone();
    }

    public long getBundleSize() {
      return bundle.length;
    }

    /** The app properties sent, or null. */
    public byte[] getAppProperties() {
      return appProperties == null ? null : appProperties.clone();
    }

    public Map<String, Object> getConfiguration() {
      return configuration;
    }

    /** Each asset's bytes by its name (e.g. favicon_file). */
    public Map<String, byte[]> getAssets() {
      return assets;
    }

    public String getServerlessSailImage() {
      return serverlessSailImage;
    }

    /** A copy of the deployment's details. */
    public PortalDetails getDetails() {
      return new PortalDetails(details.getStatus(), details.getUpdatedOn(), details.getLocale(),
          details.getCalendarID(), details.getTimezoneID());
    }
  }
}
