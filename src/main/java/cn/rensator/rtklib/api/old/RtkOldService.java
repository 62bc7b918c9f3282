/*
 * Retrofit calls that return RxJava Observables. The GET fetches the RSA public key. The form POST
 * sends a key id, an encrypted AES key and encrypted data as its three fields.
 */
package cn.rensator.rtklib.api.old;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The two calls of the old account API.
 */
public interface RtkOldService {

    @GET("rtk/getRsaPublicKey")
    Observable<RtkOldResponse> getRsaPublicKey();

    @FormUrlEncoded
    @POST("rtk/getRtkAccountInfo")
    Observable<RtkOldResponse> getRtkAccountInfo(@Field("keyId") String keyId,
                                                 @Field("encryptAesKey") String encryptAesKey,
                                                 @Field("data") String encrypted);
}
