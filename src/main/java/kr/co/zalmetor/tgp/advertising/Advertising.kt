/*
 * Looks up the device's advertising ID and reports the result to the engine as a
 * RequestIdResponseMessage passed to IBridgeToEngine.SendMessage. requestId can start two lookups.
 * The androidx lookup runs only when a provider is available, and its callback runs on a shared
 * single-thread executor. The Play services lookup always runs in a GlobalScope coroutine on the
 * IO dispatcher. A single call can therefore deliver one or two messages, in no fixed order. The
 * caught failures are turned into messages that carry a Code and the exception text, so the caller
 * never sees them thrown.
 */
package kr.co.zalmetor.tgp.advertising

import android.content.Context
import androidx.ads.identifier.AdvertisingIdClient
import androidx.ads.identifier.AdvertisingIdInfo
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import java.io.IOException
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.zalmetor.bridge.BridgeMessage
import kr.co.zalmetor.bridge.IBridgeToEngine

class Advertising(context: Context) {
    companion object {
        /**
         * This lives in the companion object, so callbacks from every Advertising instance queue
         * on the same single thread.
         */
        private val callbackExecutor = Executors.newSingleThreadExecutor()
    }

    lateinit var context: Context

    init {
        this.context = context
    }

    /**
     * Reply for both lookup paths. On failure, code and errorMessage describe what went wrong. On
     * success, code is SUCCESS and errorMessage is the empty string.
     */
    class RequestIdResponseMessage: BridgeMessage {
        constructor( code: Code, errorMessage: String? ) : super(0){
            this.code = code;
            this.errorMessage = errorMessage;
        }

        /**
         * Delegates with SUCCESS and an empty errorMessage, then fills the data fields. Any of the
         * three fields may be null when the androidx callback received a null AdvertisingIdInfo.
         */
        constructor( id: String?, packageName: String?, isLimitAdTrackingEnabled: Boolean? ) : this(Code.SUCCESS, "") {
            this.id = id;
            this.packageName = packageName;
            this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
        }

        enum class Code{
            SUCCESS,
            FAIL,

            /**
             * FAIL comes only from the androidx future's onFailure. The more specific codes below
             * come only from the Play services path.
             */
            FAIL_IOEXCEPTION,

            //IllegalStateException 인 경우. 메인스레드인 경우에서 에러인 경우
            FAIL_NOT_CALL_IN_MAIN_THREAD,

            //플레이스토어가 설치 안 되어 있는 경우
            FAIL_NOT_INSTALL_GOOGLE_PLAY_SERVICES,

            //플레이스토어가 설치되어 있는데, 저장공간 부족 등 Exception인 경우
            FAIL_REPAIRABLE_GOOGLE_PLAY_SERVICES
        }

        var code: Code
        var errorMessage: String?
        var id: String? = ""
        var packageName: String? = ""
        var isLimitAdTrackingEnabled: Boolean? = false
    }

    fun requestId(bridge: IBridgeToEngine){
        //build.gradle에 androidx.ads:ads-identifier 설치가 필요
        if(AdvertisingIdClient.isAdvertisingIdProviderAvailable(context)) {
            val future = AdvertisingIdClient.getAdvertisingIdInfo(context)
            // Every call shares one single-thread executor, and the callback runs on it rather
            // than the caller's thread.
            Futures.addCallback(future, object : FutureCallback<AdvertisingIdInfo> {
                override fun onSuccess(adInfo: AdvertisingIdInfo?) {
                    // adInfo is nullable here, so a null result yields a SUCCESS message whose id,
                    // package name and flag are all null.
                    val advertisingId: String? = adInfo?.getId()
                    val providerPackageName: String? =
                        adInfo?.getProviderPackageName()
                    val isLimitAdTrackingEnabled: Boolean? =
                        adInfo?.isLimitAdTrackingEnabled()
                    val message = RequestIdResponseMessage(
                        advertisingId,
                        providerPackageName,
                        isLimitAdTrackingEnabled
                    )
                    bridge.SendMessage(message)
                }

                override fun onFailure(t: Throwable) {
                    // toString gives the throwable's class name followed by its message, which
                    // becomes errorMessage.
                    val message = RequestIdResponseMessage(RequestIdResponseMessage.Code.FAIL, t.toString())
                    bridge.SendMessage( message )
                }
            }, callbackExecutor)
        }

        //build.gradle에 com.google.android.gms:play-services-ads-identifier 설치가 필요
        GlobalScope.launch {
            val message = requestIdUsedByPlayService(context)
            bridge.SendMessage(message)
        }
    }

