// Stand-in for the search server's criteria on record (CDT) fields.
package com.appian.dl.query.cdt;

import com.appian.dl.query.Criteria;

public interface CdtCriteria extends Criteria {
}
