/*
 * Declares Retrofit endpoints that walk a launch's result tree, with getGroups reading groups and
 * getLeafs reading leaves one Page at a time. Each of them has a second form without search. path
 * is a list, so Retrofit sends one path query parameter per element, and a null list sends none.
 */
package io.github.torbeno.tom.testops.services;

import io.github.torbeno.tom.testops.dto.Page;
import io.github.torbeno.tom.testops.dto.TestResultTreeGroup;
import io.github.torbeno.tom.testops.dto.TestResultTreeLeaf;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TestResultTreeService {
    
    /**
     * search is marked encoded, so Retrofit inserts it verbatim; the caller must percent-encode
     * it, or characters such as & or spaces would corrupt the query string.
     */
    @GET("api/rs/testresulttree/group")
    Call<Page<TestResultTreeGroup>> getGroups(
            @Query("launchId") Long launchId,
            @Query("treeId") Long treeId,
            @Query("path") List<Long> path,
            @Query(value = "search", encoded = true) String search,
            @Query("page") int page,
            @Query("size") int size
    );
    
    default Call<Page<TestResultTreeGroup>> getGroups(
            @Query("launchId") Long launchId,
            @Query("treeId") Long treeId,
            @Query("path") List<Long> path,
            @Query("page") int page,
            @Query("size") int size
    ) {
        return getGroups(launchId, treeId, path, null, page, size);
    }
    
    @GET("api/rs/testresulttree/leaf")
    Call<Page<TestResultTreeLeaf>> getLeafs(
            @Query("launchId") Long launchId,
            @Query("treeId") Long treeId,
            @Query("path") List<Long> path,
            @Query(value = "search", encoded = true) String search,
            @Query("page") int page,
            @Query("size") int size
    );
    
    /**
     * This delegates in the same way as the getGroups overload, but for leaves.
     */
    default Call<Page<TestResultTreeLeaf>> getLeafs(
            @Query("launchId") Long launchId,
            @Query("treeId") Long treeId,
            @Query("path") List<Long> path,
            @Query("page") int page,
            @Query("size") int size
    ) {
        return getLeafs(launchId, treeId, path, null, page, size);
    }
}
