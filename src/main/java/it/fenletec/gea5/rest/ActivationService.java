/*
 * Retrofit endpoints for device activation. activateDeviceComplete calls attivazione_centrale.php
 * with uid and company_code as query parameters and gets a Dispositivo wrapped in
 * HttpResponseResult. activateDeviceClient downloads the letturisti list.
 */
package it.fenletec.gea5.rest;

import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.entities.HttpResponseResult;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ActivationService {
    @GET("api/attivazione_centrale.php")
    Call<HttpResponseResult<Dispositivo>> activateDeviceComplete(@Query("uid") String uid, @Query("company_code") String companyCode);

    @GET("api/mobile/v2/letturisti")
    Call<ApiResponse<List<Letturista>>> activateDeviceClient();
}