    /**
     * Moves the blocking Play services call onto Dispatchers.IO. Each catch returns early from the
     * withContext block with a failure message instead of throwing.
     */
    suspend fun requestIdUsedByPlayService(context: Context): RequestIdResponseMessage = withContext(Dispatchers.IO) {
        val adInfo: com.google.android.gms.ads.identifier.AdvertisingIdClient.Info = try {
            com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: IOException) {
            // Sets the same values the fields already default to, so the failure message carries
            // no data.
            return@withContext RequestIdResponseMessage(RequestIdResponseMessage.Code.FAIL_IOEXCEPTION, e.message).apply {
                this.id = ""
                packageName = ""
                isLimitAdTrackingEnabled = false
            }
        } catch (e: IllegalStateException) {
            //메인스레드인 경우에 에러
            return@withContext RequestIdResponseMessage(RequestIdResponseMessage.Code.FAIL_NOT_CALL_IN_MAIN_THREAD, e.message).apply {
                this.id = ""
                packageName = ""
                isLimitAdTrackingEnabled = false
            }
        } catch (e: GooglePlayServicesNotAvailableException) {
            return@withContext RequestIdResponseMessage(RequestIdResponseMessage.Code.FAIL_NOT_INSTALL_GOOGLE_PLAY_SERVICES, e.message).apply {
                this.id = ""
                packageName = ""
                isLimitAdTrackingEnabled = false
            }
        } catch (e: GooglePlayServicesRepairableException) {
            return@withContext RequestIdResponseMessage(RequestIdResponseMessage.Code.FAIL_REPAIRABLE_GOOGLE_PLAY_SERVICES, e.message).apply {
                this.id = ""
                packageName = ""
                isLimitAdTrackingEnabled = false
            }
        }

        // The id is read before the second try so that failures there can still report it.
        val id: String = adInfo.id

        // This second try mirrors the first, but its failure messages keep the id already read.
        // For example, an IOException here gives FAIL_IOEXCEPTION with that id set and
        // isLimitAdTrackingEnabled false.
        val limitAdTrackingEnabled: Boolean = try {
            adInfo.isLimitAdTrackingEnabled
        } catch (e: IOException) {
            return@withContext RequestIdResponseMessage(RequestIdResponseMessage.Code.FAIL_IOEXCEPTION, e.message).apply {
                this.id = id
                packageName = ""
                isLimitAdTrackingEnabled = false
            }
        } catch (e: IllegalStateException) {
            //메인스레드인 경우에 에러
            return@withContext RequestIdResponseMessage(RequestIdResponseMessage.Code.FAIL_NOT_CALL_IN_MAIN_THREAD, e.message).apply {
                this.id = id
                packageName = ""
                isLimitAdTrackingEnabled = false
            }
        } catch (e: GooglePlayServicesNotAvailableException) {
            return@withContext RequestIdResponseMessage(RequestIdResponseMessage.Code.FAIL_NOT_INSTALL_GOOGLE_PLAY_SERVICES, e.message).apply {
                this.id = id
                packageName = ""
                isLimitAdTrackingEnabled = false
            }
        } catch (e: GooglePlayServicesRepairableException) {
            return@withContext RequestIdResponseMessage(RequestIdResponseMessage.Code.FAIL_REPAIRABLE_GOOGLE_PLAY_SERVICES, e.message).apply {
                this.id = id
                packageName = ""
                isLimitAdTrackingEnabled = false
            }
        }

        // This path never reads a provider package name, so packageName stays empty even on
        // SUCCESS.
        return@withContext RequestIdResponseMessage(RequestIdResponseMessage.Code.SUCCESS,"").apply {
            this.id = id
            packageName = ""
            isLimitAdTrackingEnabled = limitAdTrackingEnabled
        }
    }
}
