/*
 * Retrofit interface for the sync endpoints under api/mobile/v2. GET calls download reference
 * lists and records, POST calls upload locally produced records in batches, and PATCH calls update
 * one record by id. Each method returns a Call that the caller executes or enqueues. Every method
 * except sendSnifferData wraps its result in ApiResponse, with the payload type as the generic
 * argument. Paths have no leading slash, so they resolve below the path of the client's base URL.
 */
package it.fenletec.gea5.rest;

import it.fenletec.gea5.db.entities.ActivityOperation;
import it.fenletec.gea5.db.entities.Alert;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.CaricoTerminale;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.CategorieCatalogo;
import it.fenletec.gea5.db.entities.Configurazione;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Contatore;
import it.fenletec.gea5.db.entities.Diagnostica;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.Fascetta;
import it.fenletec.gea5.db.entities.Form;
import it.fenletec.gea5.db.entities.GeaSystem;
import it.fenletec.gea5.db.entities.Lavorazione;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.db.entities.Magazzino;
import it.fenletec.gea5.db.entities.MagazzinoConsumabili;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.db.entities.PosizioneLetturista;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.Sniffer;
import it.fenletec.gea5.db.entities.SottoSegnalazione;
import it.fenletec.gea5.db.entities.TipoRilevazione;
import it.fenletec.gea5.logger.LoggerVersionApp;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.entities.RegisterCheckResponse;
import it.fenletec.gea5.rest.entities.RegisterResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SyncDownService {

    /**
     * Same path and return type as ActivationService.activateDeviceClient.
     */
    @GET("api/mobile/v2/letturisti")
    Call<ApiResponse<List<Letturista>>> getLetturisti();

    /**
     * This method and updateNumeroTerminale hit the same URL and differ only in name. What changes
     * on the server depends on which fields of the Letturista body are set and serialized.
     */
    @PATCH("api/mobile/v2/letturisti/{id}")
    Call<ApiResponse<Letturista>> updateFcmToken(@Path("id") int id, @Body Letturista letturista);

    @PATCH("api/mobile/v2/letturisti/{id}")
    Call<ApiResponse<Letturista>> updateNumeroTerminale(@Path("id") int id, @Body Letturista letturista);

    /**
     * The id fills the path: getDispositivo(7) requests api/mobile/v2/dispositivi/7.
     */
    @GET("api/mobile/v2/dispositivi/{id}")
    Call<ApiResponse<Dispositivo>> getDispositivo(@Path("id") int id);

    @GET("api/mobile/v2/locazioni")
    Call<ApiResponse<List<Locazione>>> getLocazioni();

    @GET("api/mobile/v2/system")
    Call<ApiResponse<List<GeaSystem>>> getSystem();

    @GET("api/mobile/v2/alert")
    Call<ApiResponse<List<Alert>>> getAlert();

    @GET("api/mobile/v2/letture_tipi")
    Call<ApiResponse<List<TipoRilevazione>>> getTipiRilevazione();

    @GET("api/mobile/v2/messaggi")
    Call<ApiResponse<List<Messaggio>>> getMessaggi();

    @GET("api/mobile/v2/form")
    Call<ApiResponse<List<Form>>> getForm();

    @GET("api/mobile/v2/fascette")
    Call<ApiResponse<List<Fascetta>>> getFascette();

    @GET("api/mobile/v2/carichi_terminali")
    Call<ApiResponse<List<CaricoTerminale>>> getCarichiTerminali();

    @GET("api/mobile/v2/operazioni")
    Call<ApiResponse<List<ActivityOperation>>> getOperations();

    /**
     * The response payload for an activity batch is a list of strings.
     */
    @POST("api/mobile/v2/attivita/register")
    Call<ApiResponse<List<String>>> uploadAttivita(@Body List<Attivita> attivita);

    /**
     * Unlike the other register uploads, this returns a single RegisterResponse rather than a
     * list.
     */
    @POST("api/mobile/v2/letture/register")
    Call<ApiResponse<RegisterResponse>> uploadLetture(@Body List<Lettura> letture);

    @POST("api/mobile/v2/nuove_utenze/register")
    Call<ApiResponse<List<Integer>>> uploadLettureExtra(@Body List<LetturaExtra> letturaExtra);

    /**
     * Sends a list of integer ids in the body and gets a list of integers back.
     */
    @POST("api/mobile/v2/letture/acknowledge")
    Call<ApiResponse<List<Integer>>> lettureAcknowledgeSync(@Body List<Integer> letture);

    /**
     * Takes the same body type as uploadLetture but returns a RegisterCheckResponse.
     */
    @POST("api/mobile/v2/letture/check_register")
    Call<ApiResponse<RegisterCheckResponse>> checkUploadLetture(@Body List<Lettura> letture);

    /**
     * Paged download: Retrofit adds the arguments as query parameters, so getLetture(true, 500,
     * 1000) requests letture?refresh=true&limit=500&offset=1000. Primitive parameters are always
     * sent.
     */
    @GET("api/mobile/v2/letture")
    Call<ApiResponse<List<Lettura>>> getLetture(@Query("refresh") boolean refresh, @Query("limit") int limit, @Query("offset") int offset);

    /**
     * Takes the same refresh flag as getLetture, so a count and the pages read against it can use
     * one value.
     */
    @GET("api/mobile/v2/letture/count")
    Call<ApiResponse<Integer>> getLettureCount(@Query("refresh") boolean refresh);

    /**
     * This is a POST even though it returns data: the list of alert types travels in the JSON
     * body, not in the query string.
     */
    @POST("api/mobile/v2/lavorazioni")
    Call<ApiResponse<List<Lavorazione>>> getLavorazioni(@Body List<Integer> alertTypes);

    @POST("api/mobile/v2/radiodati")
    Call<ApiResponse<List<String>>> uploadRadioDati(@Body List<RadioDato> radioDati);

    /**
     * The id goes in the path and the updated fields in the Messaggio body.
     */
    @PATCH("api/mobile/v2/messaggi/{id}")
    Call<ApiResponse<Messaggio>> updateMessaggio(@Path("id") int messaggioId, @Body Messaggio messaggio);


    @POST("api/mobile/v2/punti_presa")
    Call<ApiResponse<List<String>>> uploadPuntiPresa(@Body List<PuntoPresa> puntiPresa);

    /**
     * Paged like getLetture but without a refresh flag; getPuntiPresaCount returns the count for
     * the same path.
     */
    @GET("api/mobile/v2/punti_presa")
    Call<ApiResponse<List<PuntoPresa>>> getPuntiPresa(@Query("limit") int limit, @Query("offset") int offset);

    @GET("api/mobile/v2/punti_presa/count")
    Call<ApiResponse<Integer>> getPuntiPresaCount();

    /**
     * Returns a list of PosizioneLetturista rather than ids or strings.
     */
    @POST("api/mobile/v2/posizioni_letturisti")
    Call<ApiResponse<List<PosizioneLetturista>>> uploadPosizioneLetturista(@Body List<PosizioneLetturista> posizioniLetturisti);

    /**
     * Declared with a raw ApiResponse, so the payload has no element type.
     */
    @POST("api/mobile/v2/logger/versionapp")
    Call<ApiResponse> sendActionAndVersionApp(@Body LoggerVersionApp logAction);

    @GET("api/mobile/v2/cataloghi")
    Call<ApiResponse<List<Catalogo>>> getCataloghi();

    @GET("api/mobile/v2/categorie_cataloghi")
    Call<ApiResponse<List<CategorieCatalogo>>> getCategorieCataloghi();

    @GET("api/mobile/v2/appalti")
    Call<ApiResponse<List<Appalto>>> getAppalti();

    @GET("api/mobile/v2/magazzino")
    Call<ApiResponse<List<Magazzino>>> getMagazzino();

    /**
     * Uploads a list of Magazzino to the update_stato path and receives a list of integers.
     */
    @POST("api/mobile/v2/magazzino/update_stato")
    Call<ApiResponse<List<Integer>>> uploadMagazzino(@Body List<Magazzino> magazzino);

    @GET("api/mobile/v2/segnalazioni")
    Call<ApiResponse<List<Segnalazione>>> getSegnalazioni();

    @GET("api/mobile/v2/sotto_segnalazioni")
    Call<ApiResponse<List<SottoSegnalazione>>> getSottoSegnalazioni();

    @GET("api/mobile/v2/diagnostiche")
    Call<ApiResponse<List<Diagnostica>>> getDiagnostiche();

    @GET("api/mobile/v2/magazzino_consumabili")
    Call<ApiResponse<List<MagazzinoConsumabili>>> getMagazzinoConsumabili();

    @GET("api/mobile/v2/enti")
    Call<ApiResponse<List<Ente>>> getEnti();

    @GET("api/mobile/v2/contatori")
    Call<ApiResponse<List<Contatore>>> getContatori();

    @GET("api/mobile/v2/configurazioni")
    Call<ApiResponse<List<Configurazione>>> getConfigurazioni();

    @GET("api/mobile/v2/configurazioni_censimento_prese")
    Call<ApiResponse<List<ConfigurazioneCensimentoPrese>>> getConfigurazioniCensimentoPrese();

    /**
     * Call<Void>: Retrofit discards the response body, so callers can only check the HTTP status.
     */
    @POST("api/mobile/v2/sniffer_smart_metering")
    Call<Void> sendSnifferData(@Body List<Sniffer> snifferData);
}
