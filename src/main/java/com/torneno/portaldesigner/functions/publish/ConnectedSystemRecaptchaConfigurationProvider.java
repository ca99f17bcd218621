/*
 * Reads reCAPTCHA settings from a connected system. It loads the current version, maps it into
 * ConnectedSystemData, takes the site key, project id and encrypted API key from the
 * configuration's state dictionary, decrypts the API key, and returns the three values nested
 * under "configurations". Failure to load the connected system is logged and returned as null
 * instead of an exception.
 */
package com.torneno.portaldesigner.functions.publish;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.mapping.ConnectedSystemDataMapper;
import com.torneno.core.data.Dictionary;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.suiteapi.content.ContentConstants;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectedSystemRecaptchaConfigurationProvider {
  private static final Logger LOG = LoggerFactory.getLogger(ConnectedSystemRecaptchaConfigurationProvider.class);
  /**
   * These names serve twice: as property names looked up in the state dictionary and as the keys
   * of the returned inner map.
   */
  public static final String API_KEY = "recaptchaAPIKey";
  public static final String PROJECT_ID = "recaptchaProjectId";
  public static final String SITE_KEY = "recaptchaSiteKey";
  public static final String STATE_KEY = "state";

  private final ConnectedSystemService connectedSystemService;
  private final InternalEncryptionService internalEncryptionService;
  private final ConnectedSystemDataMapper connectedSystemDataMapper;

  public ConnectedSystemRecaptchaConfigurationProvider(
      ConnectedSystemService connectedSystemService,
      InternalEncryptionService internalEncryptionService,
      ConnectedSystemDataMapper connectedSystemDataMapper) {
    this.connectedSystemService = connectedSystemService;
    this.internalEncryptionService = internalEncryptionService;
    this.connectedSystemDataMapper = connectedSystemDataMapper;
  }


  public Map<String, Object> getCaptchaValues(String recaptchaConnectedSystemUuid) {
    ConnectedSystem recaptchaCs;
    try {
      recaptchaCs = this.connectedSystemService.getVersion(recaptchaConnectedSystemUuid, ContentConstants.VERSION_CURRENT);
    } catch (RuntimeException e) {
      LOG.error("Invalid connected system provided: " + recaptchaConnectedSystemUuid, e);
      // A null result means the connected system could not be loaded, so callers must check for
      // it.
      return null;
    }

    ConnectedSystemData csData = connectedSystemDataMapper.from(recaptchaCs).ontoNew();
    String siteKey = (String) getProperty(csData, SITE_KEY);
    String projectId = (String) getProperty(csData, PROJECT_ID);
    String encryptedApiKey = (String) getProperty(csData, API_KEY);

    String decryptedApiKey = this.internalEncryptionService.decryptFromString(encryptedApiKey);

    // ImmutableMap.of throws NullPointerException on a null value, so a missing property or a null
    // decrypted key fails at this point.
    Map<String, String> captchaMap = ImmutableMap.of(
        API_KEY, decryptedApiKey,
        PROJECT_ID, projectId,
        SITE_KEY, siteKey
    );

    // Result shape: {configurations: {recaptchaAPIKey: decrypted key, recaptchaProjectId: project
    // id, recaptchaSiteKey: site key}}.
    return ImmutableMap.of("configurations", captchaMap);

  }

  /**
   * Walks the configuration descriptor's value, then its "state" dictionary, then the named
   * property, and unwraps that property's Value; each cast expects a Dictionary at that level.
   */
  private static Object getProperty(ConnectedSystemData connectedSystemData, String property) {
    Dictionary config = (Dictionary) connectedSystemData.getConfigurationDescriptor().getValue();
    Dictionary state = (Dictionary) config.getDevariantObject(STATE_KEY);
    return state.getValue(property).getValue();
  }
}
