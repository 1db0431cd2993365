// Stand-in for the framework's delete query.
package com.adventnet.ds.query;

public interface DeleteQuery {
    void addJoin(Join join);

    void setCriteria(Criteria criteria);
}
