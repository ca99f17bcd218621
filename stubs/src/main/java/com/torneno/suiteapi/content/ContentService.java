// Stand-in for the platform's content service: documents, folders, interfaces and other content held
// in memory by id, at their current version, each with who may view it (usernames and group uuids;
// none: everyone; a system administrator views all). Tests and the host put content in through put,
// and may restrict who views an item later through setViewers. The service acts for the current
// user, or for the user it was made for (actingFor, see ServiceLocator); the content is the same.
// It starts with the platform's system documents: the default favicon, logo and PWA icon (blank images).
package com.torneno.suiteapi.content;

import com.torneno.ag.UserStore;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

import com.google.common.collect.ImmutableSet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class ContentService {
  private final Map<Long, Content> contents;
  private final AtomicLong nextId;
  /** Content id to the users and groups who alone (with the system administrators) may view it. */
  private final Map<Long, Set<String>> viewers;
  /** The user the service acts for; null for the current user. */
  private final String username;

  /** The platform's content service; it registers with the ServiceLocator. */
  public ContentService() {
    this(new ConcurrentHashMap<>(), new AtomicLong(1), new ConcurrentHashMap<>(), null);
    ServiceLocator.setContentService(this);
    byte[] blankPng = blankPng();
    for (String uuid : List.of("SYSTEM_CONTENT_SITES_DEFAULT_FAVICON", "SYSTEM_CONTENT_SITES_DEFAULT_LOGO",
        "SYSTEM_CONTENT_DEFAULT_PWA_ICON")) {
      Content image = new Document(uuid, "png", blankPng);
      put(image);
      image.setUuid(uuid);
    }
  }

  private static byte[] blankPng() {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    try {
      ImageIO.write(new BufferedImage(192, 192, BufferedImage.TYPE_INT_ARGB), "png", png);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return png.toByteArray();
  }

  private ContentService(Map<Long, Content> contents, AtomicLong nextId, Map<Long, Set<String>> viewers,
      String username) {
    this.contents = contents;
    this.nextId = nextId;
    this.viewers = viewers;
    this.username = username;
  }

  /** This content, acting for the named user. */
  public ContentService actingFor(String username) {
    return new ContentService(contents, nextId, viewers, username);
  }

  /** Stores the content with a new id and uuid, viewable by the given users and groups (none: everyone); returns the id. */
  public Long put(Content content, String... viewerNamesAndGroupUuids) {
    content.setId(nextId.getAndIncrement());
    content.setUuid(UUID.randomUUID().toString());
    setViewers(content.getId(), viewerNamesAndGroupUuids);
    contents.put(content.getId(), content);
    return content.getId();
  }

  /** Only these users and groups and the system administrators may view the content from now on. */
  public void setViewers(Long id, String... viewerNamesAndGroupUuids) {
    viewers.put(id, ImmutableSet.copyOf(viewerNamesAndGroupUuids));
  }

  /** Whether the user may view the content. */
  public boolean canView(Long id) throws InvalidContentException {
    if (!contents.containsKey(id)) {
      throw new InvalidContentException("No content with id " + id);
    }
    return mayView(id);
  }

  /** For each id, whether the content exists and the user may view it. */
  public Boolean[] canView(Long[] ids) {
    return Arrays.stream(ids).map(id -> id != null && contents.containsKey(id) && mayView(id)).toArray(Boolean[]::new);
  }

  /** The ids of the contents with those uuids, null for a uuid no content has. */
  public Long[] getIdsByUuid(String[] uuids) {
    return Arrays.stream(uuids).map(this::findByUuid).map(content -> content == null ? null : content.getId())
        .toArray(Long[]::new);
  }

  /** The content with that uuid, which the user must be allowed to view. */
  public Content getVersion(String uuid, Integer version)
      throws InvalidContentException, InvalidVersionException, PrivilegeException {
    Content content = findByUuid(uuid);
    if (content == null) {
      throw new InvalidContentException("No content with uuid " + uuid);
    }
    content = get(content.getId(), version);
    if (!mayView(content.getId())) {
      throw new PrivilegeException("The user may not view content " + uuid);
    }
    return content;
  }

  /** The id of the content with that uuid, or null when there is none. */
  public Long getIdByUuid(String uuid) {
    return contents.values().stream().filter(c -> c.getUuid().equals(uuid)).map(Content::getId).findFirst()
        .orElse(null);
  }

  /** The id of that version of the content with that uuid (only the current one is held), or null. */
  public Long getVersionId(String uuid, Integer version) throws InvalidContentException, InvalidVersionException {
    Long id = getIdByUuid(uuid);
    return id == null ? null : get(id, version).getId();
  }

  /**
   * The given contents from startIndex, at most batchSize of them (all when negative), sorted by
   * name when the sort column is COLUMN_NAME, else in the given order. The user must be allowed to view each.
   */
  public ResultPage getVersionsPaging(Long[] ids, Integer version, int startIndex, int batchSize,
      Integer sortColumn, Integer sortOrder) throws InvalidContentException, InvalidVersionException, PrivilegeException {
    Content[] found = new Content[ids.length];
    for (int i = 0; i < ids.length; i++) {
      found[i] = get(ids[i], version);
      if (!mayView(ids[i])) {
        throw new PrivilegeException("The user may not view content " + ids[i]);
      }
    }
    if (ContentConstants.COLUMN_NAME.equals(sortColumn)) {
      Comparator<Content> byName = Comparator.comparing(Content::getName);
      Arrays.sort(found, Constants.SORT_ORDER_ASCENDING.equals(sortOrder) ? byName : byName.reversed());
    }
    int end = batchSize < 0 ? found.length : Math.min(found.length, startIndex + batchSize);
    return new ResultPage(Arrays.copyOfRange(found, Math.min(startIndex, end), end), found.length);
  }

  /** The document with that id, as the one element of the array (inline only affects streaming). */
  public Document[] download(Long id, Integer version, boolean inline)
      throws InvalidContentException, InvalidVersionException, PrivilegeException {
    Content content = get(id, version);
    if (!(content instanceof Document)) {
      throw new InvalidContentException("Content " + id + " is not a document");
    }
    return new Document[] {(Document) content};
  }

  private Content findByUuid(String uuid) {
    return contents.values().stream().filter(content -> content.getUuid().equals(uuid)).findFirst().orElse(null);
  }

  private boolean mayView(Long id) {
    Set<String> allowed = viewers.getOrDefault(id, Set.of());
    if (allowed.isEmpty()) {
      return true;
    }
    return username == null ? UserStore.isCurrentUserAmong(allowed)
        : SpringSecurityContextHelper.runAs(username, () -> UserStore.isCurrentUserAmong(allowed));
  }

  private Content get(Long id, Integer version) throws InvalidContentException, InvalidVersionException {
    Content content = contents.get(id);
    if (content == null) {
      throw new InvalidContentException("No content with id " + id);
    }
    if (!ContentConstants.VERSION_CURRENT.equals(version)) {
      throw new InvalidVersionException("Only the current version of content " + id + " is held");
    }
    return content;
  }
}
