/*
 * Sends an authorization request that carries a bearer token and a JSON body describing the
 * device, and turns the JSON reply into an AuthResult. All setup happens in the constructor: the
 * URL, headers and body are fixed before the request runs. parseResponse first calls parseJson,
 * which fills the private fields, and then copies each field into a new AuthResult. A new reply
 * key must therefore be added in three places: the private fields, parseJson and the copy in
 * parseResponse.
 */
package app.remote

import android.content.Context
import app.device.DeviceInfo2
import app.epg.model.KeyValuePair
import com.zennolor.avc.diga.main.MOJApplication
import java.util.ArrayList
import org.json.JSONObject

class MaAuthRequest(
    context: Context,
    token: String?,
    pairDeviceId: String?,
    adId: String?,
    listener: ResponseListener?,
    tag: Any?
) : BaseApiRequest(context, listener, tag) {

    /**
     * These hold parsed reply values. parseJson writes them and parseResponse reads them back;
     * each stays null while its key has not been seen.
     */
    private var status: String? = null
    private var errorCode: String? = null
    private var errorMsg: String? = null
    private var onetimeKey: String? = null
    private var otkExpires: String? = null
    private var userStatus: String? = null
    private var trialFlag: String? = null
    private var trialDate: String? = null
    private var trialDay: String? = null
    private var memKbn: String? = null
    private var userAgree: String? = null
    private var url: String? = null

    private val path = "dc/api/2024-01-22/maauth"
    private val requestUrl: String

    init {
        val app = context as MOJApplication
        // The value of dispDeviceId is what gets sent as deviceid below.
        val macAddress = app.dispDeviceId
        requestUrl = app.serialId + path
        setUrl(requestUrl)
        setTimeout(30000)
        addHeader("Content-Type", "application/json")
        addHeader("Accept", "application/json")
        // A null token is written by the string template as the header value "Bearer null".
        addHeader("Authorization", "Bearer $token")

        val json = JSONObject()
        try {
            json.put("deviceid", macAddress)
            json.put("devicetype", "remoview2014")
            json.put("devicepass", "YOUR_DEVICE_PASS")
            // Optional keys are added only when non-null, so the server sees them as absent.
            if (adId != null) json.put("adid", adId)
            val key = app.currentOnetimeKey
            if (key != null) json.put("onetimekey", key)
            if (pairDeviceId != null) json.put("pairdeviceid", pairDeviceId)

            // Katana client identification fields
            val ktnua = "Katana/${DeviceInfo2(context).getVersionName()}"
            val ktnuid = app.ktnUserId
            val ktnvcode = app.ktnSeedVcode
            val ktnkey = app.macAddressValue
            val ktnterm = app.ktnSeedExpire
            // These five are put unconditionally; with org.json, putting a null value removes the
            // key instead of storing it.
            json.put("ktnua", ktnua)
            json.put("ktnuid", ktnuid)
            json.put("ktnvcode", ktnvcode)
            json.put("ktnkey", ktnkey)
            json.put("ktnterm", ktnterm)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        setJsonBody(json)
    }

    private fun parseJson(response: String?) {
        // With a null body the method returns early, so every field and the resulting AuthResult
        // stay null.
        if (response == null) return
        try {
            val obj = JSONObject(response)
            // getString throws when status is absent, and the catch then skips every optional key
            // below, leaving them at their earlier values.
            status = obj.getString("status")
            if (obj.has("error_code")) errorCode = obj.getString("error_code")
            if (obj.has("error_msg")) errorMsg = obj.getString("error_msg")
            if (obj.has("onetimekey")) onetimeKey = obj.getString("onetimekey")
            if (obj.has("otkexpires")) otkExpires = obj.getString("otkexpires")
            if (obj.has("user_status")) userStatus = obj.getString("user_status")
            if (obj.has("trial_flg")) trialFlag = obj.getString("trial_flg")
            if (obj.has("trial_date")) trialDate = obj.getString("trial_date")
            if (obj.has("trial_day")) trialDay = obj.getString("trial_day")
            if (obj.has("mem_kbn")) memKbn = obj.getString("mem_kbn")
            if (obj.has("user_agree")) userAgree = obj.getString("user_agree")
            if (obj.has("url")) url = obj.getString("url")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The fields belong to the request, so a second call on the same instance keeps values from
     * the first reply for any keys the second reply lacks.
     */
    override fun parseResponse(keys: ArrayList<KeyValuePair>, response: String?): ApiResult {
        val result = AuthResult()
        parseJson(response)
        result.status = status
        result.errorCode = errorCode
        result.errorMsg = errorMsg
        result.onetimeKey = onetimeKey
        result.otkExpires = otkExpires
        result.userStatus = userStatus
        result.trialFlag = trialFlag
        result.trialDate = trialDate
        result.trialDay = trialDay
        result.memKbn = memKbn
        result.userAgree = userAgree
        result.url = url
        return result
    }

    /**
     * As an inner class, each AuthResult holds a reference to the MaAuthRequest that created it.
     */
    inner class AuthResult : ApiResult() {
        var status: String? = null
        var errorCode: String? = null
        var errorMsg: String? = null
        var onetimeKey: String? = null
        var otkExpires: String? = null
        var userStatus: String? = null
        var trialFlag: String? = null
        var trialDate: String? = null
        var trialDay: String? = null
        var memKbn: String? = null
        var userAgree: String? = null
        var url: String? = null
    }

    companion object {
        private val TAG: String = MaAuthRequest::class.java.simpleName
    }
}
