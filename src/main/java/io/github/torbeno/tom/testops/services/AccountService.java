/*
 * Retrofit call that fetches the account of the authenticated user.
 */
package io.github.torbeno.tom.testops.services;

import io.github.torbeno.tom.testops.dto.Account;

import retrofit2.Call;
import retrofit2.http.GET;

public interface AccountService {

    @GET("api/uaa/account/me")
    Call<Account> getAccount();
}
