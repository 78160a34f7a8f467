/*
 * Retrofit calls for test case comments: a paged listing by test case, adding a comment, and
 * deleting one by id.
 */
package io.github.torbeno.tom.testops.services;

import io.github.torbeno.tom.testops.dto.Comment;
import io.github.torbeno.tom.testops.dto.Page;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CommentService {

    /**
     * page and size select one page of the test case's comments, returned together with totals in
     * a Page.
     */
    @GET("api/rs/comment")
    Call<Page<Comment>> findComments(
            @Query("testCaseId") Long testCaseId,
            @Query("page") int page,
            @Query("size") int size
    );

    @POST("api/rs/comment")
    Call<Comment> addComment(
            @Body Comment comment
    );

    @DELETE("api/rs/comment/{id}")
    Call<Void> deleteComment(
            @Path("id") Long id
    );
}
