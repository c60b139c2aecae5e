package it.fenletec.gea5.rest;

import it.fenletec.gea5.rest.entities.BaseResponseResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Call to the central server (ServerAddress.Check) that tells whether this company and device
 * may still use the app; isSuccess false means they may not.
 */
public interface CheckService {
    @GET("check_gea.php")
    Call<BaseResponseResult> checkGea(@Query("azienda") String azienda, @Query("uid") String uid);
}
