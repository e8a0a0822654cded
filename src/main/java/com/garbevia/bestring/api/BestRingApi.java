/*
 * Declares the HTTP calls the app makes to its server, which BestRingModule.provideApi turns into
 * a working Retrofit client against the configured server URL. Methods returning an Observable
 * send their request when subscribed to, while methods returning a raw Response run synchronously
 * on the calling thread. The three list-update calls share one form shape: a command, a table
 * name, a key, and a page/offset pair for paging.
 */
package com.garbevia.bestring.api;

import com.garbevia.bestring.datamodel.responses.StoredValueTagInfoResponse;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

import rx.Observable;

public interface BestRingApi {

    /**
     * Sends the transaction as one form field; the caller gets the raw Response and must read the
     * status and body itself.
     */
    @FormUrlEncoded
    @POST("/TransactionHandler")
    Observable<Response> postTransaction(@Field("transactionData") String transactionData);

    /**
     * Pull the declined card list from the server
     */
    @GET("/DeclinedCardList")
    Observable<String> getDeclinedCardList(@Query("ClientName") String clientName);

    /**
     * Blocks the calling thread until the server replies, so it has to run off the Android main
     * thread. The tableName field carries the databaseName argument.
     */
    @FormUrlEncoded
    @POST("/RFIDTagAndTokensTabletServlet")
    Response updateRFIDSVTagList(@Field("command") String command,
                                 @Field("tableName") String databaseName,
                                 @Field("timestamp") long timestamp,
                                 @Field("key") String keyString,
                                 @Field("page") int pageNumber,
                                 @Field("offset") int offset,
                                 @Field("macAddress") String macAddress);


    /**
     * Takes the same fields as updateRFIDSVTagList but posts them to a different servlet.
     */
    @FormUrlEncoded
    @POST("/RFIDTagTabletServlet")
    Response updateRFIDTagList(@Field("command") String command,
                               @Field("tableName") String databaseName,
                               @Field("timestamp") long timestamp,
                               @Field("key") String keyString,
                               @Field("page") int pageNumber,
                               @Field("offset") int offset,
                               @Field("macAddress") String macAddress);

    /**
     * Sends a counter where the two tag-list calls send a timestamp.
     */
    @FormUrlEncoded
    @POST("/CreditCardInfoServlet")
    Response updateCCInfoList(@Field("command") String command,
                              @Field("tableName") String databaseName,
                              @Field("counter") int counter,
                              @Field("key") String keyString,
                              @Field("page") int pageNumber,
                              @Field("offset") int offset,
                              @Field("macAddress") String macAddress);

    /**
     * Both values go in the query string, and the response body is converted into a
     * StoredValueTagInfoResponse.
     */
    @GET("/StoredValueTagInfo")
    Observable<StoredValueTagInfoResponse> getStoredValueTagInfo(@Query("uid") String rfidTagId,
                                                                 @Query("event") String event);
}
