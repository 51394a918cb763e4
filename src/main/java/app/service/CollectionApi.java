package app.service;

import com.dalnetia.vtex.models.CollectionQuery;

import java.util.List;

public interface CollectionApi {
    /**
     * No path is given here; each call passes the full request address as its argument.
     */
    @n7.f_2
    l7.b_2<List<CollectionQuery>> getCollectionsByQuery(@n7.y_2 String query);

    @n7.f_2
    l7.b_2<List<CollectionQuery>> getCollectionsByPath(@n7.y_2 String url);
}
