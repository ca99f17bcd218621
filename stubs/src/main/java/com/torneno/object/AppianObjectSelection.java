// Stand-in for the platform's object selection: the selected objects that the user who made the
// selection may view, read as that user when a result is asked for. Its local id map holds every
// selected object, with the id of a document or data store that user may view (others: none).
package com.torneno.object;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectId;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.PersistedDataStoreConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppianObjectSelection {
  private final Select[] selects;
  private final String username;
  private final ContentService contentService;
  private final DataStoreConfigRepository dataStoreConfigRepository;

  AppianObjectSelection(Select[] selects, String username, ContentService contentService,
      DataStoreConfigRepository dataStoreConfigRepository) {
    this.selects = selects.clone();
    this.username = username;
    this.contentService = contentService;
    this.dataStoreConfigRepository = dataStoreConfigRepository;
  }

  public AppianObjectSelectionResult getAll(ObjectPropertyName[] properties) {
    return getSelectionResult(new PagingInfo(1, -1), properties);
  }

  public AppianObjectSelectionResult getSelectionResult(PagingInfo pagingInfo, ObjectPropertyName[] properties) {
    List<Dictionary> visible = SpringSecurityContextHelper.runAs(username, () -> {
      List<Dictionary> found = new ArrayList<>();
      for (Select select : selects) {
        SelectId selectId = (SelectId) select;
        String name = nameIfVisible(selectId);
        if (name != null) {
          found.add(properties(selectId.getUuid(), name, properties));
        }
      }
      return found;
    });
    int from = Math.min(Math.max(pagingInfo.getStartIndex(), 1) - 1, visible.size());
    int to = pagingInfo.getBatchSize() < 0 ? visible.size() : Math.min(visible.size(), from + pagingInfo.getBatchSize());
    return new AppianObjectSelectionResult(
        new ResultPage(visible.subList(from, to).toArray(new Dictionary[0]), visible.size()));
  }

  public LocalIdMap getLocalIdMap() {
    ExtendedDataTypeProvider typeIds = new ExtendedDataTypeProvider();
    LocalIdMap localIdMap = new LocalIdMap();
    SpringSecurityContextHelper.runAs(username, () -> {
      for (Select select : selects) {
        SelectId selectId = (SelectId) select;
        IaType type = Arrays.stream(IaType.values()).filter(t -> t.getTypeId(typeIds).equals(selectId.getTypeId()))
            .findFirst().orElseThrow(() -> new IllegalArgumentException("No object type " + selectId.getTypeId()));
        localIdMap.put(new TypedUuid(type, selectId.getUuid()), localIdIfVisible(selectId));
      }
    });
    return localIdMap;
  }

  private Long localIdIfVisible(SelectId selectId) {
    try {
      if (AppianTypeLong.DOCUMENT.equals(selectId.getTypeId())) {
        return contentService.getVersion(selectId.getUuid(), ContentConstants.VERSION_CURRENT).getId();
      }
      if (AppianTypeLong.DATA_STORE.equals(selectId.getTypeId())) {
        return dataStoreConfigRepository.getVersion(selectId.getUuid(), PersistedDataStoreConfig.VERSION_NUMBER_LATEST)
            .getId();
      }
    } catch (AppianException e) {
      return null;
    }
    return null;
  }

  /** The object's name, or null when it does not exist or the current user may not view it. */
  private String nameIfVisible(SelectId selectId) {
    try {
      if (AppianTypeLong.DATA_STORE.equals(selectId.getTypeId())) {
        return dataStoreConfigRepository.getVersion(selectId.getUuid(), PersistedDataStoreConfig.VERSION_NUMBER_LATEST)
            .getName();
      }
      return contentService.getVersion(selectId.getUuid(), ContentConstants.VERSION_CURRENT).getName();
    } catch (AppianException e) {
      return null;
    }
  }

  /** The object's properties; it may be viewed (and reported on), since only such objects are returned. */
  private static Dictionary properties(String uuid, String name, ObjectPropertyName[] properties) {
    Value[] values = Arrays.stream(properties).map(property -> {
      switch (property) {
        case UUID:
          return Type.STRING.valueOf(uuid);
        case NAME:
          return Type.STRING.valueOf(name);
        default:
          return Value.TRUE;
      }
    }).toArray(Value[]::new);
    return new Dictionary(Arrays.stream(properties).map(ObjectPropertyName::getParameterName).toArray(String[]::new), values);
  }
}
